/*
 * Implements add-and-assign by running a shared AddOPCode on the left Variable and the right
 * operand, then storing its result.
 */
package kr.obnetec.expression.opcode.asign;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.calc.AddOPCode;

/**
 * PlusAssignOPCode +=(합)
 * 
 */
public class PlusAssignOPCode extends AssignOPCode {

	static private final AddOPCode INNER_OPCODE = new AddOPCode("", 0, -1, true);

	public PlusAssignOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		// Computing happens before assigning, so a failing addition leaves the variable with its
		// previous value.
		return super.makeResult(varResolver, lop, INNER_OPCODE.makeResult(varResolver, lop, rop));
	}
}
