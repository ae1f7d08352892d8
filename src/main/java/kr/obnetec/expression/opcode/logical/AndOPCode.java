/*
 * Supplies the AND operator: LogicalOPCode.makeResult unwraps both operands to Boolean, rejects
 * non-Boolean ones, then calls proc here, which yields true only when both are true.
 */
package kr.obnetec.expression.opcode.logical;

import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 *   And 로직 처리용
 * </pre>
 */


public class AndOPCode extends LogicalOPCode {

	public AndOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	protected boolean proc(VariableResolver varResolver, boolean lop, boolean rop) {
		if(lop && rop) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public String getDescription() {
		return Messages.getString("AndOPCode.0"); //$NON-NLS-1$
	}

}
