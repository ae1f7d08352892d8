/*
 * Write-only wrapper around a file output stream. Every write goes through os, which is either a
 * BufferedOutputStream over fos or fos itself. The read methods and getAvailable always throw
 * IOException. fos being null is what marks the wrapper closed. Once close has run, os is null
 * too, so later write and flush calls quietly do nothing instead of failing.
 */
package kr.obnetec.logic.action.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * 쓰기용 파일 객체
 * 
 * 
 */
public class OutputFileWrapper extends BaseFileWrapper {
    /** 스트림 연결 객체 */
    private FileOutputStream fos;

    /** 버퍼 스트림 객체 */
    private OutputStream os;

    /**
     * The wrapper takes over fos. Its own close method is what eventually closes fos, through os.
     */
    public OutputFileWrapper(File file, FileOutputStream fos, int bufferSize) {
        super(file);
        this.fos = fos;
        // Zero or a negative bufferSize writes straight to fos without buffering.
        if (bufferSize > 0) {
            os = new BufferedOutputStream(this.fos, bufferSize);
        } else {
            os = this.fos;
        }
    }

    @Override
    public void flush() throws IOException {
        if (os != null) {
            os.flush();
        }
    }

    @Override
    public long getAvailable() throws IOException {
        // A write-only wrapper has no readable byte count, so getAvailable always throws rather
        // than returning a value.
        throw new IOException(Messages.getString("FileWrapper.notSupportedOperation"));
    }

    @Override
    public boolean isClosed() {
        // Only fos is checked. It becomes null only inside close, so this returns true only after
        // close has run.
        if (fos == null) {
            return true;
        }
        return false;
    }

    @Override
    public void close(String reason, int closeTimeout) throws IOException {
        // Closing os writes out the buffered bytes and closes fos under it. Afterwards both
        // streams are null.
        if (fos != null) {
            os.close();
            fos = null;
        }
        os = null;
    }

    @Override
    public int read() throws IOException {
        // Every read variant, including readNoWait and readUntilClosed, throws the same
        // unsupported-read IOException.
        throw new IOException(Messages.getString("FileWrapper.notSupportedReadOperation"));
    }

    @Override
    public int read(byte[] buff) throws IOException {
        throw new IOException(Messages.getString("FileWrapper.notSupportedReadOperation"));
    }

    @Override
    public int read(byte[] buff, int offt, int length) throws IOException {
        throw new IOException(Messages.getString("FileWrapper.notSupportedReadOperation"));
    }

    @Override
    public int readNoWait(ByteBuffer buff) throws IOException {
        throw new IOException(Messages.getString("FileWrapper.notSupportedReadOperation"));
    }

    @Override
    public byte[] readUntilClosed() throws IOException {
        throw new IOException(Messages.getString("FileWrapper.notSupportedReadOperation"));
    }

    @Override
    public void write(int data) throws IOException {
        // Writing after close raises no error. os is null by then, so the byte is silently
        // dropped.
        if (os != null) {
            os.write(data);
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (os != null) {
            os.write(data);
        }
    }

    @Override
    public void write(byte[] data, int offt, int length) throws IOException {
        if (os != null) {
            os.write(data, offt, length);
        }
    }
}
