/*
 * Supplies the logger, a stop flag, progress reports by element path, and the listener for a
 * transformation.
 */
package kr.obnetec.packet;

import kr.obnetec.log.ILogger;

public interface TransformationMonitor {
	ILogger getLogger();
	boolean isStoped();
	void processing(String elementPath);
	TransformationListener getListener();
}
