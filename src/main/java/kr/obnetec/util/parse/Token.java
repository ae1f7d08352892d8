package kr.obnetec.util.parse;

import java.util.HashMap;
import java.util.Map;

import kr.obnetec.util.EnUtility;

/**
 * 수식으로부터 분리된 Token 단위를 나타내는 클래스이다
 */
public class Token {

	/**
	 * Token 실제 값
	 */
	private String value;

	/**
	 * 원본 수식에서 Token 의 offset 위치
	 */
	private int offset;

	/**
	 * Token 의 의미 요소
	 * Keyword 객체가 담기게 된다
	 */
	private KeyWord keyword;

	/**
	 * 임시 부가 데이터를 저장하는 맵 (접근 메소드는 synchronized 처리)
	 */
	private Map<String, Object> etc;

	/**
	 * 값에서 제거된 문자 길이 (length() 계산에 포함됨)
	 */
	private int removedLength;

	/**
	 * Token Constructor<br>
	 * 토큰 생성자
	 * @param val Token 실제 값
	 * @param pos 원본 수식에서 Token 의 offset 위치
	 * @param op Token 의 의미 요소
	 */
	public Token(String val, int pos, KeyWord op) {
		value = val;
		offset = pos;
		keyword = op;
	}

	/**
	 * Token Constructor<br>
	 * 토큰 생성자
	 * @param pos 원본 수식에서 Token 의 offset 위치
	 * @param op Token 의 의미 요소
	 */
	/*package*/Token(int pos, KeyWord op) {
		// The value is taken from the keyword's code, so op must not be null.
		this(op.getCode(), pos, op);
	}

