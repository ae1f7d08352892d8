/*
 * Evaluates a configured expression against the logic variables each time the element runs, then
 * continues with the inherited next element. The resolver is built once in init from the
 * expression and the handler's keyword table, so a setExpression call after init has no effect
 * until the next init.
 */
package kr.obnetec.logic;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.MultiExpressionResolver;
import kr.obnetec.util.EnUtility;

/**
 * 설정된 표현식을 실행하는 LogicElement
 * 
 */
public class CodeLogicElement extends NextableLogicElement {
	private String expression;

	private MultiExpressionResolver expressionResolver;

	public CodeLogicElement() {
		super(null, null, null);
	}

	public CodeLogicElement(String id, String desc, String nextId) {
		super(id, desc, nextId);
	}

	@Override
	public void init(LogicHandler handler) throws LogicException {
		super.init(handler);
		try {
			// A parse failure surfaces at init as a LogicException, not during execution.
			expressionResolver = new MultiExpressionResolver(expression,
					handler.getKeyWordTable());
		} catch (ExpressionException e) {
			throw new LogicException(Messages.getString(
					"ConditionLogicElement.expressionError", expression), e);
		}
	}

	@Override
	public LogicElement execute(LogicExecuteContext context) throws Exception {
		if (expressionResolver != null) {
			// The evaluation result is discarded.
			expressionResolver.evaluate(context.variableMap);
		}
		return super.execute(context);
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String exp) {
		this.expression = exp;
	}

	@Override
	public String validateWarning() {
		String message = super.validateWarning();
		if (message != null) {
			return message;
		}
		if (EnUtility.isBlank(expression)) {
			return Messages.getString("CodeLogicElement.expressionIsNull");
		}
		return null;
	}
}
