/*
 * Carries text whose encoded byte count is sent as a 4-byte integer before the bytes on
 * DataInputStream and DataOutputStream. On the stream, -1 stands for null and 0 for an empty
 * string. Other inputs and writers exchange the text directly through toStringElement and tagging.
 * parse reads the padding, encoding, trim and format attributes that this class and
 * StringFormatElement use. The element's own encoding overrides the one passed by the caller when
 * it is not blank.
 */
package kr.obnetec.packet.format;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kr.obnetec.net.NetData;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.Position;
import kr.obnetec.util.EnUtility;

import org.xml.sax.Attributes;

/**
 * <p/>
 * 베리어블 스트링
 * <p/>
 * 스트링의 실제 길이는 4 byte이며, value는 length 만큼 읽음
 * 
 */
public class VarStringFormatElement extends DataFormatElement {
    static final long serialVersionUID = 1223405873554023235L;

    public String format;

    // 패딩 캐릭터
    public char paddingChar = ' ';

    // encoding 방식
    public String encoding;

    public boolean trim;

    public VarStringFormatElement() {
        xmlProcType = 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTagName() {
        return "varstring";
    }

    @Override
    public int getTagType() {
        return 6;
    }

    @Override
    public FormatElement newInstance() {
        return new VarStringFormatElement();
    }

    @Override
    public void parse(Attributes attrs, Position pos, PacketHandler handler) {
        super.parse(attrs, pos, handler);
        String padding = attrs.getValue("padding");
        if (!EnUtility.isBlank(padding)) {
            this.paddingChar = padding.charAt(0);
        }
        // Assigned even when the attribute is absent, so a missing attribute resets encoding to
        // null and the caller's encoding is used.
        this.encoding = attrs.getValue("encoding");
        padding = attrs.getValue("trim");
        // trim changes only when the attribute is given, and becomes true only for exactly "true".
        if (!EnUtility.isBlank(padding)) {
            this.trim = "true".equals(padding);
        }
        this.format = attrs.getValue("format");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object parseValue(Object in, Object parent, Object var, String flag, String encoding) throws Exception {
        Object ret = null;
        if (in instanceof DataInputStream) {
            DataInputStream dataIn = ((DataInputStream) in);
            int length = dataIn.readInt(); // byte수
            // Any negative count, not only -1, leaves the result null.
            if (length > 0) {
                byte[] buf = readBytes(dataIn, length);
                encoding = EnUtility.isBlank(this.encoding) ? encoding : this.encoding;
                ret = NetData.toString(buf, encoding);
            } else if (length == 0) {
                ret = "";
            }
        } else {
            ret = toStringElement(in);
        }

        return ret;
    }

    /**
     * Reads in chunks of at most 8192 bytes so that the buffer follows the data actually received;
     * readFully throws EOFException if the stream ends early.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void formatValue(Object writer, boolean disableXmlTag, Object parent, Object var, Object value, String flag, boolean formattingOnly) throws Exception {
        String toString = null;
        if (value != null) {
            toString = value instanceof String ? (String) value : value.toString();
            // Trimming happens before masking, and only for non-null values.
            if (trim) {
                toString = toString.trim();
            }
        }
        if (formattingOnly) {
            toString = masking(toString);
        }
        if (writer instanceof DataOutputStream) {
            DataOutputStream out = ((DataOutputStream) writer);
            if (toString == null)
                out.writeInt(-1);
            else {
                String encoding = EnUtility.isBlank(this.encoding) ? flag : this.encoding;
                byte[] data = NetData.toBinary(toString, encoding);
                // The prefix is the encoded byte length, which can differ from toString.length()
                // under multi-byte encodings.
                out.writeInt(data.length);
                out.write(data);
            }
        } else {
            tagging(writer, disableXmlTag, toString, toString);
        }
    }
}
