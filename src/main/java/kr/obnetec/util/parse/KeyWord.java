package kr.obnetec.util.parse;

import java.io.Serializable;

/**
 * 특정 Token과 매핑 되는 Key 단어(or 문자)를 포함하는 클래스이다.<br>
 * <br>
 * ex)
 * <blockquote><pre>
 * new KeyWord("+") 와 같이 <btn>+</btn> 문자를 표현
 * new KeyWord("sum") 와 같이 <btn>sum</btn> 이라는 단어를 표현
 * new KeyWord("avg") 와 같이 <btn>avg</btn> 이라는 단어를 표현
 * new KeyWord("(", KeyWord.KEYWORD_TYPE_PRTH_L) 와 같이 <btn>(</btn> 문자를 표현하며 Parenthesis(괄호열기)라는 것을 표현
 * new KeyWord(")", KeyWord.KEYWORD_TYPE_PRTH_R) 와 같이 <btn>)</btn> 문자를 표현하며 Parenthesis(괄호닫기) 라는 것을 표현
 * </pre>
 * </blockquote>
 */
public class KeyWord implements Serializable {

	/**
	 * 일반 문자 or Keyword 타입
	 * 일반적인 문자 (중요성이 적음)
	 */
	public static final int KEYWORD_TYPE_NONE = 0;

	/**
	 * Keyword 의 Type 을 표현하는 구분 지시자
	 * Keyword 가 앞단의 Token 과 분리 되어야 함을 의미
	 * 예를 들어 "round" 라는 Keyword는 앞단의 Token과 항상 분리 되어야 하는 성질을 가짐
	 * (1 round 3).operator() 와 같은 표현식이 나왔을때 1 과 round 는 분리 되어야 하나 그렇게 만들기 위해서는 round 가 앞단의 token(1) 과 분리되어야 하는 성질을 갖는다
	 * 일반적으로 앞단의 token(word) 이 계산되는 숫자, 변수일때 구분 필요
	 */
	public static final int KEYWORD_TYPE_SEPARATOR = 1;

	/**
	 * 일반 문자 or Keyword 타입
	 * KEYWORD_TYPE_PRTH_R 과 쌍이 맞춰지는 타입으로 처리됨(괄호열기)
	 */
	public static final int KEYWORD_TYPE_PRTH_L = 2;

	/**
	 * Operator (연산자, 함수) 의 Type 을 표현하는 구분 지시자
	 * KEYWORD_TYPE_PRTH_L, KEYWORD_TYPE_PRTH_R, KEYWORD_TYPE_SEPARATOR 에 해당 하지 않는 그외 모든 연산자 지시
	 */
	public static final int KEYWORD_TYPE_OPCODE = 3;

	/**
	 * 일반 문자 or Keyword 타입
	 * 하나의 파라미터를 갖는 OPCODE (예를 들어 불리언 반전 기호 "!" 문자의 경우 피연산자가 한개임을 의미)
	 */
	public static final int KEYWORD_TYPE_OPCODE_ONEOP = 4;

	/**
	 * 문자 or Keyword 타입
	 * JAVA Method 호출일때 Method 에 링킹될 OPCODE
	 */
	public static final int KEYWORD_TYPE_METHOD = 5;

	/**
	 * 일반 문자 or Keyword 타입
	 * KEYWORD_TYPE_PRTH_L 과 쌍이 맞춰지는 타입으로 처리됨(괄호닫기)
	 */
	public static final int KEYWORD_TYPE_PRTH_R = 6;


	/**
	 * Keyword 문자
	 */
	protected String code;

	/**
	 * Keyword 타입
	 * <br>
	 * ex ] <b>KEYWORD_TYPE_NONE</b>, <b>KEYWORD_TYPE_SEPARATOR</b>, ..
	 */
	protected int type;

	/**
	 * Keyword와 다른 <b>Keyword</b> 혹은 <b>일반단어</b> 간의 공존시 처리 우선순위를 지시하는 변수
	 */
	protected int priority = 0;

	/**
	 * 이 Keyword 와 짝을 이루어 구분자로 사용되는 Keyword
	 */
	protected KeyWord seperator;

	/**
	 * 파라미터 Count
	 * Keyword 가 Operator 인 경우에만 파라미터 개수를 지시함
	 */
	protected int paramCount = 1;

