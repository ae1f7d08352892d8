package kr.obnetec.expression;

/**
 * Expression 처리 오류 Exception
 */
public class ExpressionException extends Exception {

	/**
	 * 처리 대상 Expression
	 */
	private String expression;

	/**
	 * Error position
	 */
	private int position;

	/**
	 * Creates a new <code>ExpressionException</code> instance.
	 * @param msg Error message
	 */
	public ExpressionException(String msg) {
		// A position of -1 means the position is unknown; EvalExpression and ValueExpression fill
		// it in later.
		this(msg, null, null, -1);
	}

	/**
	 * Creates a new <code>ExpressionException</code> instance.
	 * @param msg Error message
	 * @param e Error object
	 */
	public ExpressionException(String msg, Exception e) {
		this(msg, e, null, -1);
	}

	/**
	 * Creates a new <code>ExpressionException</code> instance.
	 * @param msg Error message
	 * @param exp 처리 대상 Expression
	 * @param pos Error position
	 */
	public ExpressionException(String msg, String exp, int pos) {
		this(msg, null, exp, pos);
	}

	/**
	 * Creates a new <code>ExpressionException</code> instance.
	 * @param msg Error message
	 * @param e Error object
	 * @param exp 처리 대상 Expression
	 * @param pos Error position
	 */
	public ExpressionException(String msg, Exception e, String exp, int pos) {
		super(msg, e);
		expression = exp;
		position = pos;
	}

	/**
	 * 처리 대상 Expression 반환
	 * @return Expression
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * Error 위치 반환
	 * @return Error 위치
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * 처리 대상 Expression 설정
	 * @param expr Expression
	 */
	public void setExpression(String expr) {
		expression = expr;
	}

	/**
	 * Error 위치 설정
	 * @param pos Error 위치
	 */
	public void setPosition(int pos) {
		position = pos;
	}
}
