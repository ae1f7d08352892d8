package kr.obnetec.util;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 인코딩/디코딩 유틸리티 (java.util.Base64 사용)
 */
public class Base64Coder {

	/**
	 * 문자열을 Base64 문자열로 인코딩한다. (플랫폼 기본 인코딩의 바이트 사용)
	 * @param s 대상 문자열
	 * @return Base64 문자열
	 */
	public static String encodeString(String s) {
		return encodeString(s.getBytes());
	}

	/**
	 * 바이트 배열을 한 줄의 Base64 문자열로 인코딩한다.
	 * @param in 대상 데이터
	 * @return Base64 문자열
	 */
	public static String encodeString(byte[] in) {
		return Base64.getEncoder().encodeToString(in);
	}

	/**
	 * 바이트 배열을 76자 단위(CRLF 구분)의 여러 줄 Base64 문자열로 인코딩한다.
	 * @param in 대상 데이터
	 * @return Base64 문자열
	 */
	public static String encodeLines(byte[] in) {
		return Base64.getMimeEncoder().encodeToString(in);
	}

	/**
	 * 바이트 배열의 일부를 Base64 문자 배열로 인코딩한다.
	 * @param in 대상 데이터
	 * @param off 시작 위치
	 * @param len 길이
	 * @return Base64 문자 배열
	 */
	public static char[] encode(byte[] in, int off, int len) {
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(in, off, off + len)).toCharArray();
	}

	/**
	 * 한 줄의 Base64 문자열을 디코딩한다.
	 * @param s Base64 문자열
	 * @return 디코딩된 데이터
	 * @throws IllegalArgumentException Base64 형식이 아닌 경우
	 */
	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}

	/**
	 * 여러 줄의 Base64 문자열을 디코딩한다. 줄바꿈 등 Base64 문자가 아닌 문자는 무시한다.
	 * @param s Base64 문자열
	 * @return 디코딩된 데이터
	 */
	public static byte[] decodeLines(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
