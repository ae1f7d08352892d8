/*
 * Read-only `BaseFileWrapper` over a `FileInputStream`, optionally wrapped in a
 * `BufferedInputStream`. Reads pass through `is`, while closing and the closed state depend on
 * `fis`. After `close`, the read methods return -1, and `readUntilClosed` returns null. The write
 * methods and `flush` always throw `IOException`.
 */
package kr.obnetec.logic.action.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class InputFileWrapper extends BaseFileWrapper
{
    /**
     * Either the buffered view or the file stream itself. It is set to null on close.
     */
    private InputStream is;

    private FileInputStream fis;

    public InputFileWrapper(File file, FileInputStream fis, int bufferSize)
    {
        super(file);
        this.fis = fis;
        // A buffer size of zero or less reads straight from the file stream.
        if(bufferSize > 0)
            is = new BufferedInputStream(this.fis, bufferSize);
        else
            is = fis;
    }

    @Override
    public void flush() throws IOException
    {
        throw new IOException(Messages.getString("FileWrapper.notSupportedOperation"));
    }

    @Override
    public long getAvailable() throws IOException
    {
        // Reports -1 once the wrapper is closed.
        return is != null ? is.available() : -1;
    }
    
    public void skip(long pos) throws IOException
    {
        // Does not check the returned count, so fewer bytes than requested may be skipped.
        if(is != null)
            is.skip(pos);
    }

    @Override
    public boolean isClosed()
    {
        // The closed state depends on `fis` alone.
        if(fis == null)
            return true;
        
        return false;
    }

    @Override
    public void close(String reason, int timeout) throws IOException
    {
        if(fis != null)
        {
            // Only the file stream is closed, while the buffered view is simply dropped. The
            // reason and timeout arguments are not used.
            fis.close();
            fis = null;
        }
        is = null;
    }

    @Override
    public int read() throws IOException
    {
        return is != null ? is.read() : -1;
    }

    @Override
    public int read(byte[] buff) throws IOException
    {
        return is != null ? is.read(buff) : -1;
    }

    @Override
    public int read(byte[] buff, int off, int len) throws IOException
    {
        return is != null ? is.read(buff, off, len) : -1;
    }

    @Override
    public int readNoWait(ByteBuffer buffer) throws IOException
    {
        if(!buffer.hasRemaining())
            return 0;
        
        if(is == null)
            return -1;

        // Reads only what `available` reports, so it does not wait for more data. Example: if 100
        // bytes are available and the buffer has 40 free, up to 40 bytes are read.
        int re = is.available();
        if(re <= 0)
            return re;
        
        byte[] data = new byte[Math.min(re, buffer.remaining())];
        // `read` may return fewer bytes than requested, so only the returned count is copied into
        // the buffer.
        int read = is.read(data);
        buffer.put(data, 0, read);
        return read;
    }

    @Override
    public byte[] readUntilClosed() throws IOException
    {
        if(is == null)
            return null;
        
        // A single read of the bytes `available` reports, not a loop to end of file. The returned
        // array keeps that length even if fewer bytes arrive.
        int re = is.available();
        if(re < 0)
        {
            return null;
        }
        byte[] data = new byte[re];
        is.read(data);
        return data;
    }

    @Override
    public void write(int data) throws IOException
    {
        throw new IOException(Messages.getString("FileWrapper.notSupportedWriteOperation"));
    }

    @Override
    public void write(byte[] data) throws IOException
    {
        throw new IOException(Messages.getString("FileWrapper.notSupportedWriteOperation"));
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException
    {
        throw new IOException(Messages.getString("FileWrapper.notSupportedWriteOperation"));
    }
}
