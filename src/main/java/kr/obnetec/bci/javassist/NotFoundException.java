package kr.obnetec.bci.javassist;

/**
 * A NotFoundException is thrown when a class file cannot be found.
 */
public class NotFoundException extends Exception {
    private static final long serialVersionUID = 8726136873934289795L;

    public NotFoundException(String msg) {
        super(msg);
    }

    /**
     * The cause is only folded into the message text, not chained, so getCause() returns null. The
     * cause must not be null.
     */
    public NotFoundException(String msg, Exception cause) {
        super(msg + " because of " + cause.toString());
    }
}