	/**
	 * KeyWord 생성시 Keyword 문자 지정
	 * @param key Keyword 문자
	 */
	public KeyWord(String key) {
		// Defaults applied along the constructor chain are type KEYWORD_TYPE_NONE, priority 0, no
		// separator and a parameter count of 1.
		this(key, KEYWORD_TYPE_NONE);
	}

	/**
	 * KeyWord 생성시 Keyword 문자와 타입 지정
	 * @param key Keyword 문자
	 * @param tp Keyword 타입
	 */
	public KeyWord(String key, int tp) {
		this(key, tp, 0);
	}

	/**
	 * Keyword 생성시 Keyword 문자와 타입, Priority 지정
	 * @param key Keyword 문자
	 * @param tp Keyword 타입
	 * @param pri 우선순위
	 */
	public KeyWord(String key, int tp, int pri) {
		this(key, tp, pri, null);
	}

	/**
	 * Keyword 생성시 Keyword 문자와 타입, Priority, 구분자 Keyword 지정
	 * @param key Keyword 문자
	 * @param tp Keyword 타입
	 * @param pri 우선순위
	 * @param seper 구분자 Keyword
	 */
	public KeyWord(String key, int tp, int pri, KeyWord seper) {
		this(key, tp, pri, seper, 1);
	}

	/**
	 * Keyword 생성시 Keyword 문자와 타입, Priority, 구분자 Keyword, 파라미터 개수 지정
	 * @param key Keyword 문자
	 * @param tp Keyword 타입
	 * @param pri 우선순위
	 * @param seper 구분자 Keyword
	 * @param paramc 파라미터 개수
	 */
	public KeyWord(String key, int tp, int pri, KeyWord seper, int paramc) {
		// Nothing here is checked. The type does not have to be one of the KEYWORD_TYPE constants,
		// and the key may be null. KeyWordTable.NORMAL_WORD is built with a null key.
		code = key;
		type = tp;
		priority = pri;
		seperator = seper;
		paramCount = paramc;
	}

	/**
	 * Keyword 의 문자 길이를 반환
	 */
	public int length() {
		// A null code counts as zero length, so the NORMAL_WORD marker has no width.
		if(code == null) return 0;
		return code.length();
	}

	/**
	 * 이 객체의 문자열을 반환
	 */
	public String toString() {
		// A null code prints as "WORD", so the NORMAL_WORD marker still shows up readably in token
		// dumps.
		return code == null ? "WORD" : code;
	}

	/**
	 * Keyword 문자열 반환(code 필드의 값)
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Keyword 의 Token 매핑 타입 반환
	 * <br><br>
	 * @see #KEYWORD_TYPE_NONE
	 * @see #KEYWORD_TYPE_SEPARATOR
	 * @see #KEYWORD_TYPE_PRTH_L
	 * @see #KEYWORD_TYPE_OPCODE
	 * @see #KEYWORD_TYPE_OPCODE_ONEOP
	 * @see #KEYWORD_TYPE_METHOD
	 * @see #KEYWORD_TYPE_PRTH_R
	 */
	public int getType() {
		return type;
	}

	/**
	 * Keyword 의 Token 매핑 우선순위 반환
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Keyword 구분자 반환
	 */
	public KeyWord getSeperator() {
		return seperator;
	}

	/**
	 * 파라미터 개수 반환
	 * Keyword 가 Operator 인경우에만 유효함
	 */
	public int getParamCount() {
		return paramCount;
	}

	/**
	 * Keyword 의 Token 매핑 타입 설정
	 * @param type 설정 타입
	 * <br><br>
	 * @see #KEYWORD_TYPE_NONE
	 * @see #KEYWORD_TYPE_SEPARATOR
	 * @see #KEYWORD_TYPE_PRTH_L
	 * @see #KEYWORD_TYPE_OPCODE
	 * @see #KEYWORD_TYPE_OPCODE_ONEOP
	 * @see #KEYWORD_TYPE_METHOD
	 * @see #KEYWORD_TYPE_PRTH_R
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 정규화된 문자열을 반환 합니다.
	 * @return 정규화된 문자열
	 */
	public String getNormalizedText() {
		// The base keyword adds nothing. Token.getNormalizedText appends this value only when it
		// is not blank.
		return null;
	}

}
