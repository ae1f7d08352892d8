package kr.obnetec.expression;

import java.util.Set;

/**
 * {@link ExpressionResolver} 작업에 필요한 부가 정보객체 참조 인터페이스<br>
 * - {@link ExpressionResolver}을 대리하는 부가 정보클래스 정의
 */
public interface ExpressionMeta {
	/**
	 * 조건식 대리 {@link ExpressionResolver} 제공
	 * @return 조건식 대리 {@link ExpressionResolver}
	 */
	public ExpressionResolver getConditionExpression();

	/**
	 * 표현식 설정 변수명 동기화(메타 클래스의 대리 expression 에서도 변수명 변경 대응)
	 *
	 * @param newNames
	 */
	public void resetVariableNames(Set<String> newNames);

	/**
	 * value 표현식 제공(parse 전 string value 처리용)
	 *
	 * @param value
	 * @param columnIndex
	 * @return {@link ValueExpression}
	 */
	public ValueExpression makeValueExpression(Object value, int columnIndex);
}
