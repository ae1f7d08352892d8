/*
 * Addition whose meaning depends on the operand types, checked in a fixed order. A Date plus a
 * number moves the date by days, a left String concatenates, and a null side yields the other
 * side. Any Number forces decimal addition, and every remaining pair is gathered into a list.
 * makeResult only unwraps Variable operands and delegates to the public static add.
 */
package kr.obnetec.expression.opcode.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.util.EnUtility;

public class AddOPCode extends OPCode {
	private static final long serialVersionUID = 9176731168628889662L;

	/**
	 * When true, a side that cannot be parsed as a number makes the sum fall back to string
	 * concatenation instead of throwing.
	 */
	protected boolean stringCheck = true;
	public AddOPCode(String key, int tp, int pri, boolean sc) {
		super(key, tp, pri);
		this.stringCheck = sc;
	}

	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException 
	{
		if (lop instanceof Variable) lop = ((Variable)lop).getValue();
		if (rop instanceof Variable) rop = ((Variable)rop).getValue();
		return add(lop, rop, stringCheck);
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public final static Object add(Object lop, Object rop, boolean stringCheck) throws ExpressionException {

		if ( (lop instanceof Date) && EnUtility.isNumber(rop) ) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date)lop);
			// The count is truncated to whole days, so date + 1.9 moves one day.
			c.add(Calendar.DATE, new BigDecimal(rop.toString()).intValue());
			return c.getTime();
		}
		
		if (lop instanceof String) {
			// Only a String on the left concatenates: 1 + "2" reaches the numeric path and gives
			// 3, and a null right side appends the text null.
			return new StringBuilder().append((String)lop).append(rop).toString();
		}
		
		// null plus a map gives a one-element list holding the map, and null plus null gives null.
		if (lop == null && !(rop instanceof Number)) {
			if (rop instanceof Map) {
				ArrayList list = new ArrayList();
				list.add(rop);
				return list;
			}
			return rop;
		}
		if (!(lop instanceof Number) && rop == null) return lop;
		// At least one side is a Number here, and the other is parsed from its text, so 2 + "1.5"
		// gives 3.5.
		if ((lop instanceof Number) || (rop instanceof Number)) {
			BigDecimal lNum = null;
			BigDecimal rNum = null;

			String str = null;
			
			try {
				if (lop instanceof BigDecimal) {
					lNum = (BigDecimal)lop;
				} else if (lop instanceof Number) {
					// Float and Double use their decimal text; other non-BigDecimal numbers go
					// through double.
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
				
				return lNum.add(rNum, MATH_CONTEXT);
			} catch (NumberFormatException e) {
				if (stringCheck) {
					// Both sides are converted to strings, so 1 + "x" gives "1x".
					String lopStr = lop + "";
					String ropStr = rop + "";
					return new StringBuilder().append(lopStr).append(ropStr).toString();
				} else {
					// str holds the most recently parsed text.
					throw new ExpressionException(Messages.getString("AddOPCode.invalidNumber", str), e); //$NON-NLS-1$
				}
			}
		} else {
			// Neither side is a Number or null here; collections are flattened one level, so [1,2]
			// + 3 gives [1,2,3] and two maps give a two-element list.
			ArrayList list = new ArrayList();
			if (lop instanceof Collection) {
				list.addAll((Collection)lop);
			} else {
				list.add(lop);
			}
			if (rop instanceof Collection) {
				list.addAll((Collection)rop);
			} else {
				list.add(rop);
			}
			return list;
		}
	}
	
	public String getDescription() {
		return Messages.getString("AddOPCode.desc");
	}
}
