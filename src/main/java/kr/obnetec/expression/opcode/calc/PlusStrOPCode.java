/*
 * Concatenates and does not add: each operand, after Variable unwrapping, is turned into its
 * string form and the two are joined, so 1 and 2 give "12".
 */
package kr.obnetec.expression.opcode.calc;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;

public class PlusStrOPCode extends OPCode {
	private static final long serialVersionUID = -6383333952475302613L;
	
	public PlusStrOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException 
	{
		if (lop instanceof Variable) lop = ((Variable)lop).getValue();
		if (rop instanceof Variable) rop = ((Variable)rop).getValue();
		String lStr = null;
		String rStr = null;
		
		if (lop instanceof String) { 
			lStr = (String)lop;
		} else if (lop != null) {
			lStr = lop.toString();
		}
		if (rop instanceof String) { 
			rStr = (String)rop;
		} else if (rop != null) {
			rStr = rop.toString();
		}
		
		// A null side leaves its string null, which StringBuilder appends as the text null, e.g.
		// null and "a" give "nulla".
		return new StringBuilder().append(lStr).append(rStr).toString();
	}
}
