/*
 * Control frame fixed to the PING opcode, so ControlFrame's checks apply.
 */
package kr.obnetec.net.http.websocket.framing;

public class PingFrame extends ControlFrame {
	public PingFrame() {
		super(Opcode.PING);
	}
}
