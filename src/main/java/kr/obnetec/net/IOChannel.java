package kr.obnetec.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.Map;

/**
 * Channel has read/write context.
 *
 */
public interface IOChannel extends LineProvider {
	/**
	 * <p>
	 * This method is blocking method waiting for data from channel.
	 *
	 * @return	have data in this channel, return byte value.
	 * 			else it flags that channel is closed.
	 * @throws IOException		channel closed.
	 */
	public int read() throws IOException;

	/**
	 * Reads the data from channel to specified buffer, this method is block method.
	 * @param buffer	buffer data
	 * @return			readed bytes. if -1 it's channel closed.
	 * @throws IOException
	 *
	 * @see #readNoWait(ByteBuffer)
	 */
	public int read(byte[] buffer) throws IOException;

	/**
	 * Read data from channel to specified buffer with off and len parameters.
	 *
	 * @param buffer
	 * @param off
	 * @param len
	 *
	 * @throws IOException
	 *
	 * @see #read(byte[])
	 * @see #readNoWait(ByteBuffer)
	 */
	public int read(byte[] buffer, int off, int len)
			throws IOException;


	/**
	 * <p>
	 * Read data from channel to buffer until nothing to read.
	 * </p>
	 *
	 * @param buffer		data buffer to read
	 * @return				read bytes. if channel closed or there isn't any data to read, return -1.
	 * @throws IOException	channel closed.
	 *
	 * @see #read()
	 * @see #read(byte[])
	 */
	public int readNoWait(ByteBuffer buffer)
		throws IOException;


	/**
	 * Read data from channel until the channel closed. this method is blocking method.
	 *
	 * @return		readed data.
	 * @throws IOException
	 */
	public byte[] readUntilClosed() throws IOException;


	/**
	 * Write specified data to channel.
	 *
	 * @param data
	 * @throws IOException
	 */
	public void write(int data) throws IOException;


	/**
	 * Write specified data to channel.
	 *
	 * @param data
	 * @throws IOException
	 */
	public void write(byte[] data) throws IOException;


	/**
	 * Write specified data to channel.
	 *
	 * @param data
	 * @param off
	 * @param len
	 * @throws IOException
	 */
	public void write(byte[] data, int off, int len) throws IOException;


	/**
	 * closing channel.
	 *
	 * @deprecated
	 */
	@Deprecated
	public void close(String reason) throws IOException;


	/**
	 * closing channel.
	 *
	 * @param reason
	 * @param timeoutSecond
	 * @throws IOException
	 */
	public void close(String reason, int timeoutSecond) throws IOException;


	/**
	 * The NIO channel underneath; registering it with a Selector needs non-blocking mode, so call
	 * setBlocking(false) first.
	 */
	public SelectableChannel getChannel();


	/**
	 * @param block		true 이면 blocking mode, false 이면 non-blocking mode 설정
	 */
	public boolean setBlocking(boolean block);

	/**
	 * @return blocking mode 이면 true, non-blocking mode 이면 false
	 */
	public boolean getBlocking();


	/**
	 * @param second blocking mode 일 경우에만 이 값이 의미를 지니게 된다.
	 *            0 지정시 데이터가 읽혀질때까지 block된다.
	 */
	public void setReadTimeoutSecond(int second);


	public String toChannelString();


	/**
	 * Get session instance for connection.
	 * Some formatter use this instance for reusable data.
	 */
	public Map<String, Object> getSession();


	/**
	 * Reads and writes have separate monitors, so a thread holding the read lock does not stop a
	 * writer.
	 */
	public Object getReadLock();
	public Object getWriteLock();

	/**
	 * True once closed; reads then report -1 or throw IOException, as described above.
	 */
	public boolean isClosed();
}
