package kr.obnetec.net.http.websocket;

/**
 * 특별한 키워드
 * 
 */
public abstract interface Consts {
	/**
	 * HTTP Upgrade 헤더
	 */
	public static final String UPGRADE = "Upgrade";

	/**
	 * {@link #UPGRADE} 프로토콜
	 */
	public static final String WEBSOCKET = "websocket";

	/**
	 * HTTP Connection 헤더
	 */
	public static final String CONNECTION = "Connection";

	/**
	 * 기본 버전
	 */
	public static final String DEFAULT_VERSION = "13";

	/**
	 * Sec-WebSocket-Key 헤더
	 */
	public static final String SEC_WEB_SOCKET_KEY = "Sec-WebSocket-Key";

	/**
	 * Sec-WebSocket-Version 헤더
	 */
	public static final String SEC_WEB_SOCKET_VERSION = "Sec-WebSocket-Version";

	/**
	 * Sec-WebSocket-Accept 헤더
	 */
	public static final String SEC_WEB_SOCKET_ACCEPT = "Sec-WebSocket-Accept";

	/**
	 * Date 헤더
	 */
	public static final String DATE = "Date";

	/**
	 * Server 헤더
	 */
	public static final String SERVER = "Server";
}
