/*
 * Reads and writes a fixed-length text field. It reuses the padding, encoding and trim settings
 * inherited from VarStringFormatElement, but takes its size from getLength instead of a length
 * prefix. parseValue decodes the text with the element's own encoding or the caller's, cuts it to
 * the length and trims it. formatValue trims and optionally masks the value, then either writes
 * exactly length bytes to a DataOutputStream, padding or cutting as needed, or passes the possibly
 * shortened text to tagging. A length of zero or less means there is no fixed size, so nothing is
 * cut or padded.
 */
package kr.obnetec.packet.format;

import java.io.DataOutputStream;

import kr.obnetec.net.NetData;
import kr.obnetec.util.EnUtility;

/**
 * 문자열
 * 
 */
public class StringFormatElement extends VarStringFormatElement implements LengthSupport {
    static final long serialVersionUID = -7591128527937696152L;

    /**
     * Returned by isXmlEncoding; true unless changed through setXmlEncoding.
     */
    boolean xmlEncoding = true;

    public StringFormatElement() {
        // Trimming is on by default here, unlike in VarStringFormatElement, so leading and
        // trailing blanks are dropped on both parse and format unless a trim attribute says
        // otherwise.
        super.trim = true;
        super.xmlProcType = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTagName() {
        return "string";
    }

    @Override
    public int getTagType() {
        return 1;
    }

    @Override
    public FormatElement newInstance() {
        return new StringFormatElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLengthText() {
        // The -1 that setLengthText stores for blank input comes back as an empty string, so the
        // text form round-trips.
        return this.length <= 0 ? "" : this.length + "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLengthText(String length) {
        if (!EnUtility.isBlank(length)) {
            // Only the part before the first dot is used: "10.2" sets length 10, while ".5" leaves
            // the current length unchanged because the integer part is blank.
            int ii = length.indexOf('.');
            if (ii == -1) {
                this.length = Integer.parseInt(length);
            } else {
                String len = length.substring(0, ii);
                if (!EnUtility.isBlank(len)) {
                    this.length = Integer.parseInt(len);
                }
            }
        } else {
            this.length = -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object parseValue(Object in, Object parent, Object var, String flag, String encoding) throws Exception {
        Object ret = null;
        int length = getLength(parent, var);
        encoding = EnUtility.isBlank(this.encoding) ? encoding : this.encoding;
        String data = toStringElement(in, length, encoding);
        if (data != null) {
            // Length is applied in characters here; for example, length 3 and "abcdef" gives
            // "abc", which is then trimmed.
            if (length > 0 && length < data.length()) {
                data = data.substring(0, length);
            }
            data = super.trim ? data.trim() : data;
        }
        ret = data;

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void formatValue(Object writer, boolean disableXmlTag, Object parent, Object var, Object value, String flag, boolean formattingOnly) throws Exception {
        String toString = null;
        if (value != null) {
            if (value instanceof String)
                toString = (String) value;
            else
                toString = value.toString();
        }
        if (toString != null && super.trim) {
            toString = toString.trim();
        }
        if (formattingOnly) {
            toString = masking(toString);
        }
        int length = getLength(parent, var);
        if (writer instanceof DataOutputStream) {
            DataOutputStream out = (DataOutputStream) writer;
            // When writing, the flag argument is the fallback encoding, whereas parseValue falls
            // back to its encoding argument.
            String encoding = EnUtility.isBlank(this.encoding) ? flag : this.encoding;
            byte[] data = toString != null ? NetData.toBinary(toString, encoding) : new byte[0];
            // Length counts bytes of the encoded text: with length 5 and "ab" the output is 'a',
            // 'b' and three paddingChar bytes; with "abcdefg" only the first five bytes are
            // written.
            if (length > 0 && data.length != length) {
                if (data.length > length) { // 자르기.
                    out.write(data, 0, length);
                } else if (data.length < length) { // 길이 일치시키기.
                    // paddingChar is narrowed to one byte, so only its low eight bits are written.
                    byte padding = (byte) super.paddingChar;
                    byte[] temp = new byte[length];
                    System.arraycopy(data, 0, temp, 0, data.length);
                    for (int ii = data.length; ii < length; ii++) {
                        temp[ii] = padding;
                    }
                    out.write(temp);
                }
            } else {
                out.write(data);
            }
        } else {
            // Null becomes an empty string so that tagging always receives text.
            toString = toString != null ? toString : "";
            if (length > 0 && toString.length() > length) {
                toString = toString.substring(0, length);
            }
            tagging(writer, disableXmlTag, toString, toString);
        }
    }

    @Override
    public boolean isXmlEncoding() {
        return this.xmlEncoding;
    }

    public void setXmlEncoding(boolean enabled) {
        this.xmlEncoding = enabled;
    }
}
