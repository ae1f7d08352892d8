/*
 * Format element for raw byte fields. Parsing reads exactly length bytes from a DataInputStream,
 * or otherwise takes the element text, stores it on a ValueMap parent, and decodes it as base64,
 * line base64 or hex by the element's encoding. Formatting turns bytes or text into a byte array
 * fitted to the length, then either writes it to a DataOutputStream or encodes it back to text for
 * tagging.
 */
package kr.obnetec.packet.format;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import kr.obnetec.common.ValueMap;
import kr.obnetec.net.NetData;
import kr.obnetec.packet.ParseException;
import kr.obnetec.util.Base64Coder;
import kr.obnetec.util.EnUtility;

public class BinaryFormatElement extends VarBinaryFormatElement implements LengthSupport {
	static final long serialVersionUID = -6255064650806069242L;

	public BinaryFormatElement() {
	}

	public String getTagName() {
		return "binary";
	}

	public int getTagType() {
		return 5;
	}

	public FormatElement newInstance() {
		return new BinaryFormatElement();
	}

	public String getLengthText() {
		return (length <= 0) ? "" : length + "";
	}

	/**
	 * Only the part before a dot counts: "12.3" sets 12, ".5" leaves length unchanged, and blank
	 * text sets -1, which getLengthText shows as empty.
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
		int len = getLength(parent, root);
		if (binary instanceof DataInputStream) {
			// A negative length gives no byte count to read, so parsing fails; length zero returns
			// an empty array without reading.
			if (len < 0)
				throw new ParseException(Messages.getString("DateFormatElement.lengthIsNull"), null, this);
			if (len == 0)
				return new byte[0 ];
			DataInputStream dis = (DataInputStream)binary;
			byte[] bb = new byte[len];
			dis.readFully(bb);
			return bb;
		} else {
			byte[] bb = null;
			String s = toStringElement(binary);
			if (s != null && parent != null && parent instanceof ValueMap)
				((ValueMap)parent).setTextValue(name, s);

			// Under any other encoding bb stays null, and null is returned.
			if (ENCODING_BASE64.equals(this.encoding))
				bb = Base64Coder.decode(s);
			else if (ENCODING_BASE64L.equals(this.encoding))
				bb = Base64Coder.decodeLines(s);
			else if (ENCODING_HEXA.equals(this.encoding))
				bb = EnUtility.stringToBinary(s);
			// Decoded bytes are zero-padded or cut to len: 3 decoded bytes with length 5 give
			// those 3 bytes plus two zero bytes.
			if (bb != null && len > 0) {
				if (bb.length != len) {
					byte[]	t = bb;
					bb = new byte[len];
					System.arraycopy(t, 0, bb, 0, (t.length > len) ? len : t.length);
				}
			}
			return bb;
		}
	}

	@Override
	public void formatValue(Object parent, boolean processPadding, Object parentArray, Object root, Object value, String encoding, boolean masking) throws Exception {
		int len = getLength(parentArray, root);
		byte[] bb = null;

		// A null value gives len zero bytes unless the element is nullable.
		if (value == null) {
			if (!nullable)
				bb = new byte[(len > 0) ? len : 0];
		} else if (value instanceof byte[]) {
			bb = (byte[]) value;
		} else if (value instanceof String) {
			// Text is converted with the call's encoding argument, not the element's encoding
			// field.
			bb = NetData.toBinary((String) value, encoding);
		} else if (value instanceof CharSequence) {
			bb = NetData.toBinary(value.toString(), encoding);
		} else {
			throw new Exception(Messages.getString("invalidDataType", value.getClass().getName()));
		}
		if (bb != null && len > 0) {
			if (bb.length != len) {
				byte[]	t = bb;
				bb = new byte[len];
				System.arraycopy(t, 0, bb, 0, (t.length > len) ? len : t.length);
			}
		}
		if (parent instanceof DataOutputStream) {
			// A nullable null still fills a fixed-length field with zero bytes on a stream.
			if (bb == null && len > 0)
				bb = new byte[len];
			if (bb != null)
				((DataOutputStream)parent).write(bb);
		} else {
			String s = null;

			if (bb != null) {
				if (ENCODING_BASE64.equals(this.encoding))
					s = Base64Coder.encodeString(bb);
				else if (ENCODING_BASE64L.equals(this.encoding))
					s = Base64Coder.encodeLines(bb);
				else if (ENCODING_HEXA.equals(this.encoding))
					s = EnUtility.binaryToString(bb);
			}
			if (masking)
				s = masking(s);
			// Encoded text is tagged when an encoding produced it; otherwise the raw bytes are
			// passed.
			tagging(parent, processPadding, s, (s != null) ? s : bb);
		}
	}
}
