/*
 * Implements increment in prefix and postfix form, mirroring MinusMinusOPCode but with a shared
 * AddOPCode. With x holding v, ++x stores and returns INNER_OPCODE's result for x and ONE, whereas
 * x++ stores that result and returns v.
 */
package kr.obnetec.expression.opcode.asign;

import java.math.BigDecimal;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.expression.opcode.calc.AddOPCode;

/**
 * PlusPlusOPCode ++(더하기 더하기)
 * 
 */
public class PlusPlusOPCode extends OPCode {

	private final static BigDecimal ONE = new BigDecimal(1);
	private final static AddOPCode INNER_OPCODE = new AddOPCode("", 3, -1, false);

	public PlusPlusOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		Object reObj = null;

		if (rop != null) {
			reObj = INNER_OPCODE.makeResult(varResolver, rop, ONE);
			if (rop instanceof Variable) {
				((Variable) rop).setValue(reObj);
				return reObj;
			} else {
				throw new ExpressionException(Messages.getString("AssignOPCode.isNotVar", rop));
			}
		}
		if (lop != null) {
			if (lop instanceof Variable) {
				// The old value is captured before setValue so that the postfix form can return
				// it; an operand that is not a Variable is rejected afterwards.
				reObj = ((Variable) lop).getValue();
			} else {
				reObj = lop;
			}
			if (lop instanceof Variable) {
				((Variable) lop).setValue(INNER_OPCODE.makeResult(varResolver, lop, ONE));
				return reObj;
			} else {
				throw new ExpressionException(Messages.getString("AssignOPCode.isNotVar", lop));
			}
		}
		throw new ExpressionException(Messages.getString("MinusMinusOPCode.invalidExp", code));
	}
}
