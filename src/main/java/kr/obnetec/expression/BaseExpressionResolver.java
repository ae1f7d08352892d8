package kr.obnetec.expression;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.util.parse.ParseException;

/**
 * {@link ExpressionResolver} 추상화 가능 행위 정의 클래스<br>
 * - 다중 표현식 사용을 위해 사용<br>
 * - 각 클라이언트 구현 필요
 */
public abstract class BaseExpressionResolver {
	/** 키워드 테이블 */
	protected KeyWordTable keyWordTable;

	/**
	 * Stays null until the first setProperty, so getProperty and removeProperty return null, and
	 * getPropertyNames returns null rather than an empty array. Being transient, it is dropped
	 * when the object is serialized.
	 */
	private transient Map<String, Object> properties;

	/**
	 * {@link BaseExpressionResolver} 복사
	 *
	 * @return {@link BaseExpressionResolver}
	 */
	public final BaseExpressionResolver copy() {
		// newInstance supplies an empty object of the concrete type, and copyInternal lets each
		// subclass copy its own fields into it. The keyword table is shared by reference, not
		// duplicated.
		BaseExpressionResolver resolver = copyInternal(newInstance());
		resolver.keyWordTable = keyWordTable;

		// The copy gets its own map, so properties set on it later do not reach the original. The
		// property values themselves are shared.
		if (properties != null) { // 추가 속성 복사
			resolver.properties = new LinkedHashMap<String, Object>();
			resolver.properties.putAll(properties);
		}

		return resolver;
	}

	/**
	 * {@link BaseExpressionResolver} 복사
	 *
	 * @param exp {@link BaseExpressionResolver}
	 * @return {@link BaseExpressionResolver}
	 */
	protected BaseExpressionResolver copyInternal(final BaseExpressionResolver exp) {
		return exp;
	}

	/**
	 * 새로운 {@link BaseExpressionResolver} 생성
	 *
	 * @return {@link BaseExpressionResolver}
	 */
	protected abstract BaseExpressionResolver newInstance();

	/**
	 * {@link BaseExpressionResolver} 평가 실행<br>
	 * - 변수를 사용하지 않는 일반 표현식에 사용
	 *
	 * @return 평가결과
	 * @throws ExpressionException 평가 중 오류
	 */
	public Object evaluate() throws ExpressionException {
		return evaluate(null);
	}

	/**
	 * {@link BaseExpressionResolver} 평가 실행<br>
	 * - 변수 관련 표현식의 경우 자동 변수값 등록 또는 변수 시스템의 경우 {@link VariableResolver} 사용<br>
	 * <br>
	 * [변수 관련 평가 결과는 변수 매핑객체의 값이 갱신됨]<br>
	 * <br>
	 * - 변수 관리 {@link Map} 컬렉션 객체<br>
	 * - 변수 속성을 가진 Bean 객체<br>
	 * - {@link VariableResolver}정의 클래스 <br>
	 * - 예외상황은 PrimitiveType 변수유형인 경우<br>
	 *
	 * @param obj 변수를 관리하기 위한 객체
	 * @return 평가결과
	 * @throws ExpressionException 평가 중 오류
	 */
	public abstract Object evaluate(Object obj) throws ExpressionException;

	/**
	 * {@link BaseExpressionResolver} 결과 Boolean 반환
	 *
	 * @param obj 표현식의 변수 리졸빙을 위한 binding 객체
	 * @return Boolean
	 * @throws ExpressionException 평가결과가 Boolean 유형 또는 Number의 0 또는 0이 아닌경우가 아닌경우의 데이터 유형오류, 기타 평가 상 오류
	 */
	public boolean evaluateBoolean(Object obj) throws ExpressionException {
		Object ret = evaluate(obj);
		// A null result counts as false instead of raising a type error.
		if (ret == null) return false;
		if (ret instanceof Boolean) {
			return (Boolean) ret;
		} else if (ret instanceof String) {
			// Only "true" in any letter case gives true. Any other text, including "1" or "yes",
			// gives false without an error.
			return ((String) ret).equalsIgnoreCase(Boolean.toString(true));
		} else if (ret instanceof Number) {
			// Compared as a double, so a fraction such as 0.5 or a large long such as 4294967296
			// counts as nonzero and gives true.
			return ((Number) ret).doubleValue() != 0;
		} else {
			// Any type other than Boolean, String or Number, for example a Date, is rejected.
			throw new ExpressionException(Messages.getString("ExpressionResolver.invalidDataType", ret.getClass().getName())); //$NON-NLS-1$
		}
	}

	/**
	 * {@link BaseExpressionResolver} 결과 Boolean 반환
	 *
	 * @return Boolean
	 * @throws ExpressionException 평가결과가 Boolean 유형 또는 Number의 0 또는 0이 아닌경우가 아닌경우의 데이터 유형오류, 기타 평가 상 오류
	 */
	public boolean evaluateBoolean() throws ExpressionException {
		return evaluateBoolean(null);
	}

