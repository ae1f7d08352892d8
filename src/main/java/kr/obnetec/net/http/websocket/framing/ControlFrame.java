/*
 * Base for control frames: subclasses such as PingFrame pass in their opcode, and isValid rejects
 * any frame that is not final or that sets a reserved bit.
 */
package kr.obnetec.net.http.websocket.framing;

import kr.obnetec.net.http.websocket.InvalidDataException;
import kr.obnetec.net.http.websocket.InvalidFrameException;

/**
 * 컨트롤 프레임 구현
 * 
 */
public abstract class ControlFrame extends FramedataImpl1 {

	/**
	 * 생성자
	 * 
	 * @param opcode
	 *            Opcode
	 */
	public ControlFrame(Opcode opcode) {
		super(opcode);
	}

	/**
	 * The checks run in order and throw on the first failure, so a non-final frame reports that
	 * even if RSV bits are also set.
	 */
	@Override
	public void isValid() throws InvalidDataException {
		if (!isFin()) {
			throw new InvalidFrameException(Messages.getString("ControlFrame.1")); //$NON-NLS-1$
		}
		if (isRSV1()) {
			throw new InvalidFrameException(Messages.getString("ControlFrame.2")); //$NON-NLS-1$
		}
		if (isRSV2()) {
			throw new InvalidFrameException(Messages.getString("ControlFrame.3")); //$NON-NLS-1$
		}
		if (isRSV3()) {
			throw new InvalidFrameException(Messages.getString("ControlFrame.4")); //$NON-NLS-1$
		}
	}
}
