package kr.obnetec.packet.format;

/**
 * LengthSupport
 *
 */
public interface LengthSupport {

	/**
	 * 길이를 리턴한다.
	 * 
	 * @param contextMap contextMap
	 * @param fullMap fullMap
	 * @return 길이
	 */
	public int getLength(Object contextMap, Object fullMap);

	
	/**
	 * 문자열로 LengthText를 리턴한다. 즉, 화면에서 Length 필드 내용을 가져온다.
	 * 
	 * @return length 문자열
	 */
	public String getLengthText();

	/**
	 * length 값을 파싱한다.
	 * 
	 * @param length length 문자열
	 */
	public void setLengthText(String length);

}
