package kr.obnetec.parse.rule;

import kr.obnetec.util.EnUtility;

public class Util {
	
	/**
	 * 문자열에서 dot('.')의 위치 반환
	 * @param str 검색할 문자열
	 * @return dot position, if not found -1
	 */
	public static int indexOfDot(String str) {
		if ( EnUtility.isBlank(str) ) return -1;
		char[] cs = str.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			// Each char goes through convertChar, so a full-width dot (0xFF0E) also counts as a
			// dot.
			if (convertChar(cs[i]) == '.') return i;
		}
		return -1;
	}


	public static char convertChar(char c) {
		if ( c == 0xFF0E) return '.';
		if ( c == 0x3015) return ']';
		if ( c == 0x3014) return '[';
		if ( c == 0xFF1A) return ':';
		if ( (0xFF10 <= c) && (c <= 0xFF19)) { //전각의 0~9 일 경우
			// Shifts full-width digits to ASCII: 0xFF10 - 0xFEE0 = 0x30 ('0'), and full-width 5
			// (0xFF15) becomes '5' (0x35).
			return (char)(c - 0xFEE0);
		}
		return c;
	}
	
	public static String convertString(String str) {
		if ( str == null) return null;
		char[] cs = str.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			cs[i] = convertChar(cs[i]);
		}
		return new String(cs);
	}
	
	

}
