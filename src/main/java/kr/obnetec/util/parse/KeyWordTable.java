package kr.obnetec.util.parse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kr.obnetec.expression.opcode.ext.SignatureBase;
import kr.obnetec.util.EnUtility;

/**
 * 특정 Token과 매핑 되는 Key 단어(or 문자) 들을 관리하는 추상 클래스이다.
 * 이 클래스를 상속하여 getKeyWordTable() 에서 Key 단어들을 반환하도록 구현하면 된다.<br>
 * Tokenizer 클래스를 생성할때 KeyWordTable 구현 클래스를 지시 하면 된다.<br>
 * <br>
 * 파라미터 문자열에 대해서 해당 Keyword 객체를 반환하는 기능을 주로 제공하며<br>
 * 정확히 파라미터 문자열과 일치하는 Keyword 를 넘기거나, 파라미터 문자열의 뒷단에 Keyword 문자열이 붙어 있는 경우<br>
 * 뒷단과 일치하는 Keyword 객체를 반환하는 기능도 포함<br>
 * <br>
 * ex)<br>
 * "round" 라는 KeyWord 가 존재 한다고 가정<br>
 * <br>
 * <blockquote><pre>
 * getKeyWord("round") -> round KeyWord (정확히 일치)<br>
 * getKeyWord("5round") -> round KeyWord (뒷단 일치)<br>
 * </pre></blockquote>
 * <br>
 * @see kr.obnetec.util.parse.Tokenizer
 */
public abstract class KeyWordTable implements Serializable {

	/**
	 * 문자열을 감싸는 인용 부호 '
	 */
	public static final char QUOT_MARK = '\'';

	/**
	 * 문자열을 감싸는 인용 부호 "
	 */
	public static final char D_QUOT_MARK = '"';

	/**
	 * Operator 의 최소 우선순위
	 */
	public static final int MIN_PRIO = 0;

	/**
	 * 논리 연산자의 우선순위
	 */
	public static final int LOGIC_PRIO = 20;

	/**
	 * 비교 연산자의 우선순위
	 */
	public static final int COMPARE_PRIO = 30;

	/**
	 * 기본 연산자의 우선순위
	 */
	public static final int CALC_PRIO = 40;

	/**
	 * 부정 연산자의 우선순위
	 */
	public static final int NOT_PRIO = 50;

	/**
	 * Method 연산자의 우선순위
	 */
	public static final int METHOD_PRIO = 50;

	/**
	 * 일반 단어를 나타내는 Keyword 객체
	 */
	public static final KeyWord NORMAL_WORD = new KeyWord(null);

	/**
	 * Array 의 Index 를 지정하기 위한 Prefix 를 반환 합니다.
	 * 기본은 '[' 문자 입니다.
	 * @return [
	 */
	public String getArrayIndexPrefix() {
		return "[";
	}

	/**
	 * Array 의 Index 를 지정하기 위한 Suffix 를 반환 합니다.
	 * 기본은 ']' 문자 입니다.
	 * @return ]
	 */
	public String getArrayIndexSuffix() {
		return "]";
	}

	/**
	 * No Drilldown 기호의 시작부분을 반환 합니다.
	 * 기본은 '{' 문자 입니다.
	 * @return {
	 */
	public String getNoDrilldownStart() {
		return "{";
	}

	/**
	 * No Drilldown 기호의 마지막부분을 반환 합니다.
	 * 기본은 '}' 문자 입니다.
	 * @return }
	 */
	public String getNoDrilldownEnd() {
		return "}";
	}

	/**
	 * 지정된 문자에 해당하는 KeyWord 객체를 반환
	 *
	 * @param ch KeyWord 객체를 얻을 문자
	 * @return KeyWord 객체 (존재하지 않을경우 null 반환)
	 */
	public KeyWord getKeyWord(char ch) {
		return getKeyWord(ch + "");
	}

