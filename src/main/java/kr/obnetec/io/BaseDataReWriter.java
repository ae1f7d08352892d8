package kr.obnetec.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The primitive get/put of DataReWriter on a java.nio.ByteBuffer. When the buffer has fewer bytes
 * left than a value needs, the bytes that still fit are read or written first, and then
 * replaceBuffer supplies the buffer for the rest.
 */
public abstract class BaseDataReWriter extends ExtendedDataReWriter {
	protected ByteBuffer buffer;

	protected BaseDataReWriter() {
	}

	protected BaseDataReWriter(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Called when the buffer has run out. Subclasses grow, refill, flush or remap the buffer.
	 * 
	 * @param length The number of bytes still missing.
	 */
	protected abstract void replaceBuffer(int length);

	/**
	 * Position in the current buffer, or 0 if there is no buffer.
	 */
	public int position() {
		return (buffer != null) ? buffer.position() : 0;
	}

	/**
	 * Does nothing if there is no buffer.
	 */
	public void position(int position) {
		if (buffer != null)
			buffer.position(position);
	}

	private int remaining() {
		return (buffer != null) ? buffer.remaining() : 0;
	}

	private ByteOrder order() {
		return (buffer != null) ? buffer.order() : ByteOrder.BIG_ENDIAN;
	}

	/**
	 * Reads length bytes across buffer replacements, for a value the current buffer cannot hold.
	 */
	private ByteBuffer fill(int length) {
		byte[] data = new byte[length];

		get(data, 0, length);

		return ByteBuffer.wrap(data).order(order());
	}

	/**
	 * A buffer of length bytes for a value the current buffer has no room for. Its array is put
	 * afterwards.
	 */
	private ByteBuffer scratch(int length) {
		return ByteBuffer.allocate(length).order(order());
	}

	public void get(byte[] dst, int offset, int length) {
		while (true) {
			int count = Math.min(remaining(), length);

			if (count > 0) {
				buffer.get(dst, offset, count);
				offset += count;
				length -= count;
			}

			if (length <= 0)
				return;

			replaceBuffer(length);
		}
	}

	public void get(byte[] dst) {
		get(dst, 0, dst.length);
	}

	public void put(byte[] src, int offset, int length) {
		while (true) {
			int count = Math.min(remaining(), length);

			if (count > 0) {
				buffer.put(src, offset, count);
				offset += count;
				length -= count;
			}

			if (length <= 0)
				return;

			replaceBuffer(length);
		}
	}

	public void put(byte[] src) {
		put(src, 0, src.length);
	}

	public byte get() {
		return (remaining() >= LENGTH_BYTE) ? buffer.get() : fill(LENGTH_BYTE).get();
	}

	public short getShort() {
		return (remaining() >= LENGTH_SHORT) ? buffer.getShort() : fill(LENGTH_SHORT).getShort();
	}

	public int getInt() {
		return (remaining() >= LENGTH_INT) ? buffer.getInt() : fill(LENGTH_INT).getInt();
	}

	public float getFloat() {
		return (remaining() >= LENGTH_FLOAT) ? buffer.getFloat() : fill(LENGTH_FLOAT).getFloat();
	}

	public long getLong() {
		return (remaining() >= LENGTH_LONG) ? buffer.getLong() : fill(LENGTH_LONG).getLong();
	}

	public double getDouble() {
		return (remaining() >= LENGTH_DOUBLE) ? buffer.getDouble() : fill(LENGTH_DOUBLE).getDouble();
	}

	public char getChar() {
		return (remaining() >= LENGTH_CHAR) ? buffer.getChar() : fill(LENGTH_CHAR).getChar();
	}

	/**
	 * Any byte other than BOOLEAN_FALSE is true.
	 */
	public boolean getBoolean() {
		return get() != BOOLEAN_FALSE;
	}

	public void put(byte b) {
		if (remaining() >= LENGTH_BYTE)
			buffer.put(b);
		else
			put(scratch(LENGTH_BYTE).put(b).array());
	}

	public void putShort(short value) {
		if (remaining() >= LENGTH_SHORT)
			buffer.putShort(value);
		else
			put(scratch(LENGTH_SHORT).putShort(value).array());
	}

	public void putInt(int value) {
		if (remaining() >= LENGTH_INT)
			buffer.putInt(value);
		else
			put(scratch(LENGTH_INT).putInt(value).array());
	}

	public void putFloat(float value) {
		if (remaining() >= LENGTH_FLOAT)
			buffer.putFloat(value);
		else
			put(scratch(LENGTH_FLOAT).putFloat(value).array());
	}

	public void putLong(long value) {
		if (remaining() >= LENGTH_LONG)
			buffer.putLong(value);
		else
			put(scratch(LENGTH_LONG).putLong(value).array());
	}

	public void putDouble(double value) {
		if (remaining() >= LENGTH_DOUBLE)
			buffer.putDouble(value);
		else
			put(scratch(LENGTH_DOUBLE).putDouble(value).array());
	}

	public void putChar(char value) {
		if (remaining() >= LENGTH_CHAR)
			buffer.putChar(value);
		else
			put(scratch(LENGTH_CHAR).putChar(value).array());
	}

	public void putBoolean(boolean b) {
		put(b ? BOOLEAN_TRUE : BOOLEAN_FALSE);
	}
}
