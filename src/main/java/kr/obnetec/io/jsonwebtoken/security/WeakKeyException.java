package kr.obnetec.io.jsonwebtoken.security;

/**
 * Exception indicating a provided key is too weak for the requested cryptographic algorithm.
 *
 */
public class WeakKeyException extends InvalidKeyException {

    /**
     * Creates a new WeakKeyException with the specified detail message.
     *
     * @param message the detail message
     */
    public WeakKeyException(String message) {
        // Subtype of InvalidKeyException, so InvalidKeyException or KeyException handlers also
        // catch it.
        super(message);
    }
}
