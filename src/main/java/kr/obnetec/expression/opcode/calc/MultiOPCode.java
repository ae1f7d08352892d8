/*
 * Multiplication of the two BigDecimals prepared by CalcOPCode, rounded to MATH_CONTEXT; percent
 * text works as a factor, so 200 * "10%" gives 20.
 */
package kr.obnetec.expression.opcode.calc;

import java.math.BigDecimal;

import kr.obnetec.expression.VariableResolver;

public class MultiOPCode extends CalcOPCode {
	private static final long serialVersionUID = 2404243643565628144L;
	
	public MultiOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	protected BigDecimal proc(VariableResolver varResolver, BigDecimal lnum, BigDecimal rnum) {
		return lnum.multiply(rnum, MATH_CONTEXT);
	}
	
	public String getDescription() {
		return Messages.getString("MultiOPCode.desc");
	}
}
