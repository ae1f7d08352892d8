package kr.obnetec.management.remote.client;

/**
 * LogPrinter
 * 
 * Receives the log of a connection made by MBeanConnectorProvider.
 */
public interface LogPrinter {

	/**
	 * print log
	 * 
	 * @param message
	 *            log message
	 * @param t
	 *            log exception
	 */
	public void printLog(String message, Throwable t);
}
