/*
 * Unchecked exception whose four constructors pass the message and cause unchanged to
 * RuntimeException.
 */
package kr.obnetec.management.remote.client;

public class MBeanUnknownException extends RuntimeException {

	public MBeanUnknownException() {
		super();
	}

	public MBeanUnknownException(String message, Throwable cause) {
		super(message, cause);
	}

	public MBeanUnknownException(String message) {
		super(message);
	}

	public MBeanUnknownException(Throwable cause) {
		super(cause);
	}
}
