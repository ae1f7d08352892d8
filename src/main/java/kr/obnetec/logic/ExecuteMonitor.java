/*
 * Wraps an IExecuteMonitor and forwards every call to it, adding level-filtered logging helpers.
 * Each helper checks the wrapped monitor's log mode against a threshold and, when that level is
 * enabled, calls printLog with the matching level character. The constructor is package-private,
 * so instances are created within this package.
 */
package kr.obnetec.logic;

public class ExecuteMonitor implements IExecuteMonitor {

	/**
	 * Must be non-null, because every method dereferences it without a check.
	 */
	private IExecuteMonitor monitor;

	/**
	 * @param monitor
	 */
	ExecuteMonitor(IExecuteMonitor monitor) {
		this.monitor = monitor;
	}

	public boolean isStoped() {
		return monitor.isStoped();
	}

	public boolean isPaused() {
		return monitor.isPaused();
	}

	public void executeStart(LogicElement element) {
		monitor.executeStart(element);
	}

	public void executeEnd(LogicElement element, long etime, Throwable t) {
		monitor.executeEnd(element, etime, t);
	}

	public int getLogMod() {
		return monitor.getLogMod();
	}

	public void printLog(char logMod, String message, Throwable exception) {
		monitor.printLog(logMod, message, exception);
	}

	/**
	 * Log modes are ordered from NONE (0) to TRACE (5), and each check passes for its own level
	 * and for every more verbose mode. With log mode 3 (INFO), isLogModInfo, isLogModWarn and
	 * isLogModError return true while the debug and trace checks return false.
	 */
	public boolean isLogModTrace() {
		if (getLogMod() >= LOG_MODE_TRACE) {
			return true;
		}
		return false;
	}

	public boolean isLogModDebug() {
		if (getLogMod() >= LOG_MODE_DEBUG) {
			return true;
		}
		return false;
	}

	public boolean isLogModInfo() {
		if (getLogMod() >= LOG_MODE_INFO) {
			return true;
		}
		return false;
	}

	public boolean isLogModWarn() {
		if (getLogMod() >= LOG_MODE_WARN) {
			return true;
		}
		return false;
	}

	public boolean isLogModError() {
		if (getLogMod() >= LOG_MODE_ERROR) {
			return true;
		}
		return false;
	}

	/**
	 * Messages for levels that the current mode does not enable are dropped here, before they
	 * reach the wrapped monitor.
	 */
	public void trace(String message, Throwable exception) {
		if (isLogModTrace()) {
			printLog(LOG_CHAR_TRACE, message, exception);
		}
	}

	public void trace(String message) {
		if (isLogModTrace()) {
			printLog(LOG_CHAR_TRACE, message, null);
		}
	}

	public void debug(String message, Throwable exception) {
		if (isLogModDebug()) {
			printLog(LOG_CHAR_DEBUG, message, exception);
		}
	}

	public void debug(String message) {
		if (isLogModDebug()) {
			printLog(LOG_CHAR_DEBUG, message, null);
		}
	}

	public void info(String message, Throwable exception) {
		if (isLogModInfo()) {
			printLog(LOG_CHAR_INFO, message, exception);
		}
	}

	public void info(String message) {
		if (isLogModInfo()) {
			printLog(LOG_CHAR_INFO, message, null);
		}
	}

	public void warn(String message, Throwable exception) {
		if (isLogModWarn()) {
			printLog(LOG_CHAR_WARN, message, exception);
		}
	}

	public void warn(String message) {
		if (isLogModWarn()) {
			printLog(LOG_CHAR_WARN, message, null);
		}
	}

	public void error(String message, Throwable exception) {
		if (isLogModError()) {
			printLog(LOG_CHAR_ERROR, message, exception);
		}
	}

	/**
	 * A log mode of 0 suppresses even errors.
	 */
	public void error(String message) {
		if (isLogModError()) {
			printLog(LOG_CHAR_ERROR, message, null);
		}
	}

	public void setJobMax(long max) {
		monitor.setJobMax(max);
	}

	public void setWorked(long work) {
		monitor.setWorked(work);
	}

	public void sendEvent(int level, String title, String body, String type) {
		monitor.sendEvent(level, title, body, type);
	}

	public ClassLoader getContextClassLoader() {
		return monitor.getContextClassLoader();
	}

}