	/**
	 * 파라메터로 넘어온 Token에 대해 해당 Token 의 값을 이어 붙인다
	 * 두 Token 사이의 간격만큼 공백을 채운다
	 * @param t 붙여질 Token 
	 */
	public void add(Token t) {
		if(t == null) return;
		String tv = t.getValue();
		if(tv == null) return;
		// The gap runs from the end of this token's source span to t's offset. For "ab" at 0 and t
		// "cd" at 4, the gap is 2, which gives "ab  cd". A gap of zero or less appends directly.
		int gap = t.getOffset() - (offset + length()) ;
		if(gap > 0) {
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < gap; i++){
				buffer.append(" ");
			}
			value += buffer.toString();
		}  
		value += tv;
	}

	/**
	 * 디버깅 용 Token 정보를 표현
	 * @return Token 정보
	 */
	public String toTokenString() {
		String wordType = "";
		if(isWord()) {
			if(isVariableWord()) wordType = "Var";
			else if(isNumberWord()) wordType = "Num";
			else if(isTextWord()) wordType = "Text";
			else wordType = "Text";
		}
		return ("[" + value + "], [" + keyword + ((wordType.length() > 0) ? "-" + wordType : "") + "] [" + offset + "]");
	}

	/**
	 * 디버깅용 String 을 반환
	 */
	public String toString() {
		return (isKeyWord() ? "K" : (isVariableWord() ? "V" : "W")) + "[" + value + "](" + offset + ")";
	}

	/**
	 * Keyword 가 Operator 나 Method 토큰인지 여부를 판단하는 메소드
	 * @return Operator or Method 토큰인경우 true
	 */
	public boolean isKeyWord() {
		// Both a null keyword and NORMAL_WORD count as non-keywords. isWord is true only for
		// NORMAL_WORD, so a token with a null keyword is neither.
		if(keyword == null || keyword == KeyWordTable.NORMAL_WORD) return false;
		return true;
	}

	/**
	 * 값이 일반적인 문자 Token 여부를 판단해주는 메소드(Operator 나 Method 토큰이 아닌)
	 * @return 일반 단어 Token 이면 true
	 */
	public boolean isWord() {
		if(keyword == KeyWordTable.NORMAL_WORD) return true;
		return false;
	}

	/**
	 * 값이 [$]variable_name 형태인지 체크해서 반환 하는 [변수] 형태인지 여부 판단 메소드
	 * @return [변수] 형태인경우 true
	 */
	public boolean isVariableWord() {
		return ParseUtility.isVariable(value);
	}

	/**
	 * 값이 ' 혹은 " 로 둘러싸인 문자열 형태인지 체크해서 반환 하는 메소드
	 * @return 문자열 형태인경우 true
	 */
	public boolean isTextWord() {
		return ParseUtility.isText(value);
	}

	/**
	 * 값이 숫자 형태인지 체크해서 반환 하는 메소드
	 * @return 값이 숫자인경우 true
	 */
	public boolean isNumberWord() {
		return EnUtility.isNumber(value);
	}

	/**
	 * Token 값의 길이를 반환해준다
	 * @return 길이
	 */
	public int length() {
		if(value == null) return 0;
		// This is the token's span in the source: the current value plus the characters removed
		// from it. It can differ from value.length().
		return value.length() + removedLength;
	}

	/**
	 * 입력 Token이 이 Token 바로 뒤에 붙어있는지 여부를 판단하는 메소드
	 * @param token 판단 대상 Token
	 * @return 붙어있는 Token 이면 true
	 */
	boolean nearToken(Token token) {
		// The token must start exactly where this one ends. For "ajax" at 0 (length 4), a "=" at 4
		// is near, but a "=" at 5 is not.
		if(token.getOffset() - getOffset() == length()) return true;
		return false;
	}

	/**
	 * 입력 Token과 인접한 토큰인지 여부를 판단하는 메소드
	 * ajax=10 과 같은 구간이 존재할때 ajax 부분의 토큰과 '=' 부분의 토큰은 인접해 있는 것이다
	 * @param token 판단 대상 Token
	 * @return 인접한 Token 이면 true
	 */
	public boolean isNearToken(Token token) {
		// Adjacency is checked in both directions, so the order of the arguments does not matter.
		if(nearToken(token) || token.nearToken(this)) return true;
		return false;
	}

	/**
	 * 원본 수식에서 Token 의 offset 위치 반환
	 * @return offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Token 실제 값 반환
	 * @return 토큰 실제 값
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Token 값에 Keyword 의 정규화된 문자열을 붙여 반환
	 * @return 정규화된 문자열 (offset 이 음수이면 빈 문자열)
	 */
	public String getNormalizedText() {
		// A negative offset yields an empty string.
		if(getOffset() < 0) return "";
		String keywordText = null;
		if(keyword != null) keywordText = keyword.getNormalizedText();
		return value + ((!EnUtility.isBlank(keywordText)) ? keywordText : "");
	}

	/**
	 * 원본 수식에서 Token 의 offset 위치 설정
	 * @param pos offset
	 */
	public void setOffset(int pos) {
		offset = pos;
	}

	/**
	 * Token 실제 값 설정
	 * @param val 토큰 실제 값
	 */
	public void setValue(String val) {
		value = val;
	}

	/**
	 * Token 의 의미값 반환
	 * @return Keyword 객체
	 */
	public KeyWord getKeyword() {
		return keyword;
	}

	/**
	 * Token 의 의미값 설정
	 * @param word Keyword 객체
	 */
	public void setKeyword(KeyWord word) {
		keyword = word;
	}

	/**
	 * etc 데이터를 추가
	 * @param name 데이터 이름
	 * @param value 데이터 값
	 */
	public synchronized void putEtcData(final String name, final Object value) {
		// The map is created lazily. All access goes through methods synchronized on this token.
		if(etc == null) etc = new HashMap<>();
		etc.put(name, value);
	}

	/**
	 * etc 데이터를 제거
	 * @param name 데이터 이름
	 * @return 삭제전 값
	 */
	public synchronized Object removeEtcData(final String name) {
		if(etc != null) return etc.remove(name);
		return null;
	}

	/**
	 * etc 데이터 존재 여부 반환
	 * @param name 데이터 이름
	 * @return etc 데이터 존재 여부
	 */
	public synchronized boolean existEtcData(final String name) {
		if(etc != null) return etc.containsKey(name);
		return false;
	}

	/**
	 * etc 데이터를 반환
	 * @param name 데이터 이름
	 * @return etc 데이터 값
	 */
	public synchronized Object getEtcData(final String name) {
		if(etc != null) return etc.get(name);
		return null;
	}

	public int getRemovedLength() {
		return removedLength;
	}

	public void setRemovedLength(int removedLength) {
		this.removedLength = removedLength;
	}
	
	public void incRemovedLength(int removedLength) {
		this.removedLength += removedLength;
	}
	/**
	 * 값을 추가한다
	 * @param token 추가할 Token
	 */
	public void addValue(final Token token) {
		if(token == null) return;
		value += token.getValue();
		// No spacing is inserted, unlike add(). The other token's removed count is carried over so
		// that length() still covers both source spans.
		removedLength += token.removedLength;
	}

	/**
	 * value 값을 새롭게 할당하고 그에 따른 연관정보들을 갱신한다
	 * @param value 값
	 */
	public void updateValue(final String value) {
		final int len1 = this.value == null ? 0 : this.value.length();
		final int len2 = value == null ? 0 : value.length();
		this.value = value;
		// This keeps length() at the original source span. Changing "'abc'" (5) to "abc" (3) adds
		// 2 to removedLength, so length() stays 5. A longer new value lowers removedLength.
		incRemovedLength(len1 - len2);
	}
}
