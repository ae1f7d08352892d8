/*
 * Reads a comma-separated file in the layout CsvDataSink writes. The constructor opens the file,
 * takes the first line as the header and builds one Text column per token, and getRowData then
 * returns each later line as an array of strings. The column count fixed by the header is checked
 * against every row. close releases the reader and stream before passing on to FileDataSource's
 * close.
 */
package kr.obnetec.logic.action.etl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.util.EnUtility;

public class CsvDataSource extends FileDataSource {
	private FileInputStream fis;
	private BufferedReader br;
	private int columnCount;

	CsvDataSource(Substitution path, boolean delete,
			Map<String, String> properties, Map<String, Object> variables,
			ExecuteMonitor monitor) throws Exception {
		super(path, delete, properties, variables, monitor);

		File f = getTargetFile();
		fis = new FileInputStream(f);
		if (monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("CsvDataSource.opened", //$NON-NLS-1$
					f.getAbsolutePath(), EnUtility.getObjectID(fis)));
		}
		br = new BufferedReader(new InputStreamReader(fis));

		// read header
		String headLine = br.readLine();
		// An empty file has no header; the file is closed here because the caller never receives
		// an object to close.
		if (headLine == null) {
			close(monitor);
			throw new LogicException(Messages.getString("CsvDataSource.headerNotFound", path)); //$NON-NLS-1$
		}
		String[] tokens = EnUtility.splitString(headLine, CsvDataSink.SEPA);
		columnCount = tokens.length;
		columns = new DataSetColumn[columnCount];
		for (int i = 0; i < columnCount; i++) {
			DataSetColumn column = columns[i] = new DataSetColumn();
			column.name = tokens[i];
			column.type = 0;
			column.typeName = "Text"; //$NON-NLS-1$
		}
	}

	public Object[] getRowData() throws Exception {
		if (br == null) {
			return null;
		}
		String line = br.readLine();
		if (line != null) {
			String[] tokens = EnUtility.splitString(line, CsvDataSink.SEPA);
			// A line that splits into a different number of fields than the header, such as 4
			// against a 3-column header, aborts the read.
			if (columnCount != tokens.length) {
				throw new LogicException(Messages.getString("CsvDataSource.invalidColumn", //$NON-NLS-1$
						columnCount, tokens.length));
			}
			return tokens;
		}
		return null;
	}

	public void close(ExecuteMonitor monitor) {
		if (br != null) {
			try {
				br.close();
			} catch (Exception e) {
				// ignore
			}
		}
		if (fis != null) {
			try {
				fis.close();
				fis = null;
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("CsvDataSource.closeError", //$NON-NLS-1$
							EnUtility.getObjectID(fis)), e);
				}
			}
		}
		super.close(monitor);
	}
}
