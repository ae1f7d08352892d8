/*
 * Holds the file, RandomAccessFile and FileChannel shared by file-backed rewriters, with their
 * open and close lifecycle. open, openAppend and openPos call the subclass's open(pos) with 0, -1
 * or a given offset, and that method calls initIo to open the file. initIo picks "r" or "rw" from
 * isReadOnly and takes the file's channel. close shuts the channel and then the file, nulling both
 * even when closing throws. getFileRemaining subtracts the subclass's position from the length
 * captured by initIo.
 */
package kr.obnetec.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public abstract class FileDataReWriter extends BaseDataReWriter implements IODataReWriter {
	protected File file;
	protected RandomAccessFile accessFile;
	protected FileChannel channel;
	protected boolean readOnly;
	/**
	 * Set only by initIo in read-only mode; otherwise it stays 0 and getFileRemaining goes
	 * negative.
	 */
	protected long fileLength; // It's only available on the readOnly case.

	protected FileDataReWriter(File file, boolean readOnly) {
		this.file = file;
		this.readOnly = readOnly;
	}

	protected void initIo() throws FileNotFoundException {
		// isReadOnly may be overridden, so the mode follows the method rather than the constructor
		// flag; the buffered reader passes false yet opens with "r".
		if (isReadOnly())
			fileLength = file.length();

		accessFile = new RandomAccessFile(file, isReadOnly() ? "r" : "rw"); //$NON-NLS-1$ //$NON-NLS-2$
		channel = accessFile.getChannel();
	}

	public File getFile() {
		return file;
	}

	public RandomAccessFile getAccessFile() {
		return accessFile;
	}

	/* (non-Javadoc)
	 * @see java.io.Closeable#close()
	 */
	public void close() throws IOException {
		try {
			if (channel != null)
				channel.close();
		} finally {
			channel = null;

			try {
				if (accessFile != null)
					accessFile.close();
			} finally {
				accessFile = null;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public void open() throws IOException {
		open(0L);
	}
	
	public void openAppend() throws IOException {
		open(-1L);
	}
	
	public void openPos(long pos) throws IOException {
		open(pos);
	}

	protected abstract void open(long pos) throws IOException;

	public abstract long getPosition() throws IOException;

	public abstract void setPosition(long pos) throws IOException;

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public long getFileLength() {
		return fileLength;
	}
	
	/**
	 * Does nothing when the file is not open.
	 */
	public void setFileLength(long length) throws IOException {
		if (accessFile != null)
			accessFile.setLength(length);
	}

	public long getFileRemaining() throws IOException {
		return getFileLength() - getPosition();
	}
}
