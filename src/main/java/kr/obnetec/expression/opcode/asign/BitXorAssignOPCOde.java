/*
 * Implements the bitwise-xor compound assignment by combining the resolved left Variable with the
 * right operand through BitXorOPCode, then storing the result as a plain assignment.
 */
package kr.obnetec.expression.opcode.asign;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.bit.BitXorOPCode;

/**
 * BitXorAssignOPCOde ^=(비트 배타합)
 * 
 */
public class BitXorAssignOPCOde extends AssignOPCode {

	/**
	 * Held statically, so every instance of this class shares one inner operator.
	 */
	static private final BitXorOPCode INNER_OPCODE = new BitXorOPCode("", 0, -1);

	public BitXorAssignOPCOde(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		return super.makeResult(varResolver, lop, INNER_OPCODE.makeResult(varResolver, lop, rop));
	}
}
