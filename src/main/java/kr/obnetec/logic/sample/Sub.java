/*
 * Reads the Integer values num1 and num2 from the shared variable map, stores num1 minus num2
 * under num3 and returns null.
 */
package kr.obnetec.logic.sample;

import java.util.Map;

import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicExecuteContext;

public class Sub extends BaseAction{
	
	public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {		
		int num1 = (Integer)variables.get("num1");
		int num2 = (Integer)variables.get("num2");
		
		// With the inputs 100 and 200 from Sample, num3 becomes -100.
		variables.put("num3", num1  - num2);

		return null;
	}
}
