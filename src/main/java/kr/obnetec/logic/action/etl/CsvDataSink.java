/*
 * Writes rows to a file as comma-separated text: the constructor opens the target file supplied by
 * FileDataSink, setColumns writes a header of column names, and addRow appends one line per row.
 * The added flag records that a line has been printed without its line break, so each break is
 * written just before the next row and the file ends without a trailing newline. closeFile flushes
 * and closes the writer and then the underlying stream.
 */
package kr.obnetec.logic.action.etl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.util.EnUtility;

class CsvDataSink extends FileDataSink {
	static final char SEPA = ',';
	private FileOutputStream fos;
	private PrintWriter out;
	private boolean added;

	CsvDataSink(Substitution path, boolean overwrite,
			Map<String, String> properties, Map<String, Object> variables,
			ExecuteMonitor monitor) throws Exception {
		super(path, overwrite, properties, variables, monitor);
		File f = getTargetFile();
		fos = new FileOutputStream(f);
		if (monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("CsvDataSink.cvsOpened", //$NON-NLS-1$
					f.getAbsolutePath(), EnUtility.getObjectID(fos)));
		}
		// OutputStreamWriter without a charset encodes with the platform default.
		out = new PrintWriter(new OutputStreamWriter(fos));

	}

	public void setColumns(DataSetColumn[] columns) throws Exception {
		if (out != null && columns != null) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < columns.length; i++) {
				if (buffer.length() > 0) {
					buffer.append(SEPA);
				}
				buffer.append(columns[i].name);
			}
			out.print(buffer.toString());
			added = true;
		}
	}

	public boolean addRow(Object[] rowData) throws Exception {
		if (out != null && rowData != null) {
			if (added) {
				out.println();
				added = false;
			}
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < rowData.length; i++) {
				if (i > 0) {
					buffer.append(SEPA);
				}
				// Values are written as-is with no quoting, and a null becomes an empty field, so
				// a row {1, null, x} prints 1,,x.
				buffer.append((rowData[i] != null) ? rowData[i].toString() : ""); //$NON-NLS-1$
			}
			out.print(buffer.toString());
			added = true;
			return true;
		}
		return false;
	}

	public void closeFile(ExecuteMonitor monitor) {
		if (out != null) {
			try {
				out.flush();
				out.close();
			} catch (Exception e) {
				// ignore
			}
		}
		if (fos != null) {
			try {
				fos.close();
				fos = null;
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("CsvDataSink.closeError", //$NON-NLS-1$
							EnUtility.getObjectID(fos)), e);
				}
			}
		}
	}
}
