/*
 * Checks that an assignment both returns its computed value and stores it under the left-hand
 * name: 2.5 * 4 compares equal to 10, and the map's total entry holds that same result object.
 */
package kr.obnetec.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionResolverTest {

	@Test
	void assignmentEvaluatesAndStoresIntoTheMap() throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("price", 2.5);
		map.put("qty", 4);

		Object result = new ExpressionResolver("total = price * qty").evaluate(map);

		assertEquals(0, new BigDecimal("10").compareTo(new BigDecimal(result.toString())));
		assertEquals(result, map.get("total"));
	}
}
