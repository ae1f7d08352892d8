/*
 * Adapts an IOChannel to the InputStream API by forwarding each read to the channel, and throws
 * ClosedChannelException once the channel reference has been cleared. When the channel is a
 * BaseChannel, the constructor registers this stream as its close callback, so closing either side
 * clears the reference and closes the other. Listeners added through addCloseCallback are told of
 * a close and, through fireEofCallback, of end of stream. A per-thread flag stops a listener that
 * closes the stream from starting a nested round of notifications.
 */
package kr.obnetec.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;

public class IOChannelInputStream extends InputStream implements ChannelCallback {

	private IOChannel channel;
	/**
	 * Holds the listeners for both close and end-of-stream events; the fire methods loop over a
	 * snapshot array, so a listener may add or remove listeners while being notified.
	 */
	protected final List<StreamCallback> closedCallbackList = Collections
			.synchronizedList(new ArrayList<StreamCallback>());
	/**
	 * Set only while this thread is inside a fire method; a nested fire call from the same thread
	 * returns at once, while other threads are unaffected.
	 */
	private final ThreadLocal<Boolean> eventProcessing = new ThreadLocal<Boolean>();
	/**
	 * Once set it is never reset, so isEofOccurred stays true after the first end-of-stream
	 * notification.
	 */
	private final AtomicBoolean eofOccurred = new AtomicBoolean(false);

	private Map<String, Object> streamSession;


	public IOChannelInputStream(IOChannel channel) {
		this.channel = channel;
		if (channel instanceof BaseChannel) {
			((BaseChannel) channel).addCloseCallback(this);
		}
	}

	/**
	 * Synchronized so that concurrent first calls share one map; this map belongs to the stream,
	 * unlike getSession, which returns the channel's map.
	 */
	public synchronized Map<String, Object> getStreamSession() {
		if (streamSession == null) {
			streamSession = Collections
					.synchronizedMap(new HashMap<String, Object>());
		}
		return streamSession;
	}

	/**
	 * Reads a byte of data from the socket input stream.
	 * 
	 * @exception IOException
	 *                if an I/O error has occurred.
	 * @return the next byte of data, or <code>-1</code> if the end of the
	 *         stream is reached.
	 */
	public int read() throws IOException {
		if (channel == null)
			throw new ClosedChannelException();
		return channel.read();
	}

	public int read(byte[] buff) throws IOException {
		if (channel == null)
			throw new ClosedChannelException();
		// A null buffer yields 0 rather than -1 or an exception.
		if (buff == null)
			return 0;
		return channel.read(buff);
	}

	public int read(byte[] buff, int offset, int length) throws IOException {
		if (channel == null)
			throw new ClosedChannelException();
		if (buff == null)
			return 0;
		return channel.read(buff, offset, length);
	}

	/**
	 * 1개 라인을 읽음.
	 * 
	 * @return
	 * @throws IOException
	 */
	public String readLine() throws IOException {
		return readLine(null);
	}

	/**
	 * 1개 라인을 읽음.
	 * 
	 * @return
	 * @throws IOException
	 */
	public String readLine(String encoding) throws IOException {
		if (channel == null)
			throw new ClosedChannelException();
		return channel.readLine(encoding);
	}

	@Override
	public void close() throws IOException {
		try {
			IOChannel c = channel;
			// The field is cleared before the channel is closed, so isClosed is true and reads
			// fail even if closing the channel throws.
			channel = null;
			if (c != null) {
				if (c instanceof BaseChannel) {
					((BaseChannel) c).removeCloseCallback(this);
				}
				c.close("StreamClose", 0);
			}
			super.close();
		} finally {
			// Runs on every call, also when the channel was already null, so each repeated close
			// notifies the listeners again.
			fireCloseCallback();
		}
	}

	public boolean isClosed() {
		if (channel == null) {
			return true;
		}
		return false;
	}

	public int available() throws IOException {
		// Only a BaseSocketChannel reports its buffered byte count; for other channels the
		// InputStream default of 0 applies.
		if (channel instanceof BaseSocketChannel) {
			return ((BaseSocketChannel) channel).getBufferedLength();
		}
		return super.available();
	}

	public IOChannel getChannel() {
		return channel;
	}

	public byte[] readUntilClosed() throws IOException {
		if (channel == null)
			throw new ClosedChannelException();
		return channel.readUntilClosed();
	}

	public Map<String, Object> getSession() {
		return channel != null ? channel.getSession() : null;
	}

	protected void fireCloseCallback() {
		if (eventProcessing.get() != null)
			return;
		try {
			eventProcessing.set(Boolean.TRUE);
			for (StreamCallback ele : closedCallbackList
					.toArray(new StreamCallback[0])) {
				try {
					ele.closed(this);
				} catch (Throwable e) {
					ILogger logger = BaseLogger.getContextLogger();
					if (logger != null && logger.isWarn()) {
						logger.warn(e);
					}
				}
			}
		} finally {
			eventProcessing.remove();
		}
	}

	protected void fireEofCallback() {
		if (eventProcessing.get() != null)
			return;
		try {
			eofOccurred.set(true);
			eventProcessing.set(Boolean.TRUE);
			for (StreamCallback ele : closedCallbackList
					.toArray(new StreamCallback[0])) {
				try {
					ele.eof(this);
				} catch (Throwable e) {
					ILogger logger = BaseLogger.getContextLogger();
					if (logger != null && logger.isWarn()) {
						logger.warn(e);
					}
				}
			}
		} finally {
			eventProcessing.remove();
		}
	}

	public void removeCloseCallback(StreamCallback closeCallback) {
		closedCallbackList.remove(closeCallback);
	}

	public void addCloseCallback(StreamCallback closeCallback) {
		closedCallbackList.add(closeCallback);
	}

	@Override
	public void unlock(BaseChannel channel) {
	}

	@Override
	public void closed(BaseChannel channel) {
		// Clearing the field first makes close skip unregistering and closing the channel that is
		// already closing, while still notifying the listeners; any exception is discarded.
		this.channel = null;
		try {
			this.close();
		} catch (Exception e) {
		}
	}

	public boolean isEofOccurred() {
		return eofOccurred.get();
	}

}
