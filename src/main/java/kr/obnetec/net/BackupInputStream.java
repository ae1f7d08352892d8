/*
 * Reads back the bytes written to a BackupOutputStream from whichever source is active. That
 * source is either a byte-array view over the output stream's memory buffer (bais) or a file
 * stream (fis). The constructor registers with the output stream, which sets one of these fields.
 * When the output stream spills to its file, it replaces bais with fis, positioned at the current
 * read offset. Each method forwards to bais if it is set, else to fis. With neither set, reads
 * report end of stream.
 */
package kr.obnetec.net;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BackupInputStream extends InputStream {

    /**
     * Shares the output stream's buffer array; the writer raises its count as it writes, so bytes
     * written after this stream was opened become readable.
     */
    _ByteArrayInputStream bais;

    /**
     * Opened by the output stream; when it switches from memory, it is skipped ahead past the
     * bytes already read from bais.
     */
    FileInputStream fis;

    public BackupInputStream(BackupOutputStream os) throws IOException {
        // Without this registration both sources stay null and every read returns -1.
        os.setInputStream(this);
    }

    @Override
    public int read() throws IOException {
        if (bais != null) {
            return bais.read();
        } else if (fis != null) {
            return fis.read();
        }
        return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        if (bais != null) {
            return bais.read(b);
        } else if (fis != null) {
            return fis.read(b);
        }
        return -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (bais != null) {
            return bais.read(b, off, len);
        } else if (fis != null) {
            return fis.read(b, off, len);
        }
        return -1;
    }

    @Override
    public long skip(long n) throws IOException {
        if (bais != null) {
            return bais.skip(n);
        } else if (fis != null) {
            return fis.skip(n);
        }
        // With no source, skip and available report -1 instead of 0.
        return -1;
    }

    @Override
    public int available() throws IOException {
        if (bais != null) {
            return bais.available();
        } else if (fis != null) {
            return fis.available();
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        if (bais != null) {
            bais.close();
        } else if (fis != null) {
            fis.close();
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        if (bais != null) {
            bais.mark(readlimit);
        } else if (fis != null) {
            fis.mark(readlimit);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        if (bais != null) {
            bais.reset();
        } else if (fis != null) {
            fis.reset();
        }
    }

    @Override
    public boolean markSupported() {
        if (bais != null) {
            return bais.markSupported();
        } else if (fis != null) {
            return fis.markSupported();
        }
        return false;
    }

    /**
     * Exposes the protected pos and count fields of ByteArrayInputStream to the writer.
     */
    static class _ByteArrayInputStream extends ByteArrayInputStream {

        _ByteArrayInputStream(byte[] buf) {
            super(buf);
        }

        /**
         * The number of bytes consumed so far, which the writer uses as the offset to skip to in
         * the file.
         */
        int getPos() {
            return pos;
        }

        /**
         * Moves the readable end within the shared array.
         */
        void setCount(int count) {
            this.count = count;
        }
    }

}
