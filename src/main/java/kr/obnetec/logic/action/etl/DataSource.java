package kr.obnetec.logic.action.etl;

import kr.obnetec.logic.ExecuteMonitor;

/**
 * Subclasses fill columns when opened. getRowData returns null once rows run out.
 */
public abstract class DataSource {
	protected DataSetColumn[] columns;

	public DataSetColumn[] getColumns() {
		return columns;
	}

	public abstract void close(ExecuteMonitor monitor);

	/**
	 * @return rowData
	 */
	public abstract Object[] getRowData() throws Exception;

	/**
	 * @return True is success
	 */
	public abstract boolean deleteRow() throws Exception;

	/**
	 * @return True is success
	 */
	public abstract boolean delete() throws Exception;
}
