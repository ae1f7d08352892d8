package kr.obnetec.io.jsonwebtoken.lang;

/**
 * Thrown when attempting to instantiate an object reflectively but unable to.
 *
 */
public class InstantiationException extends RuntimeException {

    /**
     * Constructor with the same number of arguments as the super implementation.
     *
     * @param message message explaining exception
     * @param cause underlying cause of the exception
     */
    public InstantiationException(String message, Throwable cause) {
        // Unchecked, so reflective creation failures propagate without throws clauses; the cause
        // is kept.
        super(message, cause);
    }
}
