/*
 * Implements divide-and-assign by running DivideOPCode on the left Variable and the right operand
 * and storing its result through the inherited assignment.
 */
package kr.obnetec.expression.opcode.asign;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.calc.DivideOPCode;

/**
 * DivideAssignOPCode /=(나눔)
 * 
 */
public class DivideAssignOPCode extends AssignOPCode {

	static private final DivideOPCode INNER_OPCODE = new DivideOPCode("", 0, -1);

	public DivideAssignOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		// Dividing comes first, so if the division throws, setValue is never reached and the
		// variable keeps its old value.
		return super.makeResult(varResolver, lop, INNER_OPCODE.makeResult(varResolver, lop, rop));
	}
}
