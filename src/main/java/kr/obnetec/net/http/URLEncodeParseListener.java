package kr.obnetec.net.http;

/**
 * URL Encode 파싱 이벤트 리스너
 */
public interface URLEncodeParseListener {
	/**
	 * 그룹의 레벨이 변경될 때 발생해야 하는 송신자
	 * 
	 * @param path
	 *            시작 위치의 레퍼런싱 경로
	 */
	public void startGroup(String path);

	/**
	 * 한 필드의 파라미터가 파싱되면 발생되는 송신자
	 * 
	 * @param path
	 *            현재 레퍼런싱 경로
	 * @param fieldName
	 *            해당 필드 이름
	 * @param value
	 *            필드에 대응되는 값(파라미터 값)
	 */
	public void field(String path, String fieldName, Object value);

	/**
	 * 하위 레벨에서 상위 레벨로 되돌아가는 지점.<br>
	 * 레벨업이 발생하면 되는 지점이지 결코 현재 레퍼런싱 경로가 아니다.
	 * 
	 * @param path
	 *            바로 하위 레벨의 레퍼런싱 경로
	 */
	public void endGroup(String path);
}
