package kr.obnetec.util;

/**
 * 객체 식별자 생성
 */
public class Identifier {

	/**
	 * 객체의 식별자를 반환한다.
	 * @param object 대상 객체
	 * @return EnUtility.getObjectID와 같은 값 (null이면 빈 문자열)
	 */
	public static String makeID(Object object) {
		return EnUtility.getObjectID(object);
	}
}
