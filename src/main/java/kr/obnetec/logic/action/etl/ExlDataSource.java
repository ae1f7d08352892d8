/*
 * Reads rows from the first sheet of an Excel workbook through jxl, after FileDataSource has made
 * the file available locally, downloading it first when an FTP connection is used. The constructor
 * treats row 0 as the header and builds one text-typed column for each sheet column. getRowData
 * then returns each later row as an array of cell strings and returns null once the sheet is
 * exhausted.
 */
package kr.obnetec.logic.action.etl;

import java.io.File;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.util.EnUtility;

public class ExlDataSource extends FileDataSource {

	private Workbook workbook;
	private Sheet sheet;
	private int columnCount;
	/**
	 * Index of the next sheet row to return; it starts at 1 to skip the header.
	 */
	private int row;

	ExlDataSource(Substitution path, boolean delete, Map<String, String> properties, Map<String, Object> variables, ExecuteMonitor monitor)
			throws Exception {
		super(path, delete, properties, variables, monitor);

		File f = getTargetFile();

		workbook = Workbook.getWorkbook(f);

		if(monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("ExlDataSource.fileOpened", f.getAbsolutePath(), EnUtility.getObjectID(workbook))); //$NON-NLS-1$
		}
		// A workbook with no sheet or an empty first sheet is rejected, and on any failure here
		// close releases the workbook and the temp file before the exception is rethrown.
		try {
			if(workbook.getNumberOfSheets() <= 0) {
				throw new LogicException(Messages.getString("ExlDataSource.dataNotFound", path)); //$NON-NLS-1$
			}
			sheet = workbook.getSheet(0);
			if(sheet == null) {
				throw new LogicException(Messages.getString("ExlDataSource.3", path)); //$NON-NLS-1$
			}
			int rows = sheet.getRows();
			if(rows == 0) {
				throw new LogicException(Messages.getString("ExlDataSource.4", path)); //$NON-NLS-1$
			}
		} catch (Exception e) {
			close(monitor);
			throw e;
		}
		columnCount = sheet.getColumns();
		this.columns = new DataSetColumn[columnCount];

		for(int c = 0; c < columnCount; c++) {
			Cell cell = sheet.getCell(c, 0);
			String name = cell.getContents();

			DataSetColumn column = columns[c] = new DataSetColumn();
			column.name = name;
			column.type = FileFormat.TYPE_TEXT;
			column.typeName = FileFormat.TYPE_NAME_TEXT;
		}
		this.row = 1;
	}

	@Override
	public Object[] getRowData() throws Exception {
		if (workbook == null)
			return null;

		if(row < sheet.getRows()) {
			Object[] data = new Object[columnCount];
			for(int c = 0; c < columnCount; c++) {
				Cell cell = sheet.getCell(c, row);
				// Each value is the cell's displayed string, which matches the Text type given to
				// every column.
				data[c] = cell.getContents();
			}
			row++;
			return data;
		}
		return null;
	}

	@Override
	public void close(ExecuteMonitor monitor) {
		if (workbook != null) {
			try {
				workbook.close();
				workbook = null;
			} catch (Exception e) {
				if (monitor != null)
					monitor.error(Messages
							.getString("ExlDataSource.5", EnUtility.getObjectID(workbook)), e); //$NON-NLS-1$
			}
		}
		// The parent close deletes the downloaded temp file and closes an FTP connection this
		// source opened itself.
		super.close(monitor);
	}

}
