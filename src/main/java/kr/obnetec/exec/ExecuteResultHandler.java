package kr.obnetec.exec;

/**
 * When executing a process asynchronously the caller can choose to pass an implementation
 * of this <code>ExecuteResultHandler</code> interface to the <code>execute</code> call.
 * The handler is then called asynchronously when the process completes normally
 * (<code>onProcessComplete</code>) or when it completes with an error (<code>onProcessFailed</code>).
 * 
 * 
 * @see Executor#execute(CommandLine cmdline, ExecuteResultHandler handler)
 */
public interface ExecuteResultHandler {

	/**
	 * Called when the process completes normally.
	 * The method is called from a different thread, so synchronize methods/blocks if needed.
	 * @param exitValue the exit value of the process
	 */
	void onProcessComplete(int exitValue);

	/**
	 * Called when the process fails with an exception.
	 * The method is called from a different thread, so synchronize methods/blocks if needed.
	 * @param e the exception that caused the process to fail
	 */
	void onProcessFailed(ExecuteException e);
}
