/*
 * Unchecked exception that carries no message, cause or extra fields.
 */
package kr.obnetec.net.http.websocket;

public class WebsocketNotConnectedException extends RuntimeException {
	private static final long serialVersionUID = -785314021592982715L;
}
