/*
 * Base for file readers and writers that stage data in one fixed-size ByteBuffer, on the heap or
 * direct, and move it to or from the channel in the subclass's fileIo. open closes any open file,
 * allocates a fresh buffer, opens the file through initIo, seeks to the requested offset (the file
 * end if negative), then calls fileIo(true). Every fileIo call records the file pointer, and
 * getPosition adds the buffer position to it. replaceBuffer and setPosition both go through
 * fileIo(false), which makes the subclass refill or drain the buffer.
 */
package kr.obnetec.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A byte-based FileDataReWriter which reads and writes through ByteBuffers.
 */
public abstract class BufferByteFileDataReWriter extends FileDataReWriter {
	private int bufferSize;
	private boolean direct;
	/**
	 * File pointer recorded at the last fileIo call; base offset for getPosition.
	 */
	private long oldFilePos = 0L;
	
	public BufferByteFileDataReWriter(File file, int bufferSize, boolean direct) {
		super(file, false);
		this.bufferSize = bufferSize;
		this.direct = direct;
	}
	
	protected void open(long pos) throws IOException {
		if (accessFile != null)
			accessFile.close();
		
		buffer = direct ? ByteBuffer.allocateDirect(bufferSize) : ByteBuffer.allocate(bufferSize);
		
		initIo();
		
		// A negative offset means append: openAppend passes -1 and the seek goes to the current
		// file length.
		if (pos < 0L)
			pos = accessFile.length();
		
		accessFile.seek(pos);
		fileIo(true);
	}
	
	/**
	 * fileIo throws IOException, which this method cannot declare, so checked exceptions are
	 * wrapped in RuntimeException.
	 */
	protected final synchronized void replaceBuffer(int length) {
		try {
			fileIo(false);
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	protected void fileIo(boolean start) throws IOException {
		// A reader records the pointer before filling, so it marks the start of the buffered
		// block; e.g. a block read at 4096 with 10 bytes consumed gives position 4106.
		oldFilePos = accessFile.getFilePointer();
	}
	
	/* (non-Javadoc)
	 * @see java.io.Closeable#close()
	 */
	public void close() throws IOException {
		try {
			if (accessFile != null) {
				// Only a writer drains its pending buffer before the file is closed.
				if (!isReadOnly())
					fileIo(false);
				accessFile.close();
			}
		} finally {
			accessFile = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	@Override
	public long getPosition() throws IOException {
		return oldFilePos + (buffer != null ? buffer.position() : 0);
	}
	
	@Override
	public void setPosition(long pos) throws IOException {
		// Pending output is written before the seek so that it lands at the old position.
		flush();
		accessFile.seek(pos);
		fileIo(false);
	}
}
