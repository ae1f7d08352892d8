package kr.obnetec.expression;

import java.io.Serializable;

import kr.obnetec.util.parse.KeyWord;

/**
 * 표현식 파스 trree 구성 요소 정의 객체 <br>
 * - leaf: value, variable(other leaf) <br>
 * <br>
 * - 2 operand <br>
 */
public abstract class Expression implements Serializable {
	/** 연산자 구분자 */
	private KeyWord seperator;

	/**
	 * 생성자
	 */
	public Expression() {
	}

	/**
	 * 표현식 평가 정의(단독 변수 반환은 없음)
	 *
	 * @param varResolver : 표현식 변수처리 관련 변수관리 클래스객체
	 * @return object 평가 실행 결과
	 * @throws ExpressionException 평가 중 오류
	 */
	public abstract Object eval(VariableResolver varResolver) throws ExpressionException;

	/**
	 * 표현식 평가 정의(변수관리 객체 없이 평가)
	 *
	 * @return object 평가 실행 결과
	 * @throws ExpressionException 평가 중 오류
	 */
	Object eval() throws ExpressionException {
		// Passes no resolver. How a null resolver is handled is left to each subclass.
		return eval(null);
	}

	/**
	 * 표현식 구분자 제공
	 *
	 * @return {@link KeyWord} 표현식 연산자 구분자
	 */
	public KeyWord getSeperator() {
		// Null unless set. EvalExpression copies it from its operator keyword when constructed.
		return seperator;
	}

	/**
	 * 표현식 구분자 설정
	 *
	 * @param seperator
	 */
	public void setSeperator(final KeyWord seperator) {
		this.seperator = seperator;
	}

	/**
	 * 에러 offset 제공
	 *
	 * @return offset
	 */
	public abstract int getOffset();
}
