/*
 * Power operator computed with Math.pow on double values, so results carry double precision before
 * rounding to MATH_CONTEXT.
 */
package kr.obnetec.expression.opcode.calc;

import java.math.BigDecimal;

import kr.obnetec.expression.VariableResolver;

public class PowOPCode extends CalcOPCode {

	private static final long serialVersionUID = 581062599049214899L;
	
	public PowOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	protected BigDecimal proc(VariableResolver varResolver, BigDecimal lnum, BigDecimal rnum) {
		// A NaN or infinite result, such as -8 to the power 0.5, makes the BigDecimal constructor
		// throw NumberFormatException.
		return new BigDecimal(Math.pow(lnum.doubleValue(), rnum.doubleValue()), MATH_CONTEXT);
	}
	
	public String getDescription() {
		return Messages.getString("PowOPCode.desc");
	}
}
