/*
 * Writes rows as a fixed-width text file. For each FileFormat in order, the value of the
 * same-named column is formatted, padded to the field width, encoded and appended. The constructor
 * opens the file, rows arrive through setColumns then addRow, and closeFile releases the stream.
 */
package kr.obnetec.logic.action.etl;

import java.io.File;
import java.io.FileOutputStream;
import java.text.Format;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.util.EnUtility;

public class FormatedDataSink extends FileDataSink {
	private static final byte[] lineEnd = "\n".getBytes();
	private FileOutputStream fos;
	private FileFormat[] formats;
	private DataSetColumn[] columns;
	/**
	 * True once the current row has written a field; the newline is written before the next row,
	 * so the file gets no trailing newline.
	 */
	private boolean added;

	FormatedDataSink(Substitution filePath, boolean fileOverwrite, FileFormat[] formats, Map<String, String> properties, Map<String, Object> variables,
			ExecuteMonitor monitor) throws Exception {
		super(filePath, fileOverwrite, properties, variables, monitor);
		File f = getTargetFile();
		fos = new FileOutputStream(f);
		if (monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("FormatedDataSink.1", f.getAbsolutePath(), (EnUtility.getObjectID(fos)))); //$NON-NLS-1$
		}
		this.formats = formats;
	}

	@Override
	public void setColumns(DataSetColumn[] columns) throws Exception {
		this.columns = columns;
		// A new column set starts without a leading newline.
		added = false;
	}

	@Override
	public boolean addRow(Object[] rowData) throws Exception {
		if (fos == null || columns == null || rowData == null) {
			return false;
		}

		if (added) {
			fos.write(lineEnd);
			added = false;
		}

		byte[] buff = null;
		String text;
		// Formats with no column of the same name write nothing, so a row with no matches adds no
		// line.
		for (FileFormat f : formats) {
			int idx = -1;
			for (int i = 0; i < columns.length; i++) {
				String cn = columns[i].name;
				if (cn != null && cn.equals(f.name)) {
					idx = i;
					break;
				}
			}

			if (idx != -1) {
				Object value = rowData[idx];
				text = null;
				if (value == null) {
					text = ""; //$NON-NLS-1$
				} else {
					// 형식을 변환한다.
					Format formater = f.getFormat();
					if (formater != null) {
						text = formater.format(value);
					} else {
						text = value.toString();
					}
				}

				// deTrim fits the text to the field width with spaces, and is told whether the
				// field is numeric.
				text = EnUtility.deTrim(text, f.length, ' ', f.isNumber());

				buff = null;
				// A blank encoding uses the platform default charset.
				if (EnUtility.isBlank(f.encoding)) {
					buff = text.getBytes();
				} else {
					buff = text.getBytes(f.encoding);
				}
				fos.write(buff);
				added = true;
			}
		}
		return true;
	}

	@Override
	public void closeFile(ExecuteMonitor Monitor) {
		if (fos != null) {
			try {
				fos.close();
				fos = null;
			} catch (Exception e) {
				if (Monitor != null) {
					Monitor.error(Messages.getString("FormatedDataSink.4", EnUtility.getObjectID(fos)), e); //$NON-NLS-1$
				}
			}
		}
	}
}
