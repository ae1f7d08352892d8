package kr.obnetec.expression.opcode.logical;

import kr.obnetec.expression.VariableResolver;

/**
 * <pre>
 *   Or 로직 처리용
 * </pre>
 */

public class OrOPCode extends LogicalOPCode {
	
	public OrOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}
	/**
	 * 현재 Or를 처리하는 로직이다.
	 *  
	 * @see kr.obnetec.expression.opcode.logical.LogicalOPCode#proc(kr.obnetec.expression.VariableResolver, boolean, boolean)
	 */
	@Override
	protected boolean proc(VariableResolver varResolver, boolean lop, boolean rop) {
		// The result is false only when both operands are false. Any true operand gives true.
		if(!lop && !rop) {
			return false;
		} else {
			return true;
		}
	} 
	
	@Override
	public String getDescription() {
		return Messages.getString("OrOPCode.0"); //$NON-NLS-1$
	}
}
