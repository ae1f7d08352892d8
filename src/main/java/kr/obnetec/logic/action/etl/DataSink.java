/*
 * Base for the ETL sinks: process copies a DataSource into the sink by passing its columns to
 * setColumns, then each row to addRow until getRowData returns null. A row the sink accepts is
 * deleted from the source, and a stop request on the monitor ends process at once, skipping
 * processDone and source.delete.
 */
package kr.obnetec.logic.action.etl;

import java.util.Date;

import kr.obnetec.logic.ExecuteMonitor;

public abstract class DataSink {

	public abstract void setColumns(DataSetColumn[] columns) throws Exception;

	public abstract void close(ExecuteMonitor monitor);

	public abstract boolean addRow(Object[] rowData) throws Exception;

	void process(DataSource source, ExecuteMonitor monitor) throws Exception {
		if (source == null) {
			return;
		}
		if (monitor != null) {
			monitor.setJobMax(0);
		}
		// columns
		setColumns(source.getColumns());
		if (monitor != null) {
			// check stop
			if (monitor.isStoped()) { return; }
			monitor.setWorked(1);
		}

		// data
		Object[] rowData = null;
		while ((rowData = source.getRowData()) != null) {
			// add row
			if (addRow(rowData)) {
				source.deleteRow();
			}
			if (monitor != null) {
				// check stop
				if (monitor.isStoped()) { return; }
				monitor.setWorked(1);
			}
		}
		// for post processor
		processDone(source, monitor);
		// delete source
		source.delete();
	}

	/**
	 * Hook run after the last row and before the source is deleted; DBDataSink uses it to execute
	 * its last batch.
	 */
	protected void processDone(DataSource source, ExecuteMonitor monitor)
			throws Exception {
		// do nothing
	}



	@SuppressWarnings("unchecked")
	public static final boolean isNumberType(Class type) {
		if (type == null) { return false; }
		// Primitive number classes and any Number subclass, such as BigDecimal, count as numbers;
		// char and boolean do not.
		if (byte.class.equals(type) || short.class.equals(type)
				|| int.class.equals(type) || long.class.equals(type)
				|| float.class.equals(type) || double.class.equals(type)) {
			return true;
		}
		if (Number.class.isAssignableFrom(type)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static final boolean isDateType(Class type) {
		if (type == null) { return false; }
		if (Date.class.isAssignableFrom(type)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static final boolean isBooleanType(Class type) {
		if (type == null) { return false; }
		if (boolean.class.equals(type) || Boolean.class.equals(type)) {
			return true;
		}
		return false;
	}
}
