/*
 * Two values telling the client side from the server side.
 */
package kr.obnetec.net.http.websocket;

public enum Role {
	CLIENT, SERVER
}
