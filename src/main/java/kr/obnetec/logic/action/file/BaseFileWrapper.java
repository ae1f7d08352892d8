package kr.obnetec.logic.action.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.SelectableChannel;
import java.util.HashMap;
import java.util.Map;

import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.net.FileWrapper;
import kr.obnetec.net.IOChannel;
import kr.obnetec.util.EnUtility;

/**
 * IO fileable wrapper
 * 
 */
public abstract class BaseFileWrapper implements Closeable, IOChannel, FileWrapper {
	/** CR(0x0D) */
	public static final int OD = 13;
	/** LF(0x0A) */
	public static final int OA = 10;
	/**
	 * The same File object is handed out as both the read lock and the write lock.
	 */
	private File file;
	/**
	 * Transient, so it is not serialized; getSession creates it on first use.
	 */
	private transient Map<String, Object> session;

	/**
	 * constructor
	 * 
	 * @param file
	 *            file
	 */
	protected BaseFileWrapper(File file) {
		this.file = file;
	}

	/**
	 * get file
	 * 
	 * @return file
	 */
	@Override
	public File getFile() {
		return file;
	}

	/**
	 * get stream avaliable length
	 * 
	 * @return avaliable length
	 * @throws IOException
	 */
	public abstract long getAvailable() throws IOException;

	/**
	 * flush stream
	 * 
	 * @throws IOException
	 */
	public abstract void flush() throws IOException;

	/**
	 * get session informations. 없으면 새로 생성한다.
	 * 
	 * @return session 정보
	 */
	@Override
	public synchronized Map<String, Object> getSession() {
		// Synchronized so that two threads calling at once get one shared map instead of each
		// creating its own.
		if (session == null) {
			session = new HashMap<String, Object>();
		}
		return session;
	}

	/**
	 * 파일에 대한 리드락. 이 파일이 read 동작을 할 때에 중복 동작을 막기위한 목적으로 사용하면 됩니다.
	 * 
	 * @return lock
	 */
	@Override
	public Object getReadLock() {
		// This returns the same object as getWriteLock, so synchronizing for a read also excludes
		// writers.
		return file;
	}

	/**
	 * 파일에 대한 라이트락. 이 파일이 write 동작을 할 때에 중복 동작을 막기위한 목적으로 사용하면 됩니다.
	 * 
	 * @return lock
	 */
	@Override
	public Object getWriteLock() {
		return file;
	}

	public boolean isExists() {
		return file != null ? file.exists() : false;
	}

	public boolean delete() {
		try {
			// Close first, because an open handle can make the delete fail on Windows. A failed
			// close is ignored so the delete is still tried.
			close("Delete");
		} catch (Exception e) {
		}
		if (file != null) {
			return file.delete();
		}
		return false;
	}

	public long getLength() throws IOException {
		if (file != null) {
			return file.length();
		}
		// -1 means there is no file, which keeps it apart from an empty file's 0.
		return -1;
	}

	@Override
	public SelectableChannel getChannel() {
		// File wrappers have no selectable channel. Blocking is always reported as true, and
		// setting it has no effect.
		return null;
	}

	@Override
	public String getObjectInfo() {
		return file != null ? file.getAbsolutePath() : null;
	}

	@Override
	public void close(String channelString) throws IOException {
		close(channelString, 0);
	}

	public void close() throws Exception {
		close("FromUser", 0);
	}

	@Override
	public void close(ExecuteMonitor monitor) throws Exception {
		close("FromLogic", 0);
	}

	@Override
	public boolean setBlocking(boolean blocking) {
		return true;
	}

	@Override
	public boolean getBlocking() {
		return true;
	}

	@Override
	public void setReadTimeoutSecond(int second) {
	}

	@Override
	public String toChannelString() {
		return file != null ? file.getAbsolutePath() : null;
	}

	@Override
	public String toString() {
		return (file != null ? file.getAbsolutePath() : "-") + "[" + EnUtility.getObjectID(this) + "]";
	}

	@Override
	public byte[] readLine(boolean appendSepa) throws IOException {
		if (isClosed()) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int readBytes = 0;

		int c;
		for (;;) {
			c = read();
			if (c == -1) {
				break;
			}
			if (c == OD) {
				c = read();
				if (c == -1) {
					break;
				}
				if (c != OA) {
					baos.write(OD);
					baos.write(c);
					readBytes += 2;
				} else {
					if (appendSepa) {
						baos.write(OD);
						baos.write(OA);
					}
					readBytes += 2;
					break;
				}
			} else if (c == OA) {
				if (appendSepa) {
					baos.write(OA);
				}
				readBytes++;
				break;
			} else {
				baos.write(c);
				readBytes++;
			}
		}
		// Separators are counted, so a bare "\n" yields an empty array, not null.
		if (readBytes > 0) {
			return baos.toByteArray();
		} else {
			return null;
		}
	}

	@Override
	public String readLine(String charset) throws IOException {
		byte[] ba = readLine(false);
		if (ba == null) {
			return null;
		}
		// A blank charset falls back to the platform default charset.
		return EnUtility.isBlank(charset) ? new String(ba) : new String(ba, charset);
	}

