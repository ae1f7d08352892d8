package kr.obnetec.expression;

/**
 * 비 Resolve 표현식 클래스<br>
 * - 표현식 프레임 안정성 목적으로 사용됨 (expression null 값 허용안함 - ValueExpression 내 null 값 사용가능함 정책)
 *
 * <pre>
 *  ex) biz code
 *  - setter case
 *  if (exp == null)
 *  	exp = new EmptyExpression();
 * </pre>
 */
public class EmptyExpression extends Expression {
	/*
	 * (non-Javadoc)
	 * @see kr.obnetec.expression.Expression#eval(kr.obnetec.expression.VariableResolver)
	 */
	@Override
	public Object eval(final VariableResolver varResolver) throws ExpressionException {
		// Always null, so this placeholder evaluates the same way as a null value.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "()"; //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * @see kr.obnetec.expression.Expression#getOffset()
	 */
	@Override
	public int getOffset() {
		// -1 matches the value EvalException.getOffset reports when there is no expression.
		return -1;
	}
}
