package kr.obnetec.management.mbean;

/**
 * MBeanLogger
 * 
 */
public interface MBeanLogger {

	/**
	 * print log
	 * 
	 * @param msg
	 *            log msg
	 * @param e
	 *            log exception
	 */
	public void printLog(String msg, Throwable e);
}
