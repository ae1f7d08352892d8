/*
 * Read-write file wrapper over a single RandomAccessFile. Reads, writes, seek, getAvailable and
 * readUntilClosed all share that file's one position, so each call moves or depends on where the
 * previous call left off. Closing sets raf to null. After that, reads and position or length
 * queries return -1, readUntilClosed returns null, and writes, seek and setLength do nothing.
 */
package kr.obnetec.logic.action.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * 읽기 & 쓰기용 파일 객체
 * 
 * 
 */
public class RandomFileWrapper extends BaseFileWrapper {
    /** 스트림 연결 객체 */
    private RandomAccessFile raf;

    public RandomFileWrapper(File file, RandomAccessFile raf) {
        super(file);
        this.raf = raf;
    }

    /**
     * Nothing to do here, because writes go straight to raf and this wrapper keeps no buffer of
     * its own.
     */
    @Override
    public void flush() throws IOException {
    }

    @Override
    public long getAvailable() throws IOException {
        if (raf == null) {
            return -1;
        }

        // Bytes left from the current position to the end. For example, a length of 100 with the
        // pointer at 30 gives 70. The result is negative if seek moved the pointer past the end.
        return raf.length() - raf.getFilePointer();
    }

    public long getFilePointer() throws IOException {
        if (raf != null) {
            return raf.getFilePointer();
        }
        return -1;
    }

    public void seek(long pos) throws IOException {
        if (raf != null) {
            raf.seek(pos);
        }
    }

    @Override
    public long getLength() throws IOException {
        if (raf != null) {
            return raf.length();
        }
        return -1;
    }

    public void setLength(long length) throws IOException {
        if (raf != null) {
            raf.setLength(length);
        }
    }

    @Override
    public boolean isClosed() {
        if (raf == null) {
            return true;
        }
        return false;
    }

    @Override
    public void close(String reason, int closeTimeout) throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }

    @Override
    public int read() throws IOException {
        // A closed wrapper returns -1, the same value as end of file.
        return raf != null ? raf.read() : -1;
    }

    @Override
    public int read(byte[] buff) throws IOException {
        return raf != null ? raf.read(buff) : -1;
    }

    @Override
    public int read(byte[] buff, int offt, int length) throws IOException {
        return raf != null ? raf.read(buff, offt, length) : -1;
    }

    @Override
    public int readNoWait(ByteBuffer buff) throws IOException {
        // An empty buffer is checked first, so it yields 0 even when the wrapper is already
        // closed.
        if (!buff.hasRemaining()) {
            return 0;
        }

        if (raf == null) {
            return -1;
        }

        // The channel comes from raf and shares its position, so this read also advances the
        // pointer used by read and write.
        return raf.getChannel().read(buff);
    }

    @Override
    public byte[] readUntilClosed() throws IOException {
        if (raf == null) {
            return null;
        }
        // Computed the same way as getAvailable. A pointer sought past the end gives a negative
        // value and null; a pointer exactly at the end gives an empty array.
        long left = raf.length() - raf.getFilePointer();
        if (left < 0) {
            return null;
        } else if (left == 0) {
            return new byte[0];
        }

        // The buffer is sized to the remaining byte count and filled by one read from the current
        // position, which moves the pointer toward the end.
        byte[] buff = new byte[(int) left];
        raf.read(buff);
        return buff;
    }

    @Override
    public void write(int data) throws IOException {
        if (raf != null) {
            raf.write(data);
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (raf != null) {
            raf.write(data);
        }
    }

    @Override
    public void write(byte[] data, int offt, int length) throws IOException {
        if (raf != null) {
            raf.write(data, offt, length);
        }
    }
}
