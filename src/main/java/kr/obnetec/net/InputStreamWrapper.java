/*
 * Wraps a source stream and, when a file is given, copies each byte read into a BackupOutputStream
 * on that file so the data can be read again through getInputStream. The writer is created on the
 * first byte copied, so getInputStream returns null until a read has returned data. The reader it
 * returns deletes the file through done(true) when closed. done removes the backup unless force is
 * false and that reader still has unread bytes, and finalize closes the wrapper and forces
 * removal. A failure to copy is only logged, so the caller still receives the data.
 */
package kr.obnetec.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kr.obnetec.log.ILogger;
import kr.obnetec.log.Logger;
import kr.obnetec.util.EnUtility;

public class InputStreamWrapper extends InputStream {
	private InputStream source;
	protected File file;

	private BackupOutputStream os;
	private BackupInputStream is;

	int totalLength = 0;

	public InputStreamWrapper(InputStream is) {
		this(is, null);
	}

	public InputStreamWrapper(InputStream source, File file) {
		this.source = source;
		this.file = file;
	}

	public InputStream getSource() {
		return source;
	}

	public File getBackupFile() {
		return file;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		done(true);
		super.finalize();
	}

	/**
	 * @param force
	 *            forcibly deleting
	 * @return true:deleted file , false:deleteOnExit
	 */
	public synchronized boolean done(boolean force) {
		// unless forced, keep the backup while its input stream still has unread data
		try {
			if (!force && is != null && is.available() > 0)
				return false;
		} catch (Exception e) {
		}
		// Closing the reader here re-enters done(true) through its close override, which deletes
		// the file first; this outer call then finds no file and still returns true.
		closeBackup();
		if (file == null) {
			return true;
		}
		// deleteOnExit and false only when delete fails and the file is still there; a file
		// already gone counts as deleted.
		if (!file.delete() && file.exists()) {
			file.deleteOnExit();
			return false;
		} else {
			return true;
		}
	}

	private synchronized OutputStream getOutputStream() {
		// Created on the first byte copied and only when a backup file was given; later calls
		// reuse the same writer.
		if ((file != null) && (os == null)) {
			return os = new BackupOutputStream(file);
		} else {
			return os;
		}
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (os == null) {
			return null;
		}
		if (is != null) {
			return is;
		}

		is = new BackupInputStream(os) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					// The field is cleared before done(true), so done skips the available check
					// and closeBackup does not close this reader a second time.
					InputStreamWrapper.this.is = null;
					InputStreamWrapper.this.done(true);
				}
			}
		};
		return is;
	}

	public String toString() {
		return "InputStreamWrapper:" + EnUtility.getObjectText(source)
				+ ((file != null) ? ("->" + file.getAbsolutePath()) : "");
	}

	public int read() throws IOException {
		int value = source.read();
		// End of stream is returned without being counted or copied.
		if (value == -1)
			return value;
		totalLength++;
		try {
			OutputStream o = getOutputStream();
			if (o != null) {
				o.write(value);
			}
		} catch (Exception e) {
			ILogger logger = Logger.getContextLogger();
			if (logger != null) {
				logger.warn(e);
			}
		}
		return value;
	}

	public int read(byte[] b) throws IOException {
		int length = source.read(b);
		// Only positive counts are counted and copied; 0 and -1 pass through unchanged.
		if (length > 0) {
			totalLength += length;
			try {
				OutputStream o = getOutputStream();
				if (o != null) {
					o.write(b, 0, length);
				}
			} catch (Exception e) {
				ILogger logger = Logger.getContextLogger();
				if (logger != null) {
					logger.warn(e);
				}
			}
		}
		return length;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int length = source.read(b, off, len);
		if (length > 0) {
			totalLength += length;
			try {
				OutputStream o = getOutputStream();
				if (o != null) {
					// Copies from off, the same region the source filled, so with off 4 and a
					// result of 6 bytes, b[4..9] go to the backup.
					o.write(b, off, length);
				}
			} catch (Exception e) {
				ILogger logger = Logger.getContextLogger();
				if (logger != null) {
					logger.warn(e);
				}
			}
		}
		return length;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes bypass the backup and totalLength, so the copy lacks them.
		return source.skip(n);
	}

	@Override
	public int available() throws IOException {
		return source.available();
	}

	@Override
	public void close() throws IOException {
		if (source != null) {
			source.close();
			source = null;
		}
		// This closes the backup writer only, so a reader taken before stays readable. Its close or
		// done() deletes the file.
		try {
			if (os != null)
				os.close();
		} catch (Exception e) {
		}
	}

	public boolean isClosed() {
		if (source == null) {
			return true;
		}
		return false;
	}

	public void closeBackup() {
		try {
			if (os != null)
				os.close();
		} catch (Exception e) {
		}
		try {
			if (is != null) {
				is.close();
				is = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
		source.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException {
		// Bytes read again after a reset are counted and copied again.
		source.reset();
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}

	public int getTotalLength() {
		return totalLength;
	}

	/**
	 * Replaces the source without closing the old one; totalLength and the backup carry on.
	 */
	public void setSource(InputStream source) {
		this.source = source;
	}

}
