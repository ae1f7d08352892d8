package kr.obnetec.expression;

/**
 * 표현식 eval-exception 관련 클래스<br>
 * - JVM 예외를 표현식 exception 처리용<br>
 */
public class EvalException extends RuntimeException {
	/**
	 * May be null, in which case getOffset reports -1.
	 */
	private Expression expression;

	/**
	 * 생성자
	 * 
	 * @param msg 예외 메시지
	 * @param expression 예외 발생 표현식
	 */
	public EvalException(final String msg, final Expression expression) {
		// Builds the exception with no cause.
		this(msg, null, expression);
	}

	/**
	 * 생성자
	 * 
	 * @param msg 예외 메시지
	 * @param t 원인 예외
	 * @param expression 예외 발생 표현식
	 */
	public EvalException(final String msg, final Throwable t, final Expression expression) {
		super(msg, t);
		this.expression = expression;
	}

	/**
	 * 예외 발생 표현식의 offset 제공
	 *
	 * @return offset(-1: 표현식 없음)
	 */
	public int getOffset() {
		return expression != null ? expression.getOffset() : -1;
	}
}
