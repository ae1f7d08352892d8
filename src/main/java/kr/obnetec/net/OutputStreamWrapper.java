package kr.obnetec.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.Map;

import kr.obnetec.log.ILogger;
import kr.obnetec.log.Logger;
import kr.obnetec.util.EnUtility;

/**
 * OutputStream을 wrapping하는 클래스
 */
public class OutputStreamWrapper extends OutputStream implements IOChannel
{

	/**
	 * Every write goes to this channel first, then is copied to the optional backup file.
	 */
	private IOChannel distination;
	protected File file;
	private BackupOutputStream os;
	private BackupInputStream is;
	/**
	 * Counts bytes sent to the destination, even when the backup copy fails.
	 */
	int totalLength = 0;

	/**
	 * @CONSTRUCTOR
	 * @param distination 전송대상 IOChannel
	 */
	public OutputStreamWrapper(IOChannel distination)
	{
		this(distination, null);
	}
	/**
	 * @CONSTRUCTOR
	 * @param distination 전송대상 IOChannel
	 * @param file 백업파일
	 */
	public OutputStreamWrapper(IOChannel distination, File file)
	{
		this.distination = distination;
		this.file = file;
	}

	/**
	 * 전송대상 IOChannel
	 */
	public IOChannel getDistination()
	{
		return distination;
	}
	/**
	 * 백업파일
	 */
	public File getBackupFile()
	{
		return file;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		// Closes the streams, then force-deletes the backup file whether or not it was read.
		this.close();
		this.done(true);
		super.finalize();
	}

	/**
	 * 작업완료 후 백업 파일 처리
	 * <BR>
	 * @param force true:남아있는 스트림이 있어도 강제로 삭제한다.
	 * @return 삭제 여부
	 */
	public synchronized boolean done(boolean force)
	{
		try
		{
			if(!force)
			{
				// Without force, the file is kept while a reader still has unread bytes. An error
				// from available() is ignored and deletion goes ahead.
				if(is != null && is.available() > 0)
				{
					return false;
				}
			}
		}
		catch(Exception E)
		{}

		// Backup streams are closed before the file is deleted.
		closeBackup();
		if(file == null || file.delete() || !file.exists())
		{
			return true;
		}
		else
		{
			// If delete fails, deletion is deferred to JVM exit and false is returned.
			file.deleteOnExit();
			return false;
		}
	}

	/**
	 * The backup stream is opened on the first write and only when a file was given. With no file,
	 * writes go only to the destination.
	 */
	public synchronized OutputStream getOutputStream()
	{
		if(file != null && os == null)
			return os = new BackupOutputStream(file);
		return os;
	}
	
	public synchronized InputStream getInputStream() throws IOException
	{
		// A reader exists only after backup output has started. The same reader is returned until
		// it is closed.
		if(os == null) return null;
		if(this.is != null) return this.is;
		this.is = new BackupInputStream(os) {
			
			public void close() throws IOException
			{
				try
				{
					super.close();
				}
				finally
				{
					// Clearing the field first keeps done() from closing this reader again. The
					// forced done() then deletes the backup file, so the backup can be read
					// through only once.
					OutputStreamWrapper.this.is = null;
					OutputStreamWrapper.this.done(true);
				}
			}
		};
		return this.is;
	}
	
	/**
	 * 문자열로 변환
	 * <BR>
	 * "OutputStreamWrapper:"IOChannel->pathname
	 * @return 문자열
	 */
	public String toString()
	{
		return "OutputStreamWrapper:" + EnUtility.getObjectText(this.distination) + ((file != null)?"->"+file.getAbsolutePath():"");
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException
	{
		// The destination is written first. If it throws, the backup is not written and
		// totalLength is not increased. Backup failures are only logged, so the destination write
		// still counts.
		this.distination.write(b);
		this.totalLength += 1;
		try
		{
			OutputStream os = getOutputStream();
			if(os != null) os.write(b);
		}
		catch(Exception E)
		{
			ILogger logger = Logger.getContextLogger();
			if(logger != null)
				logger.warn(E);
		}
	}
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException
	{
		this.distination.write(b);
		this.totalLength += b.length;
		try
		{
			OutputStream os = getOutputStream();
			if(os != null) os.write(b);
		}
		catch(Exception E)
		{
			ILogger logger = Logger.getContextLogger();
			if(logger != null)
				logger.warn(E);
		}
	}
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		this.distination.write(b, off, len);
		this.totalLength += len;
		try
		{
			OutputStream os = getOutputStream();
			if(os != null) os.write(b, off, len);
		}
		catch(Exception E)
		{
			ILogger logger = Logger.getContextLogger();
			if(logger != null)
				logger.warn(E);
		}
	}
	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException
	{
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#close()
	 */
	public void close() throws IOException
	{
		this.close("ByUser", 0);
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#close(java.lang.String)
	 */
	public void close(String reason) throws IOException
	{
		this.close(reason, 0);
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#close(java.lang.String, int)
	 */
	public void close(String reason, int timeout) throws IOException
	{
		// The destination is always closed with reason "Stream" and no timeout, whatever is passed
		// in. Setting it to null makes isClosed true and stops a second close from reaching it.
		if(this.distination != null)
		{
			this.distination.close("Stream", 0);
			this.distination = null;
		}
		// This closes the backup writer only, so a reader taken before stays readable. Its close or
		// done() deletes the file.
		try
		{
			if(os != null) os.close();
		}
		catch(Exception E)
		{}
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#isClosed()
	 */
	public boolean isClosed()
	{
		if(this.distination == null)
			return true;
		else
			return false;
	}

	/**
	 * 백업파일 백업스트림 삭제
	 * <BR>
	 */
	public void closeBackup()
	{
		try
		{
			if(os != null) os.close();
		}
		catch(Exception E)
		{}
		try
		{
			if(this.is != null)
			{
				// Closing the reader runs its close override, which also deletes the backup file.
				this.is.close();
				this.is = null;
			}
		}
		catch(Exception E)
		{}
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#readLine(java.lang.String)
	 */
	public String readLine(String encoding) throws IOException
	{
		// This wrapper is write-only: all read methods return null or 0, never -1.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#readLine(boolean)
	 */
	public byte[] readLine(boolean includeSepa) throws IOException
	{
		return null;
	}

	public byte[] readSeparatorPacket(byte[] separator) throws IOException
	{
		return null; 
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#read()
	 */
	public int read() throws IOException
	{
		return 0;	
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#read(byte[])
	 */
	public int read(byte[] buff) throws IOException
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#read(byte[], int, int)
	 */
	public int read(byte[] buff, int off, int len) throws IOException
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#readNoWait(java.nio.ByteBuffer)
	 */
	public int readNoWait(ByteBuffer buffer) throws IOException
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#readUntilClosed()
	 */
	public byte[] readUntilClosed() throws IOException
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#getChannel()
	 */
	public SelectableChannel getChannel()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#setBlocking(boolean)
	 */
	public boolean setBlocking(boolean blocking)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#getBlocking()
	 */
	public boolean getBlocking()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#setReadTimeoutSecond(int)
	 */
	public void setReadTimeoutSecond(int value)
	{
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#toChannelString()
	 */
	public String toChannelString()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.IOChannel#getSession()
	 */
	public Map<String, Object> getSession()
	{
		return null;
	}
	
	public Object getReadLock() {
		return null;
	}
	
	public Object getWriteLock() {
		return null;
	}

	public int getTotalLength() {
		return totalLength;
	}
	
}
