/*
 * Frames messages as lines: a read takes one line from the channel and turns it into NetData
 * through deserialize, and a write sends the serialized data followed by a separator. The
 * separator is built from the carriageReturn and lineFeed flags, CRLF by default, and is empty
 * when both are false. With sendOnce set, data and separator go out as one write.
 */
package kr.obnetec.net;

import java.util.Map;

import kr.obnetec.util.EnUtility;

public class LineFormatter extends BaseFormatter {
	protected boolean carriageReturn = true;
	protected boolean lineFeed = true;
	protected boolean sendOnce;
	
	private byte[] lineSepa = new byte[]{'\r','\n'};

	@Override
	public void setProperties(Map<String, String> property) throws Exception {
		super.setProperties(property);
		String text = property.get("carriageReturn");
		// A blank value keeps the current flag; any other value than "true" sets it false.
		if (!EnUtility.isBlank(text)) {
			this.carriageReturn = "true".equals(text);
		}
		text = property.get("lineFeed");
		if (!EnUtility.isBlank(text)) {
			this.lineFeed = "true".equals(text);
		}
		text = property.get("sendOnce");
		// Only null is skipped here, so a blank value sets sendOnce false.
		if (text != null) {
			this.sendOnce = "true".equals(text);
		}
		resetLineSepa();
	}
	private void resetLineSepa() {
		StringBuffer buffer = new StringBuffer(2);
		if (carriageReturn) buffer.append("\r");
		if (lineFeed) buffer.append("\n");
		// For example carriageReturn false and lineFeed true gives a one-byte separator holding
		// only the LF.
		lineSepa = buffer.toString().getBytes();
	}
	
	@Override
	public NetData packetRead(IOChannel ioc, NetData netData) throws Exception {
		byte[] binary = ioc.readLine(true);
		// With no line the given netData is returned unchanged.
		if (binary == null) return netData;
		netData = deserialize(binary, netData);
		// readLength is the byte count of the line as returned by the channel.
		netData.readLength = binary.length;
		return netData;
	}

	
	@Override
	public int packetWrite(IOChannel ioc, Object data) throws Exception {
		if (data == null) return 0;
		byte[] stream = serialize(data);
		// The returned count includes the separator: a 10-byte payload with CRLF gives 12.
		int writeLength = stream.length + lineSepa.length;
		if (sendOnce) {
			byte[] sendData = new byte[writeLength];
			System.arraycopy(stream, 0, sendData, 0, stream.length);
			System.arraycopy(lineSepa, 0, sendData, stream.length, lineSepa.length);
			synchronized (ioc.getWriteLock()) {
				ioc.write(sendData);
			}
		} else {
			// Both writes happen under the channel's write lock, so other writers using that lock
			// cannot slip between data and separator.
			synchronized (ioc.getWriteLock()) {
				ioc.write(stream);
				ioc.write(lineSepa);
			}
		}
		return writeLength;
	}

	public boolean isCarriageReturn() {
		return carriageReturn;
	}

	public void setCarriageReturn(boolean carriageReturn) {
		this.carriageReturn = carriageReturn;
		resetLineSepa();
	}

	public boolean isLineFeed() {
		return lineFeed;
	}

	public void setLineFeed(boolean lineFeed) {
		this.lineFeed = lineFeed;
		resetLineSepa();
	}

	public boolean isSendOnce() {
		return sendOnce;
	}

	public void setSendOnce(boolean sendOnce) {
		this.sendOnce = sendOnce;
	}

}
