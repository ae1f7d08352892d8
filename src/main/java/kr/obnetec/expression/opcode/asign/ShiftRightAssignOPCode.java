/*
 * Implements shift-right-and-assign by running ShiftRightOPCode on the resolved left Variable and
 * the right operand, then assigning the shifted result.
 */
package kr.obnetec.expression.opcode.asign;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.bit.ShiftRightOPCode;

/**
 * ShiftRightAssignOPCode >>=(비트 오른쪽 이동)
 * 
 */
public class ShiftRightAssignOPCode extends AssignOPCode {

	final static private ShiftRightOPCode INNER_OPCODE = new ShiftRightOPCode("", 0, -1);

	public ShiftRightAssignOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		// Shifting happens first, so a failing shift throws before the variable is touched, and
		// the returned Variable lets the assignment chain.
		return super.makeResult(varResolver, lop, INNER_OPCODE.makeResult(varResolver, lop, rop));
	}
}
