package kr.obnetec.net.http.websocket.framing;

/**
 * Enumeration for the opcodes
 * 
 */
public enum Opcode {
	/**
	 * Declaration order fixes each opcode's ordinal; reordering changes ordinal() values.
	 */
	CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
}
