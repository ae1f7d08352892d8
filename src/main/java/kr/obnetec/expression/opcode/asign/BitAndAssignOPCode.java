/*
 * Implements the bitwise-and compound assignment: the inherited prepare resolves the left side to
 * a Variable, and the inherited makeResult stores the combined value.
 */
package kr.obnetec.expression.opcode.asign;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.bit.BitAndOPCode;

/**
 * BitAndAssignOPCode &=(비트 곱)
 * 
 */
public class BitAndAssignOPCode extends AssignOPCode {

	static private final BitAndOPCode INNER_OPCODE = new BitAndOPCode("", 0, -1);

	public BitAndAssignOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		// The inner operation gets the Variable itself and runs through makeResult, not eval, so
		// it records no statistics of its own.
		return super.makeResult(varResolver, lop, INNER_OPCODE.makeResult(varResolver, lop, rop));
	}
}
