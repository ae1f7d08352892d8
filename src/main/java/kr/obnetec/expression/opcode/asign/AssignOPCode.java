/*
 * Performs plain assignment and is the base for the compound assignments. prepare does not
 * evaluate the left operand; it resolves it as a named variable and creates a Variable when the
 * resolver has none or is null. It then evaluates the right side and passes both through eval to
 * makeResult, which stores the value and returns the Variable.
 */
package kr.obnetec.expression.opcode.asign;

import kr.obnetec.expression.Expression;
import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.ValueExpression;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.expression.opcode.OPCode;

/**
 * AssignOPCode =(대입)
 * 
 */
public class AssignOPCode extends OPCode {

	public AssignOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	/**
	 * 좌변은 평가하지 않고 변수로 찾아서(없으면 새로 만들어) eval에 넘긴다.
	 */
	@Override
	public Object prepare(VariableResolver varResolver, Expression lOperand, Expression rOperand)
	        throws ExpressionException {
		if (lOperand instanceof ValueExpression == false)
			throw new ExpressionException(Messages.getString("AssignOPCode.isNotVarExp"));
		ValueExpression varExp = (ValueExpression) lOperand;
		if (varExp.isVariable() == false)
			throw new ExpressionException(Messages.getString("AssignOPCode.isNotVar", varExp));

		String name = (String) varExp.getValue();
		Variable lObj = (varResolver != null) ? varResolver.getExistVariable(name) : null;
		if (lObj == null)
			lObj = new Variable(name, varResolver);
		Object rObj = (rOperand != null) ? rOperand.eval(varResolver) : null;
		return eval(varResolver, lObj, rObj);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		if (lop instanceof Variable == false)
			throw new ExpressionException(Messages.getString("AssignOPCode.isNotVar", lop));

		Variable var = (Variable) lop;
		// The right side is unwrapped so that a value, not another Variable, is stored; in a = b =
		// 1 the inner assignment returns Variable b and the outer one stores its value.
		if (rop instanceof Variable)
			rop = ((Variable) rop).getValue(); // 참조를 넘길 수 없으니 값을 넘겨야..
		var.setValue(rop);
		return var;
	}

	@Override
	public String getDescription() {
		return Messages.getString("AssignOPCode.desc");
	}
}
