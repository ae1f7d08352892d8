package kr.obnetec.expression;

/**
 * {@link BaseExpressionResolver} 처리 관리용 사용자 객체 정의<br>
 * - 표현식 루프처리용 타임아웃 특성용도 객체임<br>
 */
public interface ExpressionMonitor {
	/**
	 * 표현식 처리 cancel 여부(표현식 루프처리용 타임아웃 특성용도 객체임)
	 *
	 * @return true: 처리 취소함
	 */
	public boolean isCanceled();

	/**
	 * 표현식 처리 실행 시작 호출<br>
	 * - 표현식 속성 설정 가능(설정속성은 종료 goal 에서도 사용 가능)
	 *
	 * @param exp 해당 표현식
	 * @param variables 표현식 변수값 관리객체
	 */
	public void start(BaseExpressionResolver exp, Object variables);

	/**
	 * 표현식 처리 종료 호출
	 *
	 * @param exp 해당 표현식
	 * @param variables 표현식 변수값 관리객체
	 * @param ret 표현식 실행결과(null: 예외발생 처리)
	 * @param t 예외객체(null: 정상처리)
	 * @param elapsedTime 처리 시간(ms)
	 */
	public void end(BaseExpressionResolver exp, Object variables, Object ret, Throwable t, long elapsedTime);
}
