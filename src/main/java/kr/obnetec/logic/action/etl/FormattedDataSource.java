/*
 * Reads a fixed-width text file as rows. The constructor opens the file and builds one
 * DataSetColumn per FileFormat. Each getRowData call reads one line, slices it into fields by
 * width and turns each field into text, a number, a date or the format's parsed object. close
 * releases the reader and stream, then the base class cleanup runs.
 */
package kr.obnetec.logic.action.etl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.util.EnUtility;

public class FormattedDataSource extends FileDataSource {
	private FileInputStream fis;
	private BufferedReader br;
	private FileFormat[] formats;
	private int columnCount;
	/**
	 * One-based line number, used in the too-short-line error.
	 */
	private int row;

	FormattedDataSource(Substitution filePath, boolean fileDelete, FileFormat[] formats, Map<String, String> properties, Map<String, Object> variables, ExecuteMonitor monitor)
			throws Exception {
		super(filePath, fileDelete, properties, variables, monitor);
		File f = getTargetFile();
		fis = new FileInputStream(f);
		if (monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("FormattedDataSource.0", f.getAbsolutePath(), (EnUtility.getObjectID(fis)))); //$NON-NLS-1$
		}
		// ISO-8859-1 maps each byte to one char, so getBytes with the same charset in getRowData
		// gives back the exact file bytes.
		br = new BufferedReader(new InputStreamReader(fis, "ISO-8859-1")); //$NON-NLS-1$
		this.formats = formats;
		columnCount = formats.length;
		columns = new DataSetColumn[columnCount];
		for (int c = 0; c < columnCount; c++) {
			DataSetColumn r = columns[c] = new DataSetColumn();
			r.name = formats[c].name;
			r.typeName = formats[c].type;
			r.type = formats[c].getType();
		}
		row = 1;
	}

	@Override
	public Object[] getRowData() throws Exception {
		if (br == null) {
			return null;
		}
		String line = br.readLine();
		// Null marks the end of input for the caller.
		if (line == null) {
			return null;
		}

		Object[] values = new Object[columnCount];
		// Field offsets count the original bytes of the line as read from the file, and each slice is
		// then decoded with the field's own encoding. Example: with widths 3 and 5, bytes 0-2 and
		// 3-7 are read, and bytes after 8 are ignored.
		byte[] ba = line.getBytes("ISO-8859-1"); //$NON-NLS-1$
		String text;
		int offset = 0;
		for (int i = 0; i < columnCount; i++) {
			FileFormat f = formats[i];
			// Example: with widths 3 and 5 on a 6-byte line, the second field needs bytes 3-7, and
			// 8 > 6, so the line fails with its row and field name.
			if (offset + f.length > ba.length) {
				throw new LogicException(Messages.getString("FormattedDataSource.2", row, (f.name))); //$NON-NLS-1$
			}

			text = null;
			if (EnUtility.isBlank(f.encoding)) {
				text = new String(ba, offset, f.length);
			} else {
				text = new String(ba, offset, f.length, f.encoding);
			}
			text = text.trim();
			Format format = f.getFormat();
			Object value = null;
			// Without a format, blank numbers become zero and blank dates null; a type that is
			// neither text, number nor date leaves the value null.
			if (format == null) {
				if (f.isText()) {
					value = text;
				} else if (f.isNumber()) {
					value = new BigDecimal(text.length() != 0 ? text : "0"); //$NON-NLS-1$
				} else if (f.isDate()) {
					value = text.length() != 0 ? EnUtility.string2Object(text, Date.class) : null;
				}
			} else {
				// With a format, a blank field becomes null rather than being parsed.
				value = text.length() != 0 ? format.parseObject(text) : null;
			}
			values[i] = value;
			offset += f.length;
		}
		row++;
		return values;
	}

	@Override
	public void close(ExecuteMonitor monitor) {
		if (br != null) {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		if (fis != null) {
			try {
				fis.close();
				fis = null;
			} catch (Exception e) {
				if (monitor != null) {
					monitor.error(Messages.getString("FormattedDataSource.5", EnUtility.getObjectID(fis)), e); //$NON-NLS-1$
				}
			}
		}
		super.close(monitor);
	}
}
