/*
 * Format element whose value is a BitmapChar. Parsing reads text of the field length, stores it on
 * a ValueMap parent and wraps it in a BitmapChar. Formatting builds a char array four times the
 * declared length and turns it back into text for a stream or for tagging.
 */
package kr.obnetec.packet.format;

import java.io.DataOutputStream;

import kr.obnetec.common.ValueMap;
import kr.obnetec.data.BitmapChar;
import kr.obnetec.util.EnUtility;

public class BitmapCharFormatElement extends DataFormatElement implements LengthSupport {
	static final long serialVersionUID = 679067162954038560L;

	public BitmapCharFormatElement() {
		xmlProcType = 2;
	}

	public String getTagName() {
		return "bitmapChar";
	}

	public int getTagType() {
		return 14;
	}

	public FormatElement newInstance() {
		return new BitmapCharFormatElement();
	}

	public String getLengthText() {
		return (length <= 0) ? "" : length + "";
	}

	/**
	 * Only digits before a dot are used; blank text sets length to -1.
	 */
	public void setLengthText(String value) {
		if (!EnUtility.isBlank(value)) {
			int pos = value.indexOf('.');
			if (pos == -1) {
				length = Integer.parseInt(value);
			} else {
				String s = value.substring(0, pos);
				if (!EnUtility.isBlank(s))
					length = Integer.parseInt(s);
			}
		} else {
			length = -1;
		}
	}

	@Override
	public Object parseValue(Object binary, Object parent, Object root, String tagXPath, String encoding) throws Exception {
		String s = toStringElement(binary, getLength(parent, root), encoding);
		if (s != null && parent != null && parent instanceof ValueMap)
			((ValueMap)parent).setTextValue(name, s);

		return new BitmapChar(s);
	}

	@Override
	public void formatValue(Object parent, boolean processPadding, Object parentArray, Object root, Object value, String encoding, boolean masking) throws Exception {
		int len = getLength(parentArray, root);
		// Formatting works on four chars per declared length unit: length 4 gives 16 chars, and
		// the stream filler below divides by 4 again to get 4.
		if (len > 0)
			len *= 4;
		char[] chars = null;

		// A non-nullable null starts from a space-filled array made by fixLength; a nullable null
		// leaves chars null.
		if (value == null) {
			if (!nullable)
				chars = EnUtility.fixLength("", len, ' ', true).toCharArray();
		} else if (value instanceof BitmapChar) {
			chars = ((BitmapChar)value).getBitmap();
		} else if (value instanceof byte[]) {
			chars = EnUtility.stringToBitmapChar(new String((byte[])value));
		} else if (value instanceof String) {
			chars = EnUtility.stringToBitmapChar((String)value);
		} else if (value instanceof CharSequence) {
			chars = EnUtility.stringToBitmapChar(value.toString());
		} else {
			throw new Exception(Messages.getString("invalidDataType", value.getClass().getName()));
		}
		// When a length is set, the array is zero-filled or cut to exactly len chars.
		if (chars != null && len > 0) {
			if (chars.length != len) {
				char[]	t = chars;
				chars = new char[len];
				System.arraycopy(t, 0, chars, 0, (t.length > len) ? len : t.length);
			}
		}
		String s = EnUtility.bitmapCharToString(chars);
		if (masking)
			s = masking(s);
		if (parent instanceof DataOutputStream) {
			if (s == null && len > 0)
				s = EnUtility.fixLength("", len / 4, ' ', true);
			// getBytes uses the platform default charset, not the encoding argument.
			if (s != null)
				((DataOutputStream)parent).write(s.getBytes());
		} else {
			tagging(parent, processPadding, s, s);
		}
	}
}
