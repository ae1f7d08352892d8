package kr.obnetec.rule;

import java.util.Map;

import kr.obnetec.common.ValueMap;

/**
 * Rule 실행 결과 중에 item의 실행 결과 값을 저장할 class
 *
 */
@SuppressWarnings("serial")
public class RuleResultElement extends ValueMap {

	/**
	 * 변수 테이블
	 */
	private Map<String, Object> variableTable;

	RuleResultElement(Map<String, Object> variableTable) {
		this.variableTable = variableTable;
	}

	/**
	 * 변수 테이블 값을 꺼내는 메소드
	 *
	 * @return 변수 테이블
	 */
	public Map<String, Object> getVariableTable() {
		// This is the same map instance that was passed to the constructor.
		return variableTable;
	}

	/**
	 * 이름으로 값을 추출하는 메소드. 실행 결과 값이 없을 경우 입력된 변수값 중 같은 이름을 가지고 있는 값을 리턴한다.
	 *
	 * @param name 조회할 필드명
	 * @return 결과 값
	 */
	public Object getValue(String name) {
		// A stored result value takes precedence. The variable table is used only when the result
		// value is null or absent.
		Object object = this.get(name);

		if(object == null && this.variableTable != null) {
			object = this.variableTable.get(name);
		}

		return object;
	}
}