	/**
	 * 1. -> Equals(isCaseSensitivity 가 true 면 대소문자 구분, false 면 구분 없음)
	 * 2. -> 뒷단 Match
	 * 3. Seperator 유무 처리
	 */
	public KeyWord getKeyWord(String text) {
		// Blank input returns null before the table is fetched.
		if(EnUtility.isBlank(text)) return null;
		// The table is fetched again on every call. This method assumes that neither the array nor
		// its entries are null.
		KeyWord[] keywords = getKeyWordTable();
		// 동일한 Keyword 즉 SYMBOL 검색 수행(SEPERATOR 와 동일 한 조건 예를 들어 'round' 와 같은 keyword)
		for(int i = 0; i < keywords.length; i++) {
			String code = keywords[i].code;
			if(code == null) continue;
			// The first pass looks only at whole-text matches. Any exact match wins over every
			// suffix match in the second pass, and among exact matches the first entry in table
			// order wins.
			if(isCaseSensitivity() ? code.equals(text) : code.equalsIgnoreCase(text)) return keywords[i]; // 일치하는 연산기호 조회
		}

		int textLength = text.length();

		// The second pass matches the tail of the text. For "5round" (length 6) and code "round"
		// (length 5), temp is text.substring(1), which is "round". The first entry in table order
		// whose code or separator fits the tail wins, so the order of overlapping codes in the
		// table decides the result.
		for(int i = 0; i < keywords.length; i++) {
			String code = keywords[i].code;
			if(code == null) continue;

			String temp = text;
			int codeLength = code.length();
			// A code longer than the text cannot equal it, but its separator is still checked.
			if(codeLength < textLength) temp = text.substring(textLength - codeLength);

			if(isCaseSensitivity() ? code.equals(temp) : code.equalsIgnoreCase(temp)) return keywords[i]; // SYMBOL 과 [앞단 문자열로 구분지을 수 있는] 연산기호 혹은 키워드 조회(SEPERATOR 유무를 판단하게됨)

			// A separator is reached only through the entry that owns it, and it is checked after
			// that entry's own code. The separator does not need its own slot in the table.
			if(keywords[i].seperator == null) continue;
			code = keywords[i].seperator.code;
			if(code == null) continue;
			temp = text;
			codeLength = code.length();
			if(codeLength > textLength) continue;
			if(codeLength < textLength) temp = text.substring(textLength - codeLength);
			if(isCaseSensitivity() ? code.equals(temp) : code.equalsIgnoreCase(temp)) return keywords[i].seperator; // SYMBOL 과 [앞단 문자열로 구분지을 수 있는] 연산기호 혹은 키워드 조회(SEPERATOR 유무를 판단하게됨)
		}

		return null;
	}

	/**
	 * Only whole-text matches count here, but separators are matched as well. This is a single
	 * pass, so an earlier entry's separator beats a later entry's own code.
	 */
	public KeyWord getKeyWordEquals(String text) {
		if(EnUtility.isBlank(text)) return null;
		KeyWord[] keywords = getKeyWordTable();
		// 동일한 Keyword 즉 SYMBOL 검색 수행(SEPERATOR 와 동일 한 조건 예를 들어 'round' 와 같은 keyword)
		for(int i = 0; i < keywords.length; i++) {
			String code = keywords[i].code;
			if(code == null) continue;
			if(isCaseSensitivity() ? code.equals(text) : code.equalsIgnoreCase(text)) return keywords[i]; // 일치하는 연산기호 조회

			if(keywords[i].seperator == null) continue;
			code = keywords[i].seperator.code;
			if(code == null) continue;
			if(isCaseSensitivity() ? code.equals(text) : code.equalsIgnoreCase(text)) return keywords[i].seperator; // 일치하는 구분자 조회
		}

		return null;
	}

	/**
	 * Keyword 정보가 담긴 KeyWord 객체 배열을 반환
	 */
	public abstract KeyWord[] getKeyWordTable();

	/**
	 * 키워드 대소문자 구분여부를 반환
	 * 구분한다면 true
	 * 그렇지 않으면 false
	 */
	public boolean isCaseSensitivity() {
		return false;
	}

