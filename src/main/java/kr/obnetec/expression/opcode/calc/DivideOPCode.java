/*
 * Division with a zero check on the BigDecimal operands supplied by CalcOPCode.
 */
package kr.obnetec.expression.opcode.calc;

import java.math.BigDecimal;

import kr.obnetec.expression.VariableResolver;

public class DivideOPCode extends CalcOPCode {
	private static final long serialVersionUID = 244424155815444807L;
	
	public DivideOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	public static boolean divideZeroIgnore = false;
	
	protected BigDecimal proc(VariableResolver varResolver, BigDecimal lnum, BigDecimal rnum) {
		// Any zero value, such as 0.00 or a null side turned into 0, throws
		// DividedByZeroException.
		if (rnum == null || rnum.doubleValue() == 0) {
			throw new DividedByZeroException(Messages.getString("DivideOPCode.divideZero"));//$NON-NLS-1$
		}
		BigDecimal result = lnum.divide(rnum, MATH_CONTEXT);
		
		// Two integers give an integer rounded half up, so 7 / 2 gives 4, while 7.0 / 2 keeps 3.5.
		if ((lnum.scale() == 0 && rnum.scale() == 0)) {
			result = result.setScale(0, BigDecimal.ROUND_HALF_UP);
		}
		return result;
	}
	
	public String getDescription() {
		return Messages.getString("DivideOPCode.desc");
	}
}
