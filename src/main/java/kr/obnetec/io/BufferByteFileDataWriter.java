/*
 * Write side: put calls fill the buffer, and each fileIo(false) writes all of it to the channel,
 * clears it and records the new file pointer. fileIo(true) at open writes nothing and only records
 * the starting offset.
 */
package kr.obnetec.io;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;

/**
 * @see BufferByteFileDataReWriter
 */
public class BufferByteFileDataWriter extends BufferByteFileDataReWriter {
	public BufferByteFileDataWriter(File file, int bufferSize, boolean direct) {
		super(file, bufferSize, direct);
	}
	
	@Override
	public boolean isReadOnly() {
		return false;
	}
	
	@Override
	protected synchronized void fileIo(boolean start) throws IOException {
		if (!start) {
			// Flip exposes the bytes written so far; the loop repeats because a channel write may
			// be partial.
			buffer.flip();
			while (buffer.hasRemaining()) {
				int wCount = channel.write(buffer);
				
				if (wCount < 0)
					throw new ClosedChannelException();
			}
			buffer.clear();
		}
		
		super.fileIo(start);
	}
	
	@Override
	public void flush() throws IOException {
		fileIo(false);
	}
}
