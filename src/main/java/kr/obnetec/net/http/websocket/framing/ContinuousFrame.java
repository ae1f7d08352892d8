/*
 * Data frame fixed to the CONTINUOUS opcode, adding nothing else.
 */
package kr.obnetec.net.http.websocket.framing;

public class ContinuousFrame extends DataFrame {
	public ContinuousFrame() {
		super(Opcode.CONTINUOUS);
	}
}
