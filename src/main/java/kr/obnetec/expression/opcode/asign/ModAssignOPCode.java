/*
 * Implements remainder-and-assign by running ModOPCode on the left Variable and the right operand
 * and storing its result through AssignOPCode.
 */
package kr.obnetec.expression.opcode.asign;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.calc.ModOPCode;

/**
 * ModAssignOPCode %=(나머지)
 * 
 */
public class ModAssignOPCode extends AssignOPCode {

	final static private ModOPCode INNER_OPCODE = new ModOPCode("", 0, -1);

	public ModAssignOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		// If the inner operation throws, the exception propagates before any assignment, leaving
		// the variable unchanged.
		return super.makeResult(varResolver, lop, INNER_OPCODE.makeResult(varResolver, lop, rop));
	}
}