	/** 표현식의 부가정보 반환
	 * @return 표현식의 부가정보
	 */
	public ExpressionMeta getMeta() {
		return null;
	}

	/**
	 * 설정된 키워드 테이블 반환
	 *
	 * @return 키워드 테이블
	 */
	public KeyWordTable getKeyWordTable() {
		return keyWordTable;
	}

	/**
	 * {@link BaseExpressionResolver} 사용된 모든 변수명(매개변수들을 포함) 추출<br>
	 * <br>
	 * - 파라미터 포함, 중복변수는 포함되지 않으며 좌변, 우변에서 순차적(표현식기준)으로 추출<br>
	 * - 호출경로별 알고리즘<br>
	 * <br>
	 * [value]<br>
	 * 해당 변수 id 포함<br>
	 * <br>
	 * [variable]<br>
	 * 해당 변수 id 포함<br>
	 * <br>
	 * [DRILL_OP, DOT_OP, BLANK_OP]<br>
	 * 좌측 변수만 추출사용(위 2개 조건 재적용)<br>
	 * <br>
	 * [그외 모든 op code]<br>
	 * 양측에서 구현된 추출방법 사용<br>
	 * <br>
	 * [단항]<br>
	 * ?? 사용안함<br>
	 * <br>
	 * [이항(로직관련??)]<br>
	 * 좌/우측 추출사용<br>
	 * <br>
	 * [function]<br>
	 * 해당 함수 매개변수마다 추출사용<br>
	 * <br>
	 * [group]<br>
	 * 그룹내 모든 표현식 추출사용<br>
	 * <br>
	 * [assign]<br>
	 * array를 제외한 대입변수 추출사용(대입변수를 자동등록하지 않음)<br>
	 * <br>
	 *
	 * @return 변수명 문자열 배열
	 * @throws ParseException 추출 중 오류
	 */
	public String[] getVariableNames() throws ParseException {
		final Set<String> table = new LinkedHashSet<String>();
		getVariableNames(table);
		// The LinkedHashSet drops duplicate names and keeps each name at its first position.
		return table.toArray(new String[table.size()]);
	}

	/**
	 * {@link BaseExpressionResolver} 사용된 모든 변수명(매개변수들을 포함) 추출<br>
	 * <br>
	 * - 파라미터 포함, 중복변수는 포함되지 않으며 좌변, 우변에서 순차적(표현식기준)으로 추출<br>
	 * - 호출경로별 알고리즘<br>
	 * <br>
	 * [value]<br>
	 * 해당 변수 id 포함<br>
	 * <br>
	 * [variable]<br>
	 * 해당 변수 id 포함<br>
	 * <br>
	 * [DRILL_OP, DOT_OP, BLANK_OP]<br>
	 * 좌측 변수만 추출사용(위 2개 조건 재적용)<br>
	 * <br>
	 * [그외 모든 op code]<br>
	 * 양측에서 구현된 추출방법 사용<br>
	 * <br>
	 * [단항]<br>
	 * ?? 사용안함<br>
	 * <br>
	 * [이항(로직관련??)]<br>
	 * 좌/우측 추출사용<br>
	 * <br>
	 * [function]<br>
	 * 해당 함수 매개변수마다 추출사용<br>
	 * <br>
	 * [group]<br>
	 * 그룹내 모든 표현식 추출사용<br>
	 * <br>
	 * [assign]<br>
	 * array를 제외한 대입변수 추출사용(대입변수를 자동등록하지 않음)<br>
	 * <br>
	 *
	 * @param table 변수명 문자열 목록
	 * @throws ParseException 추출 중 오류
	 */
	public abstract void getVariableNames(final Set<String> table) throws ParseException;

	/**
	 * 좌측관련 변수명 제공 여부
	 *
	 * @param varName 해당 변수명
	 * @return true: 좌측 변수명 제공 여부
	 */
	public boolean isLeftVariableName(final String varName) {
		if (varName == null)
			return false;

		final Set<String> table = getLeftVariableNameSet();
		if (table != null && table.contains(varName)) {
			return true;
		}
		return false;
	}

	/**
	 * 좌측단변수명 제공
	 *
	 * @return 좌측단변수명
	 */
	public String getLeftVariableName() {
		final String[] names = getLeftVariableNames();

		// Returns the last name in insertion order, or null when there are no left names.
		return names != null && names.length > 0 ? names[names.length - 1] : null;
	}

	/**
	 * 좌측 변수명들 목록 제공
	 *
	 * @return 좌측 변수명 문자열 목록
	 */
	public String[] getLeftVariableNames() {
		final Set<String> table = getLeftVariableNameSet();
		return table.toArray(new String[table.size()]);
	}

	/**
	 * 좌측 변수명들 목록 제공
	 *
	 * @return 좌측 변수명 문자열 목록
	 */
	public Set<String> getLeftVariableNameSet() {
		final Set<String> table = new LinkedHashSet<String>();
		getLeftVariableNames(table);
		return table;
	}