	/**
	 * 파일 랩퍼 매이커
	 * 
	 * @param file
	 *            file
	 * @param mode
	 *            mode (r, w, rw, wr) 중 하나를 설정한다. 선택하는 설정에 따라서 생성되는 랩퍼 종류가 달라진다.
	 * @param bufferSize
	 *            bufferSize
	 * @return file wrapper
	 * @throws Exception
	 *             파일을 여는 중 오류가 일어난 경우
	 */
	public static BaseFileWrapper makeFileWrapper(File file, String mode, int bufferSize) throws Exception {
		return makeFileWrapper(file, mode, false, bufferSize);
	}

	/**
	 * 파일 랩퍼 매이커
	 * 
	 * @param file
	 *            file
	 * @param mode
	 *            mode (r, w, rw, wr) 중 하나를 설정한다. 선택하는 설정에 따라서 생성되는 랩퍼 종류가 달라진다.
	 * @param append
	 *            write 모드일경우 append 인경우 true, overwrite 인경우 false
	 * @param bufferSize
	 *            bufferSize
	 * @return file wrapper
	 * @throws Exception
	 *             파일을 여는 중 오류가 일어난 경우
	 */
	public static BaseFileWrapper makeFileWrapper(File file, String mode, boolean append, int bufferSize) throws Exception {
		BaseFileWrapper w = null;
		// Modes are matched case-insensitively. Any other mode returns null. bufferSize only
		// reaches the stream wrappers.
		if ("r".equalsIgnoreCase(mode)) {
			w = new InputFileWrapper(file, new FileInputStream(file), bufferSize);
		} else if ("w".equalsIgnoreCase(mode)) {
			w = new OutputFileWrapper(file, new FileOutputStream(file, append), bufferSize);
		} else if ("rw".equalsIgnoreCase(mode) || "wr".equalsIgnoreCase(mode)) {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			if (mode.toLowerCase().indexOf("w") != -1) {
				// Append moves to the end of the file. Otherwise the file is truncated, so old
				// bytes past the new writes do not remain.
				if (append) {
					raf.seek(raf.length());
				} else {
					raf.setLength(0L);
				}
			}
			w = new RandomFileWrapper(file, raf);
		}
		return w;
	}

	/**
	 * 파일을 복사한다. 대상 파일(toFilePath) 이 이미 존재하는 경우 overwrite 하지 않고 Exception 이 일어난다.
	 * 이미존재하는 경우 copy 수행하기 위해서는 copy(...) 를 사용할 것
	 * 
	 * @param toFilePath
	 *            복사할 대상 파일경로
	 * @throws Exception
	 *             대상이 이미 존재하는 경우이거나 복사시 어떤 이유든 오류가 일어난 경우
	 */
	public void copy(String toFilePath) throws Exception {
		copy(toFilePath, false);
	}

	/**
	 * 파일을 복사한다.
	 * 
	 * @param toFilePath
	 *            복사할 대상 파일경로
	 * @param overwrite
	 *            overwrite
	 * @throws Exception
	 *             복사시 어떤 이유든 오류가 일어난 경우
	 */
	public void copy(String toFilePath, boolean overwrite) throws Exception {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(file == null ? "" : file.getAbsolutePath());
		} else {
			File toFile = new File(toFilePath);
			// A relative target is resolved against the source file's directory. Example: with
			// source /data/in/a.txt, "bak/a.txt" becomes /data/in/bak/a.txt.
			if (!toFile.isAbsolute()) {
				toFile = new File(file.getParentFile(), toFilePath);
			}
			File dir = toFile.getParentFile();
			// Missing parent directories are created even if the existence check below then
			// throws.
			if (dir != null && !dir.exists() && !dir.mkdirs()) {
				throw new IOException(Messages.getString("FileWrapper.dirMakeFail", dir.getAbsolutePath()));
			}
			if (toFile.exists() && !overwrite) {
				throw new IOException(Messages.getString("FileWrapper.fileExist", toFile.getAbsolutePath()));
			}
			// This closes the wrapper itself. The copy reads a fresh stream from the start of the
			// file, using a 1 MiB buffer.
			close();
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(file);
				out = new FileOutputStream(toFile);
				EnUtility.moveStreamData(in, out, 1024 * 1024);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ex) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * 파일을 이동한다. 대상 파일(toFilePath) 이 이미 존재하는 경우 overwrite 하지 않고 Exception 이 일어난다.
	 * 이미존재하는 경우 move 수행하기 위해서는 move(...) 를 사용할 것
	 * 
	 * @param toFilePath
	 *            이동할 대상 파일경로
	 * @return 복사 후 원본 파일 삭제 성공 여부
	 * @throws Exception
	 *             대상이 이미 존재하는 경우이거나 복사시 어떤 이유든 오류가 일어난 경우
	 */
	public boolean move(String toFilePath) throws Exception {
		return move(toFilePath, false);
	}

	/**
	 * 파일을 이동한다.
	 * 
	 * @param toFilePath
	 *            이동할 대상 파일경로
	 * @param overwrite
	 *            overwrite
	 * @return 복사 후 원본 파일 삭제 성공 여부
	 * @throws Exception
	 *             복사시 어떤 이유든 오류가 일어난 경우
	 */
	public boolean move(String toFilePath, boolean overwrite) throws Exception {
		copy(toFilePath, overwrite);
		// A false result means the copy exists but the source file is still there.
		return file.delete();
	}
}
