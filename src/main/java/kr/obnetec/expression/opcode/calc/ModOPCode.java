/*
 * Remainder operator on decimals. makeResult unwraps Variable operands, converts each to
 * BigDecimal and returns the remainder, turning parse failures and division by zero into
 * ExpressionException.
 */
package kr.obnetec.expression.opcode.calc;

import java.math.BigDecimal;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;

public class ModOPCode extends OPCode {
	private static final long serialVersionUID = -5414804655289465430L;
	
	public ModOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException 
	{
		if (lop instanceof Variable) lop = ((Variable)lop).getValue();
		if (rop instanceof Variable) rop = ((Variable)rop).getValue();
		
		String str = null;
		try {
			BigDecimal lNum = null;
			BigDecimal rNum = null;
			// Non-BigDecimal values, Integer included, are parsed from their text, and null counts
			// as 0, so x % null divides by zero.
			if (lop instanceof BigDecimal) {
				lNum = (BigDecimal)lop;
			} else if (lop == null) { 
				lNum = new BigDecimal(0, MATH_CONTEXT);
			} else {
				str = lop.toString();
				lNum = new BigDecimal(str, MATH_CONTEXT);			
			}
			if (rop instanceof BigDecimal) {
				rNum = (BigDecimal)rop;
			} else if (rop == null) { 
				rNum = new BigDecimal(0, MATH_CONTEXT);
			} else {
				str = rop.toString();
				rNum = new BigDecimal(str, MATH_CONTEXT);			
			}
			
			// The remainder is computed on decimals and takes the sign of the left operand, e.g. -7
			// % 3 gives -1 and 7.5 % 2 gives 1.5.
			return lNum.remainder(rNum);
		} catch (NumberFormatException e) {
			throw new ExpressionException(Messages.getString("AddOPCode.invalidNumber", str), e); //$NON-NLS-1$
		} catch (ArithmeticException e) {
			throw new ExpressionException(Messages.getString("AddOPCode.invalidNumber", str), e); //$NON-NLS-1$
		}
	}
	
	public String getDescription() {
		return Messages.getString("ModOPCode.desc");
	}
}