	/**
	 * 좌측 변수명들 목록 제공
	 *
	 * @param table 변수명 문자열 목록
	 */
	public abstract void getLeftVariableNames(Set<String> table);

	/**
	 * 우측변수명 제공 여부
	 * @param varName 해당 변수명
	 * @return true: 우측 변수명 제공 여부
	 */
	public boolean isRightVariableName(final String varName) {
		final Set<String> table = new LinkedHashSet<String>();
		getRightVariableNames(table);
		return table.contains(varName);
	}

	/**
	 * 우측 변수명들 목록 제공
	 *
	 * @return 우측 변수명 문자열 목록
	 */
	public String[] getRightVariableNames() {
		final Set<String> table = getRightVariableNameSet();
		return table.toArray(new String[table.size()]);
	}

	/**
	 * 우측 변수명들 목록 제공
	 *
	 * @return 우측 변수명 문자열 목록
	 */
	public Set<String> getRightVariableNameSet() {
		final Set<String> table = new LinkedHashSet<String>();
		getRightVariableNames(table);
		return table;
	}

	/**
	 * 우측 변수명들 목록 제공
	 *
	 * @param table 변수명 문자열 목록
	 */
	public abstract void getRightVariableNames(final Set<String> table);

	/**
	 * 키워드 테이블 설정
	 *
	 * @param keyTable 키워드 테이블
	 */
	public void setKeyWordTable(final KeyWordTable keyTable) {
		this.keyWordTable = keyTable;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return toString(null);
	}

	/**
	 * 설정된 표현식 출력용 문자열 반환
	 *
	 * @param depth 표현식 깊이
	 * @return 표현식 출력용 문자열
	 */
	public abstract String toString(String depth);

	/**
	 * 설정된 표현식 반환
	 *
	 * @return 설정된 표현식
	 */
	public abstract String getExpression();

	/**
	 * 설정객체 특성값 설정. 표현식 정보객체와 도메인 특성별 부가 설정이 필요한 경우 설정
	 *
	 * @param name 특성이름
	 * @param value 특성값
	 */
	public void setProperty(final String name, final Object value) {
		if (properties == null) {
			// The map is a HashMap, so getPropertyNames has no fixed order. A copy snapshots the
			// current iteration order into a LinkedHashMap.
			properties = new HashMap<String, Object>();
		}
		properties.put(name, value);
	}

	/**
	 * 설정 특성 객체 헤제
	 */
	public void clearProperty() {
		// Drops the whole map. Lookups then return null again, and getPropertyNames returns null.
		this.properties = null;
	}

	/**
	 * 설정된 특성값 반환
	 *
	 * @param name 특성이름
	 * @return 해당 특성이름으로 설정된 값
	 */
	public Object getProperty(final String name) {
		if (properties != null) {
			return properties.get(name);
		}
		return null;
	}

	/**
	 * 설정된 특성 삭제
	 *
	 * @param name 특성이름
	 * @return 해당 속성정보(null: 설정값 없음)
	 */
	public Object removeProperty(final String name) {
		if (properties != null) {
			return properties.remove(name);
		}
		return null;
	}

	/**
	 * 설정된 특성이름들
	 *
	 * @return 설정된 특성이름 문자열 배열(null: 설정된 특성이 없음)
	 */
	public String[] getPropertyNames() {
		if (properties != null) {
			return properties.keySet().toArray(new String[properties.size()]);
		}
		return null;
	}

	/**
	 * 쓰레드 정보용 내부클래스
	 *
	 * <pre>
	 * 모든 속성은 ThreadLocal 저장되며 상속관계 적용안됨
	 * </pre>
	 *
	 */
	private static class ThreadLocalData {
		private ExpressionMonitor monitor;
	}

	/**
	 * initialValue gives every thread its own holder, so get never returns null. It is a plain
	 * ThreadLocal, so child threads start with no monitor.
	 */
	private static ThreadLocal threadLocal = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return new ThreadLocalData();
		}
	};

	/**
	 * 현재 쓰레드용 현재 표현식 감시/제어용 사용자 객체 반환
	 * <br>
	 * <br>
	 * <b>*** 표현식의 루프처리용 타임아웃 특성용도만 사용 ***</b>
	 *
	 * @return {@link ExpressionMonitor}
	 */
	public static ExpressionMonitor getContextMonitor() {
		ThreadLocalData threadLocalData = (ThreadLocalData) threadLocal.get();
		return threadLocalData.monitor;
	}

	/**
	 * 현재 쓰레드에 현재 표현식 감시/제어용 사용자 객체 설정
	 * <br>
	 * <br>
	 * <b>*** 표현식의 루프처리용 타임아웃 특성용도만 사용 ***</b>
	 *
	 * @param monitor {@link ExpressionMonitor}
	 */
	public static void setContextMonitor(final ExpressionMonitor monitor) {
		ThreadLocalData threadLocalData = (ThreadLocalData) threadLocal.get();
		// The monitor stays attached to this thread until it is set again, for example to null.
		threadLocalData.monitor = monitor;
	}
}
