/*
 * Builds a handler from SampleLogic.xml, located relative to the Sample class, runs it over a map
 * of inputs, prints the map, then destroys the handler.
 */
package kr.obnetec.logic.sample;

import java.util.LinkedHashMap;

import kr.obnetec.logic.LogicHandler;

public class Sample {
	
	
	public static void main(String[] args) throws Exception{
		
		LogicHandler handler = new LogicHandler(Sample.class, "SampleLogic.xml");
		
		LinkedHashMap<String, Object> varMap = new LinkedHashMap<String, Object>();
		varMap.put("opCode", "SUB");
		varMap.put("num1", 100);
		varMap.put("num2", 200);
		
		// The same map object is passed in, so entries the actions add, such as num3, appear in
		// the printed output.
		handler.execute(varMap, null);
		System.out.println("===>>Output>" + varMap);
		
		handler.destroy();
	}
}
