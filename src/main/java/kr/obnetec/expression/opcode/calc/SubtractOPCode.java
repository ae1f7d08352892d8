/*
 * Subtraction whose meaning depends on the operand types, checked in order. A Date minus a number
 * moves back by days, and two Dates give the gap in days. A List or Map loses an element, and
 * anything else is subtracted as BigDecimal. Only Variable unwrapping happens before these checks.
 */
package kr.obnetec.expression.opcode.calc;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.util.EnUtility;

public class SubtractOPCode extends OPCode {
	private static final long serialVersionUID = 820413857132921436L;
	
	public SubtractOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@SuppressWarnings("unchecked")
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException 
	{
		if (lop instanceof Variable) lop = ((Variable)lop).getValue();
		if (rop instanceof Variable) rop = ((Variable)rop).getValue();
		if ((lop instanceof Date) && EnUtility.isNumber(rop)) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date)lop);
			// The count is truncated to whole days before negation, so date - 2.7 moves back two
			// days.
			c.add(Calendar.DATE, new BigDecimal(rop.toString()).intValue() * -1);
			return c.getTime();
		} 
		if ((lop instanceof Date) && (rop instanceof Date)) {
			long lTime = ((Date)lop).getTime();
			long rTime = ((Date)rop).getTime();
			// The divisor is a double so the gap keeps fractions: dates 36 hours apart give 1.5.
			return new BigDecimal((lTime - rTime) / (24 * 60 * 60 * 1000d));
		}
		if (lop instanceof List) {
			List list = (List)lop;
			// A Number removes by position and anything else removes the first equal element; the
			// given list itself is changed and returned.
			if (rop instanceof Number) {
				int idx = ((Number)rop).intValue();
				list.remove(idx);
			} else {
				list.remove(rop);
			}
			return list;
		}
		if (lop instanceof Map) {
			Map map = (Map)lop;
			// Removes by key from the given map itself, which is then returned.
			map.remove(rop);
			return map;
		}
		BigDecimal lNum = null;
		BigDecimal rNum = null;
		
		String str = null;
		try {
			if (lop instanceof BigDecimal) {
				lNum = (BigDecimal)lop;
			} else if (lop instanceof Number) {
				// Float and Double use their decimal text; other numbers go through double. A null
				// side counts as 0.
				lNum = (lop instanceof Double || lop instanceof Float) ? new BigDecimal(lop.toString()) : new BigDecimal(((Number)lop).doubleValue());
			} else if (lop == null) { 
				lNum = new BigDecimal(0, MATH_CONTEXT);
			} else {
				str = lop.toString();
				lNum = new BigDecimal(str, MATH_CONTEXT);			
			}
			if (rop instanceof BigDecimal) {
				rNum = (BigDecimal)rop;
			} else if (rop instanceof Number) {
				rNum = (rop instanceof Double || rop instanceof Float) ? new BigDecimal(rop.toString()) : new BigDecimal(((Number)rop).doubleValue());
			} else if (rop == null) { 
				rNum = new BigDecimal(0, MATH_CONTEXT);
			} else {
				str = rop.toString();
				rNum = new BigDecimal(str, MATH_CONTEXT);			
			}
			
			return lNum.subtract(rNum, MATH_CONTEXT);
		} catch (NumberFormatException e) {
			// Unparseable text surfaces as a NumberFormatException with a message, not as an
			// ExpressionException.
			throw new NumberFormatException(Messages.getString("AddOPCode.invalidNumber", str)); //$NON-NLS-1$
		}
	}
	
	public String getDescription() {
		return Messages.getString("SubtractOPCode.desc");
	}
}
