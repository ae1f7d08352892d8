package kr.obnetec.net.http.websocket.framing;

/**
 * The binary data class.
 * 
 */
public class BinaryFrame extends DataFrame {
	/**
	 * The opcode is always BINARY; callers cannot choose another.
	 */
	public BinaryFrame() {
		super(Opcode.BINARY);
	}
}
