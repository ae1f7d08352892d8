/*
 * Callbacks for one transformation run: start and end enclose it, and each group start, value and
 * group end gets the shared argument map and logger. startGroup and value return a boolean to the
 * caller.
 */
package kr.obnetec.packet;

import java.util.Map;

import kr.obnetec.log.ILogger;

public interface TransformationListener {
	void start(Map<String, Object> arguments, ILogger logger);
	boolean startGroup(String elementPath, String name, Map<String, Object> arguments, ILogger logger);
	boolean value(String elementPath, String name, int[] size, Object value, Map<String, Object> arguments, ILogger logger);
	void endGroup(String elementPath, String name, Map<String, Object> arguments, ILogger logger);
	void end(Map<String, Object> arguments, ILogger logger);
}
