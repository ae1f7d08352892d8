package kr.obnetec.util.parse;

import kr.obnetec.expression.opcode.OPCode;
import kr.obnetec.util.EnUtility;

public class ParseUtility {

	/**
	 * This class holds only static helpers and cannot be instantiated.
	 */
	private ParseUtility() {
		super();
	}

	/**
	 * 변수형태인지를 체크하는 메소드 입니다.
	 * @param value 체크할 문자열
	 * @return true or false
	 */
	public static boolean isVariable(String value) {
		// Numbers and quoted text are rejected first. After that, a name starting with whitespace
		// or a digit is rejected, so "1a" is not a variable.
		if(value == null || value.trim().length() == 0) return false;
		if(EnUtility.isNumber(value)) return false;
		if(isText(value)) return false;
		char startChar = value.charAt(0);
		if(Character.isWhitespace(startChar) || Character.isDigit(startChar)) return false;
		return true;
	}

	/**
	 * 문자열 형태인지를 체크하는 메소드 입니다.
	 * @param value 체크할 문자열
	 * @return true or false
	 */
	public static boolean isText(String value) {
		// At least two characters are needed for an opening and a closing quote, so a lone "'" is
		// not text. Mixed quotes such as 'a" are also not text.
		if(value == null || value.trim().length() < 2) return false;
		if(value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\"")) return true;
		return false;
	}

	/**
	 * expression 을 토큰으로 분리한 뒤, 첫 토큰이거나 앞 토큰과 인접한 OPCode 토큰의 위치 앞에 masking 문자를 삽입함
	 * @param varName expression
	 * @param kTable KeyWordTable 객체
	 * @param maskingCh masking 문자
	 * @return 마스킹처리된 expression
	 * @throws Exception
	 */
	public static String maskKeyword(String varName, KeyWordTable kTable, char maskingCh) throws Exception {
		if(EnUtility.isBlank(varName)) return varName;
		StringBuffer buffer = new StringBuffer(varName);
		Tokenizer tokenizer = new Tokenizer(varName, kTable);
		// Tokens are walked from last to first so that each insert only shifts text after the
		// offsets still to be visited.
		for(int i = tokenizer.countTokens() - 1; i >= 0; i--) {
			Token bt = (i > 0) ? tokenizer.getToken(i - 1) : null;
			Token t = tokenizer.getToken(i);
			if(!(t.getKeyword() instanceof OPCode)) continue;
			// The first token is masked whenever it is an OPCode. Later OPCode tokens are masked
			// only when they touch the token before them.
			if(bt != null && !bt.isNearToken(t)) continue;
			buffer.insert(t.getOffset(), maskingCh);
		}
		return buffer.toString();
	}
}
