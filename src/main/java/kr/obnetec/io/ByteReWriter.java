package kr.obnetec.io;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Java's java.nio.ByteBuffer-based DataRewriter which automatically handles buffer extend.
 * Mixing operation of serialization and deserialization is prohibited.
 */
public class ByteReWriter extends BaseDataReWriter {
	// <0 : max(capacity * 2, capacity + length)
	//  0 : Constant buffer size
	// >0 : buffer size + extendSize
	private int extendSize = 1024;

	/**
	 * Construct Rewriter with buffer.
	 * 
	 * @param buffer Target buffer. Must not be null.
	 */
	public ByteReWriter(ByteBuffer buffer) {
		// -1 grows by doubling.
		this(buffer, -1);
	}

	/**
	 * @param buffer Target buffer. Must not be null.
	 * @param extendSize A negative value doubles the buffer when it is full.
	 * 	`0' results of constant buffer can be lead {@link BufferUnderflowException}.
	 */
	public ByteReWriter(ByteBuffer buffer, int extendSize) {
		super(buffer);
		this.extendSize = extendSize;
	}
	
	/**
	 * Reallocate buffer if extend condition is satisfied.
	 */
	@Override
	protected void replaceBuffer(int length) {
		// With extendSize 0 or no buffer, the size is fixed and any overflow is reported as
		// BufferUnderflowException.
		if ((buffer != null) && (extendSize != 0)) {
			int capacity = buffer.capacity();

			if (capacity <= 0)
				throw new BufferUnderflowException();

			ByteBuffer b = null;

			// E.g. capacity 32 and length 100: a negative extendSize gives max(64, 132) = 132,
			// while 1024 gives 1056.
			if (extendSize > 0)
				b = ByteBuffer.allocate(capacity + extendSize);
			else
				b = ByteBuffer.allocate(Math.max(capacity << 1, capacity + length));

			// Only bytes before the position are copied, and the new buffer's position stays right
			// after them.
			buffer.flip();
			b.put(buffer);
			buffer = b;
		} else
			throw new BufferUnderflowException();
	}

	/**
	 * Wrapped buffers have fixed size and never reallocate, so the caller's array stays the
	 * backing store.
	 */
	public static ByteReWriter wrap(ByteBuffer buffer) {
		if (buffer == null)
			return null;

		return new ByteReWriter(buffer, 0);
	}
	
	public static ByteReWriter wrap(byte[] array) {
		if (array == null)
			return null;

		return wrap(array, 0, array.length);
	}
	
	public static ByteReWriter wrap(byte[] array, int offset, int length) {
		if (array == null)
			return null;

		return new ByteReWriter(ByteBuffer.wrap(array, offset, length), 0);
	}
	
	/**
	 * Starts at 32 bytes and doubles as needed.
	 */
	public static ByteReWriter allocate() {
		return new ByteReWriter(ByteBuffer.allocate(32));
	}
	
	public static ByteReWriter allocate(int capacity) {
		return new ByteReWriter(ByteBuffer.allocate(capacity));
	}

	public static ByteReWriter allocateFixed(int capacity) {
		return new ByteReWriter(ByteBuffer.allocate(capacity), 0);
	}

	public static ByteReWriter allocate(int capacity, int extendSize) {
		return new ByteReWriter(ByteBuffer.allocate(capacity), extendSize);
	}

	public static ByteReWriter allocateDirect(int capacity, int extendSize) {
		return new ByteReWriter(ByteBuffer.allocateDirect(capacity), extendSize);
	}
	
	public int getExtendSize() {
		return extendSize;
	}

	public void setExtendSize(int extendSize) {
		this.extendSize = extendSize;
	}
	
	/**
	 * @return The whole backing array of the buffer, or null if there is no buffer.
	 */
	public byte[] toByteArray() {
		// Includes the unused tail beyond the position. ByteBuffer.array throws for direct
		// buffers.
		if (buffer != null) {
			return buffer.array();
		}

		return null;
	}

	/**
	 * @return A copy of the data up to the current position, or null if there is no buffer.
	 */
	public byte[] getByteArray() {
		if (buffer != null) {
			// rewind then get leaves the position where it started.
			byte[] data = new byte[buffer.position()];
			buffer.rewind();
			buffer.get(data);
			return data;
		}

		return null;
	}
}
