/*
 * Four connection states, from not yet connected through closed.
 */
package kr.obnetec.net.http.websocket;

/**
 * 연결 상태
 * 
 */
public enum ReadyState {
	NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED
}
