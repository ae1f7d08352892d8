package kr.obnetec.io.jsonwebtoken.security;

/**
 * Exception for processing an invalid Key.
 *
 */
public class InvalidKeyException extends KeyException {

    /**
     * Creates a new InvalidKeyException with the specified detail message.
     *
     * @param message the detail message
     */
    public InvalidKeyException(String message) {
        // Also a KeyException, so KeyException handlers catch this too.
        super(message);
    }
}
