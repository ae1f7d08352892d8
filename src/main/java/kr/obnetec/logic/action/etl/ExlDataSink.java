/*
 * Writes a data set into a one-sheet Excel workbook through the jxl library, on top of the
 * FTP-aware file sink. The constructor creates the workbook at getTargetFile, which is a local
 * temp file when an FTP connection exists. setColumns writes a bold header at row 0 and seeds the
 * column widths, addRow appends one bordered row per call, and closeFile sizes the columns, then
 * writes and closes the workbook. setColumns must run before addRow, because addRow reads
 * columnWidth and relies on row starting at 1.
 */
package kr.obnetec.logic.action.etl;

import java.io.File;
import java.util.Map;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.util.EnUtility;

class ExlDataSink extends FileDataSink {

	private WritableWorkbook workbook;
	private WritableSheet sheet;
	/**
	 * Index of the next sheet row to write; setColumns sets it to 1 so data follows the header.
	 */
	private int row;
	/**
	 * Longest text length seen in each column, turned into column widths in closeFile.
	 */
	private int[] columnWidth;

	ExlDataSink(Substitution path, boolean overwrite, Map<String, String> properties, Map<String, Object> variables, ExecuteMonitor monitor)
			throws Exception {
		super(path, overwrite, properties, variables, monitor);
		File f = getTargetFile();
		workbook = Workbook.createWorkbook(f);

		sheet = workbook.createSheet(Messages.getString("ExlDataSink.sheetName"), 0); //$NON-NLS-1$

		if(monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("ExlDataSink.fileOpened",	//$NON-NLS-1$
					f.getAbsolutePath(), EnUtility.getObjectID(workbook)));
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setColumns(DataSetColumn[] columns) throws Exception {
		if(sheet == null || columns == null)
			return;
		this.columnWidth = new int[columns.length];

		WritableFont titleFont = new WritableFont(WritableFont.TAHOMA, 10, WritableFont.BOLD, false);

		for(int c = 0; c < columns.length; c++) {
			String text = columns[c].name;
			text = text == null ? "" : text;

			WritableCellFormat titleFormat = new WritableCellFormat(titleFont);
			titleFormat.setBackground(Colour.GOLD);
			titleFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			titleFormat.setAlignment(Alignment.CENTRE);
			Label label = new Label(c, 0, text, titleFormat);
			sheet.addCell(label);
			// Widths start at header length plus 2, e.g. a header "NAME" gives 6.
			columnWidth[c] = text.length() + 2;
		}
		row = 1;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean addRow(Object[] rowData) throws Exception {

		if(sheet == null || rowData == null)
			return false;
		WritableFont rowFont = new WritableFont(WritableFont.TAHOMA, 10, WritableFont.NO_BOLD, false);

		for(int c = 0; c < rowData.length; c++) {
			Class type = rowData[c] == null ? null : rowData[c].getClass();
			String text = rowData[c] == null ? null : rowData[c].toString();
			WritableCellFormat rowFormat = new WritableCellFormat(rowFont);
			rowFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			try {
				// Widths only grow: a value "abc" in a column of width 6 leaves it at 6.
				columnWidth[c] = Math.max(text == null ? 0 : text.length(), columnWidth[c]);
				WritableCell cell;
				// Numbers are written through Double.parseDouble of their toString; if parsing
				// fails, the catch below writes the same text as a left-aligned label.
				if(isNumberType(type)) {
					rowFormat.setAlignment(Alignment.RIGHT);
					cell = new jxl.write.Number(c, row, Double.parseDouble(text), rowFormat);
					sheet.addCell(cell);
				} else if(isDateType(type)) {
					rowFormat.setAlignment(Alignment.CENTRE);
					cell = new Label(c, row, text, rowFormat);
					sheet.addCell(cell);
				} else {
					rowFormat.setAlignment(Alignment.LEFT);
					cell = new Label(c, row, text == null ? "" : text, rowFormat); //$NON-NLS-1$
					sheet.addCell(cell);
				}
			} catch(Exception e) {
				rowFormat.setAlignment(Alignment.LEFT);
				WritableCell cell = new Label(c, row, text == null ? "" : text, rowFormat); //$NON-NLS-1$
				sheet.addCell(cell);
			}
		}
		row ++;
		return true;
	}

	@Override
	public void closeFile(ExecuteMonitor monitor) {
		if(workbook == null)
			return;
		try {
			if(sheet != null && columnWidth != null) {
				for(int c = 0; c < columnWidth.length; c ++) {
					// Widths are capped at 50, so a 120-character value still gives a 50-wide
					// column.
					sheet.setColumnView(c, Math.min(columnWidth[c], 50));
				}
			}
			try {
				// write must come before close; close runs even if writing fails, and workbook is
				// nulled only on success so the error message can still identify it.
				workbook.write();
			} finally {
				workbook.close();
			}
			workbook = null;
		} catch(Exception e) {
			if(monitor != null)
				monitor.error(Messages.getString("ExlDataSink.fileCloseError", EnUtility.getObjectID(workbook)), e);	//$NON-NLS-1$
		}
	}

}
