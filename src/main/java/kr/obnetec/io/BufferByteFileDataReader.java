package kr.obnetec.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * A byte-based FileDataReWriter which reads through a ByteBuffer.
 */
public class BufferByteFileDataReader extends BufferByteFileDataReWriter {
	public BufferByteFileDataReader(File file, int bufferSize, boolean direct) {
		super(file, bufferSize, direct);
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	/**
	 * Fills until the buffer is full or the channel returns no more bytes.
	 */
	@Override
	protected synchronized void fileIo(boolean start) throws IOException {
		super.fileIo(start);
		buffer.clear();
		
		while (buffer.hasRemaining()) {
			int rCount = channel.read(buffer);
			
			if (rCount > 0)
				continue;
			
			// EOF is raised only when nothing was read at file end, so a short final block is
			// still returned.
			if (((channel.position() == accessFile.length())) && (buffer.position() == 0)) {
				throw new EOFException(file.getAbsolutePath());
			}
			
			break;
		}
		
		// Flip so reads start at the first loaded byte.
		buffer.flip();
	}
	
	@Override
	public void flush() throws IOException {
		// Nothing for flush, Since this class is only implemented just reading.
	}
}
