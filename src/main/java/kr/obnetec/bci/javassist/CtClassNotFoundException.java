package kr.obnetec.bci.javassist;

/**
 * Signals that a class was not found.
 * It is a runtime exception unlike
 * <code>ClassNotFoundException</code> in
 * <code>java.lang</code>.
 *
 */
public class CtClassNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -4916340785800977288L;

    /**
     * Unchecked, unlike NotFoundException, so it can be thrown from methods that declare no
     * checked exceptions.
     */
    public CtClassNotFoundException() {
        super();
    }

    public CtClassNotFoundException(String m, Throwable throwable) {
        super(m, throwable);
    }

    public CtClassNotFoundException(String m) {
        super(m);
    }

    public CtClassNotFoundException(Throwable throwable) {
        super(throwable);
    }

}
