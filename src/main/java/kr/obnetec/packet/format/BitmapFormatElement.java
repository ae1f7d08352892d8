/*
 * Format element whose value is a Bitmap. Parsing reads text of the field length, stores it on a
 * ValueMap parent and wraps it in a Bitmap. Formatting collects the value as bytes, fits them to
 * half the declared length, and renders them with binaryToString for a stream or for tagging.
 */
package kr.obnetec.packet.format;

import java.io.DataOutputStream;

import kr.obnetec.common.ValueMap;
import kr.obnetec.data.Bitmap;
import kr.obnetec.util.EnUtility;

public class BitmapFormatElement extends DataFormatElement implements LengthSupport {
	static final long serialVersionUID = 679067162954038560L;

	public BitmapFormatElement() {
		xmlProcType = 2;
	}

	public String getTagName() {
		return "bitmap";
	}

	public int getTagType() {
		return 11;
	}

	public FormatElement newInstance() {
		return new BitmapFormatElement();
	}

	public String getLengthText() {
		return (length <= 0) ? "" : length + "";
	}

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

		return new Bitmap(s);
	}

	@Override
	public void formatValue(Object parent, boolean processPadding, Object parentArray, Object root, Object value, String encoding, boolean masking) throws Exception {
		int len = getLength(parentArray, root);
		// The declared length counts two characters per byte: length 16 gives 8 bytes, and the
		// stream filler below uses len * 2 = 16 again, while an odd length of 15 gives 7 bytes and
		// a filler of 14.
		if (len > 0)
			len /= 2;
		byte[] bb = null;

		if (value == null) {
			// A non-nullable null becomes len zero bytes.
			if (!nullable)
				bb = new byte[len];
		} else if (value instanceof Bitmap) {
			bb = ((Bitmap)value).getBytes();
		} else if (value instanceof byte[]) {
			bb = (byte[])value;
		} else if (value instanceof String) {
			bb = EnUtility.stringToBinary((String)value);
		} else if (value instanceof CharSequence) {
			bb = EnUtility.stringToBinary(value.toString());
		} else {
			throw new Exception(Messages.getString("invalidDataType", value.getClass().getName()));
		}
		// When a length is set, the bytes are zero-padded or cut to len.
		if (bb != null && len > 0) {
			if (bb.length != len) {
				byte[]	t = bb;
				bb = new byte[len];
				System.arraycopy(t, 0, bb, 0, (t.length > len) ? len : t.length);
			}
		}
		String s = EnUtility.binaryToString(bb);
		if (masking)
			s = masking(s);
		if (parent instanceof DataOutputStream) {
			// Only when the converted text is null is a filler of the declared width written.
			if (s == null && len > 0)
				s = new String(makeBinary(len * 2, '0'));
			// getBytes uses the platform default charset.
			if (s != null)
				((DataOutputStream)parent).write(s.getBytes());
		} else {
			tagging(parent, processPadding, s, s);
		}
	}
}
