package kr.obnetec.io.jsonwebtoken.io;

/**
 * Exception indicating a problem encoding an object to a String or byte array or encoding a String or byte array
 * to another type of object.
 *
 */
public class EncodingException extends CodecException {

    /**
     * Message and cause are both passed unchanged to CodecException.
     */
    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
