/*
 * Looks up the opCode entry in the shared variable map, leaves the map unchanged and returns null
 * to its caller.
 */
package kr.obnetec.logic.sample;

import java.util.Map;

import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicExecuteContext;

public class Init extends BaseAction{
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
		Object opCode = variables.get("opCode");
		return null;
	}
}
