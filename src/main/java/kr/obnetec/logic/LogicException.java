package kr.obnetec.logic;

import kr.obnetec.util.EnUtility;

/**
 * 
 * <b> 로직 수행 중 오류가 난 경우 발생하는 예외</b>
 */
public class LogicException extends Exception {
	private String code;
	private String elementId;

	public LogicException() {
		this(null, null, null);
	}

	/**
	 * Constructs an instance of <code>LogicException</code> with the
	 * specified detail message and cause.
	 * 
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause.
	 */
	public LogicException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public LogicException(String code, String message) {
		this(code, message, null);
	}

	/**
	 * elementId is never set here; only setElementId assigns it.
	 */
	public LogicException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public LogicException(String message) {
		this(null, message, null);
	}

	public LogicException(Throwable cause) {
		// The message is copied from the cause, so it may be null.
		this(null, (cause != null ? cause.getMessage() : null), cause);
	}

	public String getCode() {
		return this.code;
	}

	public String getMessage() {
		// A code is prefixed in brackets: code E01 with message fail gives [E01]fail.
		return EnUtility.isBlank(this.code) ? super.getMessage() : "[" + this.code + "]" + super.getMessage();
	}

	String getElementId() {
		return this.elementId;
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}
}
