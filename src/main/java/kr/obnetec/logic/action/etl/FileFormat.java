/*
 * Describes one column of a fixed-format file and converts it to and from a text line of the form
 * name:length:type:format:encoding. parse builds an array of these from newline-separated text,
 * skipping blank lines, and format joins them back with newlines. getFormat supplies a java.text
 * formatter chosen by the type name, and convertType maps JDBC type codes onto the same text,
 * number and date categories.
 */
package kr.obnetec.logic.action.etl;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

import kr.obnetec.util.EnUtility;

public class FileFormat implements Serializable {

	static final long serialVersionUID = 6223250736986912947L;

	public String name;
	/**
	 * These defaults apply when a line has fewer fields, e.g. "ID" alone gives length 1 and type
	 * Text.
	 */
	public int length = 1;
	public String type = "Text"; //$NON-NLS-1$
	public String format;
	public String encoding;

	public FileFormat() {
	}

	private FileFormat(String text) {
		fromString(text);
	}

	/**
	 * Any type name other than Number or Date, including null, maps to TYPE_TEXT.
	 */
	public int getType() {
		if(TYPE_NAME_NUMBER.equals(type))
			return TYPE_NUMBER;
		else if(TYPE_NAME_DATE.equals(type))
			return TYPE_DATE;
		else
			return TYPE_TEXT;
	}

	private final static char SEPA = ':';
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_DATE = 2;
	public static final String TYPE_NAME_TEXT = "Text"; //$NON-NLS-1$
	public static final String TYPE_NAME_NUMBER = "Number"; //$NON-NLS-1$
	public static final String TYPE_NAME_DATE = "Date"; //$NON-NLS-1$
	public static final String[] TYPES = new String[] { FileFormat.TYPE_NAME_TEXT, FileFormat.TYPE_NAME_NUMBER, FileFormat.TYPE_NAME_DATE };


	public String toString() {
		return new StringBuilder()
			.append(name).append(SEPA)
			.append(length).append(SEPA)
			.append(type == null ? TYPE_NAME_TEXT : type).append(SEPA)
			.append(format == null ? "" : format).append(SEPA) //$NON-NLS-1$
			.append(encoding == null ? "" : encoding) //$NON-NLS-1$
			.toString();
	}

	public void fromString(String str) {
		String[] tokens = EnUtility.splitString2(str, ':');
		if(tokens.length > 0)
			name = tokens[0];
		if(tokens.length > 1)
			length = Integer.parseInt(tokens[1]);
		if(tokens.length > 2)
			type = tokens[2];
		if(tokens.length > 3)
			format = tokens[3];
		if(tokens.length > 4) {
			// The format may itself contain ':'; the encoding follows the last separator.
			int start = str.indexOf(SEPA, str.indexOf(SEPA, str.indexOf(SEPA) + 1) + 1) + 1;
			// Example "D:8:Date:HH:mm:UTF-8": the separators sit at 1, 3, 8, 11 and 14, so start
			// is 9 and end is 14, which gives the format "HH:mm" and the encoding "UTF-8".
			int end = str.lastIndexOf(SEPA);
			format = str.substring(start, end);
			encoding = str.substring(end + 1);
		}
	}

	public static final FileFormat[] parse(String text) {
		LinkedList<FileFormat> list = new LinkedList<FileFormat>();
		String[] lines = EnUtility.splitString(text, '\n');
		for(String line : lines) {
			line = line.trim();
			if(EnUtility.isBlank(line))
				continue;
			FileFormat ff = new FileFormat(line);
			list.add(ff);
		}
		return list.toArray(new FileFormat[list.size()]);
	}

	@SuppressWarnings("boxing")
	public static final int convertType(int jdbcType) {

		// The code is boxed so that equals compares it with the autoboxed java.sql.Types
		// constants; CHAR, VARCHAR and every other code fall through to TYPE_TEXT.
		final Integer type = jdbcType;

		if(type.equals(java.sql.Types.BIGINT)
				|| type.equals(java.sql.Types.DECIMAL)
				|| type.equals(java.sql.Types.DOUBLE)
				|| type.equals(java.sql.Types.FLOAT)
				|| type.equals(java.sql.Types.INTEGER)
				|| type.equals(java.sql.Types.NUMERIC)
				|| type.equals(java.sql.Types.SMALLINT)
				|| type.equals(java.sql.Types.TINYINT))
			return TYPE_NUMBER;
		else if(type.equals(java.sql.Types.DATE)
				|| type.equals(java.sql.Types.TIME)
				|| type.equals(java.sql.Types.TIMESTAMP))
			return TYPE_DATE;
		return TYPE_TEXT;
	}

	public static final String format(FileFormat[] formats) {
		StringBuffer buffer =  new StringBuffer();
		if(formats != null && formats.length > 0) {
			for(FileFormat format : formats) {
				// A newline is added only between entries, so there is no trailing newline, and a
				// null or empty array gives "".
				if(buffer.length() > 0)
					buffer.append("\n"); //$NON-NLS-1$
				buffer.append(format.toString());
			}
		}
		return buffer.toString();
	}

	public boolean isNumber() {
		return TYPE_NAME_NUMBER.equals(type);
	}

	public boolean isDate() {
		return TYPE_NAME_DATE.equals(type);
	}

	public boolean isText() {
		return TYPE_NAME_TEXT.equals(type);
	}

	/**
	 * Returns null for a blank pattern or an unknown type name; an invalid pattern makes the
	 * formatter constructor throw IllegalArgumentException.
	 */
	public Format getFormat() {
		if(EnUtility.isBlank(format))
			return null;
		if(isText())
			return new MessageFormat(format);
		if(isNumber())
			return new DecimalFormat(format);
		if(isDate())
			return new SimpleDateFormat(format);
		return null;
	}
}
