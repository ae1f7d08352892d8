package kr.obnetec.bci.javassist.bytecode;

/**
 * This exception is thrown when a modification is done against an invalid argument.
 */
public class InvalidModificationException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it; all four standard RuntimeException constructors
	 * are mirrored.
	 */
	public InvalidModificationException() {
		super();
	}

	public InvalidModificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidModificationException(String message) {
		super(message);
	}

	public InvalidModificationException(Throwable cause) {
		super(cause);
	}

}
