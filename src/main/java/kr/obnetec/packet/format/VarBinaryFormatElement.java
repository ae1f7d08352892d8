/*
 * Carries raw bytes. On a DataInputStream the value is a 4-byte length followed by that many
 * bytes, with -1 standing for null. With other inputs and writers it is text, converted through
 * the Base64, line-wrapped Base64 or hexadecimal codec chosen by the encoding field. parseValue
 * and formatValue pick their branch by the runtime type of the stream object, and the static
 * toBinary and toString helpers do the text conversion, matching encoding names
 * case-insensitively.
 */
package kr.obnetec.packet.format;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kr.obnetec.common.ValueMap;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.packet.Position;
import kr.obnetec.util.Base64Coder;
import kr.obnetec.util.EnUtility;

import org.xml.sax.Attributes;

/**
 * <p/>
 * binary data를 나타낸다.
 * <p/>
 * binary data의 길이는 4 byte이며, data는 길이 만큼 읽음.
 * 
 */
public class VarBinaryFormatElement extends DataFormatElement {
    static final long serialVersionUID = -5783394358240748431L;

    public static String ENCODING_BASE64 = "Base64";

    public static String ENCODING_BASE64L = "Base64Line";

    public static String ENCODING_HEXA = "Hexa";

    /**
     * An older name for the line-wrapped Base64 encoding, still accepted by isEncodingBase64Line.
     */
    private static String ENCODING_BASE64L_OLD = "Base64L";

    /**
     * parse overwrites this default with the "encoding" attribute when it is present.
     * toBinary and toString return null for an unrecognised encoding.
     */
    public String encoding = ENCODING_BASE64L;

    public VarBinaryFormatElement() {
        xmlProcType = 2;
    }

    @Override
    public String getTagName() {
        return "varbinary";
    }

    @Override
    public int getTagType() {
        return 7;
    }

    @Override
    public FormatElement newInstance() {
        return new VarBinaryFormatElement();
    }

    @Override
    public void parse(Attributes attrs, Position pos, PacketHandler handler) {
        super.parse(attrs, pos, handler);
        String enc = attrs.getValue("encoding");
        if (enc != null) {
            this.encoding = enc;
        }
    }

    @Override
    public Object parseValue(Object in, Object parent, Object var, String flag, String encoding) throws Exception {
        byte[] ret = null;
        String data = null;
        if (in instanceof DataInputStream) {
            DataInputStream input = ((DataInputStream) in);
            int length = input.readInt();
            // A negative length, as written for null, yields null without reading further bytes; a
            // length of 0 yields an empty array.
            if (length >= 0) {
                ret = readBytes(input, length);
            }
        } else {
            data = toStringElement(in);
            // Before it is decoded, the raw text is also passed to a ValueMap parent under this
            // element's name.
            if (data != null && parent != null && parent instanceof ValueMap) {
                ((ValueMap) parent).setTextValue(this.name, data);
            }
        }
        // Bytes read from the stream are returned directly; text is decoded only when no stream
        // was read.
        if (ret != null) {
            return ret;
        }
        if (data != null) {
            ret = toBinary(this.encoding, data);
        }
        return ret;
    }

    @Override
    public void formatValue(Object writer, boolean disableXmlTag, Object parent, Object var, Object value, String flag, boolean formattingOnly) throws Exception {
        // Any value that is not a byte array is written as null.
        byte[] val = value instanceof byte[] ? (byte[]) value : null;
        if (writer instanceof DataOutputStream) {
            DataOutputStream out = ((DataOutputStream) writer);
            if (val == null)
                out.writeInt(-1);
            else {
                out.writeInt(val.length);
                out.write(val);
            }
        } else {
            String tag = toString(this.encoding, val);
            // When the encoding yields no text, the byte array itself goes to tagging.
            tagging(writer, disableXmlTag, tag, tag != null ? tag : val);
        }
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        // The buffer grows as bytes arrive rather than being sized from the declared length up
        // front; for example, a length of 20000 is read as 8192, 8192 and 3616 bytes. readFully
        // throws EOFException if the stream ends first.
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

    public static final boolean isEncodingBase64(String encoding) {
        return ENCODING_BASE64.equalsIgnoreCase(encoding);
    }

    public static final boolean isEncodingBase64Line(String encoding) {
        return ENCODING_BASE64L.equalsIgnoreCase(encoding) || ENCODING_BASE64L_OLD.equalsIgnoreCase(encoding);
    }

    public static final boolean isEncodingHexa(String encoding) {
        return ENCODING_HEXA.equalsIgnoreCase(encoding);
    }

    /**
     * Returns null for null data or for an encoding that matches none of the three names.
     */
    public static final byte[] toBinary(String encoding, String data) {
        if (data != null) {
            if (isEncodingBase64(encoding)) {
                return Base64Coder.decode(data);
            } else if (isEncodingBase64Line(encoding)) {
                return Base64Coder.decodeLines(data);
            } else if (isEncodingHexa(encoding)) {
                return EnUtility.stringToBinary(data);
            }
        }
        return null;
    }

    /**
     * Returns null for a null array or an unmatched encoding.
     */
    public static final String toString(String encoding, byte[] value) {
        if (value != null) {
            if (isEncodingBase64(encoding)) {
                return Base64Coder.encodeString(value);
            } else if (isEncodingBase64Line(encoding)) {
                return Base64Coder.encodeLines(value);
            } else if (isEncodingHexa(encoding)) {
                return EnUtility.binaryToString(value);
            }
        }
        return null;
    }
}
