/*
 * Base for arithmetic operators that work only on numbers. makeResult unwraps Variable operands,
 * turns each one into a BigDecimal through toNumber and passes both to the subclass's proc
 * together with the resolver. Text that cannot be parsed raises NumberFormatException, with no
 * fallback.
 */
package kr.obnetec.expression.opcode.calc;

import java.math.BigDecimal;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;

public abstract class CalcOPCode extends OPCode {
	private static final long serialVersionUID = -7680826718954839176L;

	public CalcOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException 
	{
		if (lop instanceof Variable) lop = ((Variable)lop).getValue();
		if (rop instanceof Variable) rop = ((Variable)rop).getValue();
		
		BigDecimal lNum = toNumber(lop);
		BigDecimal rNum = toNumber(rop);
		
		return proc(varResolver, lNum, rNum);
	}
	
	protected abstract BigDecimal proc(VariableResolver varResolver, BigDecimal lnum, BigDecimal rnum);
	
	/**
	 * Values other than BigDecimal, including other Number types, are converted through their
	 * text; null counts as 0.
	 */
	private static BigDecimal toNumber(Object object) {
		String str = null;
		try {
			if (object instanceof BigDecimal) {
				return (BigDecimal)object;
			} else if (object == null) { 
				return new BigDecimal(0, MATH_CONTEXT);
			}

			str = object.toString();
			// A trailing percent sign divides by 100, so "50%" becomes 0.5.
			if (str.endsWith("%")) { //$NON-NLS-1$
				return new BigDecimal(new BigDecimal(str.substring(0, str.length() - 1), MATH_CONTEXT).doubleValue() / 100, MATH_CONTEXT);			
			}
			return new BigDecimal(str, MATH_CONTEXT);			
		} catch (NumberFormatException e) {
			throw new NumberFormatException(Messages.getString("AddOPCode.invalidNumber", str)); //$NON-NLS-1$
		}
	}
}
