/*
 * Implements logical negation as a unary operator: makeResult ignores the left operand, requires a
 * right operand, unwraps it from a Variable when needed and returns the inverse of a Boolean.
 */
package kr.obnetec.expression.opcode;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;

/**
 * NotOPCode 부정 연산을 담당한다.
 * 
 */
public class NotOPCode extends OPCode {

	public NotOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {

		if (rop == null)
			throw new ExpressionException(Messages.getString("NotOPCode.invalidExp", code));

		// A Variable is unwrapped first so that a variable holding a Boolean is negated by its
		// value; any other type fails below.
		if (rop instanceof Variable)
			rop = ((Variable) rop).getValue();

		if (rop instanceof Boolean)
			return !(Boolean) rop;
		else
			throw new ExpressionException(Messages.getString("NotOPCode.isNotBoolean", rop));
	}

	@Override
	public String getDescription() {
		return Messages.getString("NotOPCode.0");
	}

}
