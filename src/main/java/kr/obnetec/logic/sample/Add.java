/*
 * Reads the Integer values num1 and num2 from the shared variable map, stores their sum under num3
 * and returns null.
 */
package kr.obnetec.logic.sample;

import java.util.Map;

import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicExecuteContext;

public class Add extends BaseAction{
	
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {		
		// The unboxing cast fails with a NullPointerException if num1 is absent.
		int num1 = (Integer)variables.get("num1");
		int num2 = (Integer)variables.get("num2");
		
		variables.put("num3", num1 + num2);

		return null;
	}
}
