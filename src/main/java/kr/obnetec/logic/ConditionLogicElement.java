/*
 * Acts as a conditional jump in a logic flow: when the boolean expression is true and the goto
 * target exists, execution jumps to that element; otherwise it continues with the inherited next
 * element. init resolves the goto id to an element through the handler and compiles the
 * expression. Both must happen before execute and validateError give meaningful results.
 */
package kr.obnetec.logic;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.util.EnUtility;

public class ConditionLogicElement extends NextableLogicElement {

	private String exp;

	private String gotoId;

	private transient ExpressionResolver expressionResolver;

	/**
	 * Filled by init from gotoId; validateError reports an error while it is still null.
	 */
	transient LogicElement gotoElement;

	/**
	 * When false, no resolver is built, so the condition never holds and the element always takes
	 * the inherited path.
	 */
	transient boolean makeExp;

	public ConditionLogicElement() {
		super(null, null, null);
	}

	public ConditionLogicElement(String id, String desc, String nextId,
			String exp, String gotoId, boolean makeExp) {
		super(id, desc, nextId);
		this.exp = exp;
		this.gotoId = gotoId;
		this.makeExp = makeExp;
	}

	@Override
	public void init(LogicHandler handler) throws LogicException {
		if (!EnUtility.isBlank(gotoId)) {
			// Looked up before super.init; if the handler cannot find the id, gotoElement stays
			// null and validateError reports it.
			gotoElement = handler.getLogicElement(gotoId);
		}

		super.init(handler);
		if (makeExp && !EnUtility.isBlank(exp)) {
			try {
				expressionResolver = new ExpressionResolver(exp, handler
						.getKeyWordTable());
			} catch (ExpressionException e) {
				throw new LogicException(Messages.getString(
						"ConditionLogicElement.expressionError", exp), e);
			}
		}
	}

	@Override
	public LogicElement execute(LogicExecuteContext context) throws Exception {
		// 조건이 true일 경우만 goto를 수행한다.
		if (expressionResolver != null
				&& expressionResolver.evaluateBoolean(context.variableMap)) {
			// A true condition with no resolved target falls through to the inherited next element
			// rather than failing.
			if (gotoElement != null) {
				return gotoElement;
			}
		}
		return super.execute(context);
	}

	/**
	 * @return the exp
	 */
	public String getExp() {
		return exp;
	}

	/**
	 * @return the gotoId
	 */
	public String getGotoId() {
		return gotoId;
	}

	@Override
	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		if (EnUtility.isBlank(gotoId)) {
			return Messages.getString("ConditionLogicElement.gotoIdIsBlank");
		}
		if (gotoElement == null) {
			return Messages.getString(
					"ConditionLogicElement.gotoElementNull", gotoId);
		}
		return null;
	}

	@Override
	public String validateWarning() {
		String message = super.validateWarning();
		if (message != null) {
			return message;
		}
		if (EnUtility.isBlank(exp)) {
			return Messages.getString("ConditionLogicElement.expressionBlank");
		}
		return null;
	}

	/**
	 * @param exp
	 *            the exp to set
	 */
	public void setExp(String exp) {
		this.exp = exp;
	}

	/**
	 * @param gotoId
	 *            the gotoId to set
	 */
	public void setGotoId(String gotoId) {
		this.gotoId = gotoId;
	}

	/**
	 * @return the gotoElement
	 */
	public LogicElement getGotoElement() {
		return gotoElement;
	}

	/**
	 * @param gotoElement
	 *            the gotoElement to set
	 */
	public void setGotoElement(LogicElement gotoElement) {
		this.gotoElement = gotoElement;
	}
}