	/**
	 * white space character 인지 확인하는 메소드
	 * @param ch 체크할 문자
	 * @return white space character 이면 true
	 */
	public boolean isSpaceCharactor(char ch) {
		return Character.isWhitespace(ch);
	}

	/**
	 * 문자열을 감싸는 인용 부호(' 혹은 ")임을 체크하는 메소드
	 */
	public boolean isQuotMark(char ch) {
		if(ch != QUOT_MARK && ch != D_QUOT_MARK) return false;
		return true;
	}

	/**
	 * 최초 입력받은 expression 에 대한 전처리 작업을 수행하는 메소드
	 * 기본 구현은 입력값을 그대로 반환
	 */
	public String preParsing(String expression) throws ParseException {
		return expression;
	}

	/**
	 * 입력문자가 number 형식인지 체크하는 메소드
	 */
	public boolean isNumber(String text) {
		return EnUtility.isNumber(text);
	}

	/**
	 * 입력문자를 숫자로 변환하는 메소드
	 * @param text 변환할 문자열
	 * @return BigDecimal 값 (null 입력시 null)
	 */
	public Number toNumber(String text) {
		if(text == null) return null;
		// BigDecimal keeps the exact decimal digits. Malformed text throws NumberFormatException
		// rather than returning null.
		return new BigDecimal(text);
	}

	/**
	 * KeyWordTable 정보 반환 (기본은 클래스 이름)
	 */
	public String getInfo() {
		return getClass().getName();
	}

	/**
	 * Keyword 중 SignatureBase 에 해당하는 것들만 반환
	 */
	public SignatureBase[] getMethods() {
		ArrayList<SignatureBase> list = new ArrayList<>();
		KeyWord[] keyWords = getKeyWordTable();
		if(keyWords != null) {
			for(KeyWord keyWord : keyWords) {
				// Table order is kept. A null table yields an empty array, never null.
				if(keyWord instanceof SignatureBase) list.add((SignatureBase) keyWord);
			}
		}
		return list.toArray(new SignatureBase[0]);
	}

	/**
	 * code 가 정확히 일치(대소문자 구분)하는 Keyword 를 반환
	 * @param str 찾을 문자열
	 * @return Keyword 객체 (존재하지 않을경우 null 반환)
	 */
	public KeyWord findKeyword(String str) {
		if(EnUtility.isBlank(str)) return null;
		KeyWord[] keyWords = getKeyWordTable();
		if(keyWords == null) return null;
		for(KeyWord keyWord : keyWords) {
			// The match is always case-sensitive and whole-text, and it ignores isCaseSensitivity
			// and separators. Entries with a null code, such as NORMAL_WORD, never match.
			if(str.equals(keyWord.code)) return keyWord;
		}
		return null;
	}

	/**
	 * 토큰 생성 후 토큰 목록을 조정하기 위한 확장 메소드
	 * 기본 구현은 아무 작업도 하지 않음
	 * @param tokens 만들어진 토큰들
	 * @param expression 원본 소스 expression
	 * @exception ParseException
	 */
	public void preTune(List<Token> tokens, String expression) throws ParseException {
	}

	/**
	 * 토큰 목록에 대한 후처리 조정을 위한 확장 메소드
	 * 기본 구현은 아무 작업도 하지 않음
	 * @param tokens 만들어진 토큰들
	 * @param expression 원본 소스 expression
	 * @exception ParseException
	 */
	public void postTune(List<Token> tokens, String expression) throws ParseException {
	}

	/**
	 * 큰따옴표(") 문자열 처리 여부 flag 값
	 * @return (default) true
	 */
	public boolean isDoubleQuotMarkProcess() {
		return true;
	}

	public KeyWord getDefaultOperator() {
		return null;
	}

	public String getNormalizedText(String expression) {
		return null;
	}

	public boolean isPredefinedVariableName(String name) {
		return false;
	}
}
