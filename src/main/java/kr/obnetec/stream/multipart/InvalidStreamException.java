package kr.obnetec.stream.multipart;

/**
 * Checked exception for malformed multipart streams: a blank boundary, a missing start boundary,
 * an oversized part header or a failed body read. It usually wraps the underlying cause.
 */
public class InvalidStreamException extends Exception {

    /** serialVersionUID */
    private static final long serialVersionUID = 6466926458059796677L;

    /**
     * <pre>
     * 기본 생성자
     * </pre>
     */
    public InvalidStreamException() {
        super();
    }

    /**
     * <pre>
     * 주어진 {@link java.lang.Throwable Thowable}{@code cause}객체를 이용해 생성하는 생성자
     * </pre>
     * 
     * @param cause - 예외의 원인
     */
    public InvalidStreamException(Throwable cause) {
        super(cause);
    }

    /**
     * <pre>
     * 주어진 {@link java.lang.String String} 메시지를 이용해 생성하는 생성자.
     * </pre>
     * 
     * @param message - 메시지
     */
    public InvalidStreamException(String message) {
        super(message);
    }

    /**
     * <pre>
     * 주어진 {@link java.lang.String String} 메시지와 {@link java.lang.Throwable Thowable}{@code cause}객체를 이용해 생성하는 생성자.
     * </pre>
     * 
     * @param message - 메시지
     * @param cause - 예외의 원인
     */
    public InvalidStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
