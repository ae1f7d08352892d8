package kr.obnetec.exec;

import java.io.IOException;

/**
 * Java representation of a process exit value != 0.
 * This indicates that something went wrong during the execution of a process.
 * 
 * 
 * @see Executor
 */
public class ExecuteException extends IOException {
	/** Serializable version identifier */
	private static final long serialVersionUID = 3256443620654331699L;

	/**
	 * Kept here because getCause is overridden to return this field; the superclass cause is never
	 * set.
	 */
	private final Throwable cause;
	private final int exitValue;

	/**
	 * Create a new exception.
	 * @param message the exception message for the exception
	 * @param exitValue the process error code
	 */
	public ExecuteException(String message, int exitValue) {
		super(message + " (Exit value: " + exitValue + ")");
		cause = null;
		this.exitValue = exitValue;
	}

	/**
	 * Create a new exception. Keep track of the original exception.
	 * @param message the exception message for the exception
	 * @param exitValue the process error code
	 * @param cause exception creating the problem
	 */
	public ExecuteException(String message, int exitValue, Throwable cause) {
		// The cause's toString is embedded in the message; a null cause appears as "null".
		super(message
				+ " (Exit value: " + exitValue + ". Caused by " + cause + ")");
		this.cause = cause;
		this.exitValue = exitValue;
	}

	/**
	 * Get the cause.
	 * @return Throwable
	 */
	public Throwable getCause() {
		// Null when built with the two-argument constructor.
		return cause;
	}

	/**
	 * Get the process exit value for this exception
	 * @return the exit value
	 */
	public int getExitValue() {
		return exitValue;
	}
}
