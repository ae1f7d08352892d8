package kr.obnetec.io.jsonwebtoken.security;

/**
 * Exception indicating a problem related to cryptographic keys.
 *
 */
public class KeyException extends SecurityException {

    /**
     * Creates a new KeyException with the specified detail message.
     *
     * @param message the detail message
     */
    public KeyException(String message) {
        // Message-only constructor; no cause is carried by this exception.
        super(message);
    }
}
