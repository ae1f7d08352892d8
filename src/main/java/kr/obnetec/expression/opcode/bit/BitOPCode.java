/*
 * Shared evaluation for the bitwise operators. makeResult unwraps Variable operands and first
 * offers them to procObject, which subclasses may override to handle non-numeric values. Otherwise
 * it converts both sides to BigDecimal, hands their byte values to the subclass's proc and wraps
 * the result back in a BigDecimal.
 */
package kr.obnetec.expression.opcode.bit;

import java.math.BigDecimal;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;

public abstract class BitOPCode extends OPCode {
	public BitOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException 
	{
		if (lop instanceof Variable) lop = ((Variable)lop).getValue();
		if (rop instanceof Variable) rop = ((Variable)rop).getValue();
		// When both sides are null, the object hook is skipped
		// and the numeric path runs.
		if (lop != null || rop != null) {
			Object result = procObject(lop, rop);
			if (result != null) return result;
		}
		
		try {
			BigDecimal lNum = null;
			BigDecimal rNum = null;
			if (lop instanceof BigDecimal) {
				lNum = (BigDecimal)lop;
			} else if (lop == null) { 
				lNum = new BigDecimal(0);
			} else {
				lNum = new BigDecimal(lop.toString());
			}
			if (rop instanceof BigDecimal) {
				rNum = (BigDecimal)rop;
			} else if (rop == null) { 
				rNum = new BigDecimal(0);
			} else {
				rNum = new BigDecimal(rop.toString());
			}
			
			// byteValue drops any fraction and keeps only the low 8 bits, so 300 becomes 44 and
			// 2.9 becomes 2; a signed byte result such as -1 is widened to int for the BigDecimal.
			return new BigDecimal(proc(lNum.byteValue(), rNum.byteValue()));
		} catch (NumberFormatException e) {
			throw new ExpressionException(Messages.getString("BitOPCode.invalidNumber"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returning null means the operands were not handled, so makeResult goes on to the numeric
	 * path.
	 */
	protected Object procObject(Object lop, Object rop) throws ExpressionException {
		return null;
	}
	
	protected abstract byte proc(byte lnum, byte rnum);
}
