/*
 * Adapts a plain InputStream and OutputStream pair to the IOChannel interface, for code that talks
 * through streams instead of a selectable socket. Reads and writes go straight to the streams.
 * Channel-only operations such as blocking mode, read timeout and the selectable channel are
 * no-ops or return fixed values. Each instance keeps its own session map and closed flag, and uses
 * the two streams themselves as its read and write locks.
 */
package kr.obnetec.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kr.obnetec.util.EnUtility;

public class StreamBaseIOChannel implements IOChannel {
    private InputStream          is;
    private OutputStream         os;
    /**
     * Per-channel attribute map; a plain HashMap with no synchronization of its own.
     */
    private Map<String, Object>  session = new HashMap<>();
    private boolean              closed;

    public StreamBaseIOChannel(InputStream is, OutputStream os) {
        this.is = is;
        this.os = os;
    }

    @Override
    public int read() throws IOException {
        return is.read();
    }

    @Override
    public int read(byte[] buff) throws IOException {
        return read(buff, 0, buff.length);
    }

    @Override
    public int read(byte[] buff, int off, int len) throws IOException {
        // Like BaseSocketChannel, returns only once the range is full. A stream that ends first
        // closes this channel and throws ClosedChannelException.
        for (int n = 0; n < len; ) {
            int length = is.read(buff, off + n, len - n);
            if (length < 0) {
                close(null);
                throw new ClosedChannelException();
            }
            n += length;
        }
        return len;
    }

    @Override
    public int readNoWait(ByteBuffer buffer) throws IOException {
        // Reads at most what available reports and what buffer can hold. For example, 500
        // available and 128 free reads up to 128. When nothing is available, it reads a
        // zero-length array and returns 0 without blocking.
        int available = is.available();
        if(available < 0) return -1;
        byte[] data   = new byte[Math.min(available, buffer.remaining())];
        int n = is.read(data);
        if(n < 0) return -1;
        buffer.put(data, 0, n);
        return n;
    }

    @Override
    public String readLine(String encoding) throws IOException {
        return EnUtility.readLine(this.is, encoding);
    }

    @Override
    public byte[] readLine(boolean includeSepa) throws IOException {
        return EnUtility.readLineData(this.is, includeSepa);
    }

    @Override
    public byte[] readUntilClosed() throws IOException {
        // Reads once, taking only what available reports at this moment. For example, 10 reported
        // but 6 read gives a 6-byte copy. End of stream gives null.
        int length = this.is.available();
        if(length < 0) return null;
        byte[] buffer = new byte[length];
        int n = is.read(buffer);
        if(n < 0) return null;
        return n == length ? buffer : Arrays.copyOf(buffer, n);
    }

    @Override
    public void write(int data) throws IOException {
        this.os.write(data);
    }

    @Override
    public void write(byte[] data) throws IOException {
        this.os.write(data);
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        this.os.write(data, off, len);
    }

    @Override
    public void close(String reason) throws IOException {
        // Repeated calls do nothing. The reason is ignored. If closing the input stream throws,
        // the output stream stays open and the flag stays false.
        if(this.closed) return;
        this.is.close();
        this.os.close();
        this.closed = true;
    }

    @Override
    public void close(String reason, int timeout) throws IOException {
        // The timeout has no effect; this closes at once.
        this.close(reason);
    }

    @Override
    public SelectableChannel getChannel() {
        // No selectable channel exists, so selector-based code cannot register this channel.
        return null;
    }

    @Override
    public boolean setBlocking(boolean blocking) {
        // Blocking mode cannot be changed; false is returned and nothing happens.
        return false;
    }

    @Override
    public boolean getBlocking() {
        return false;
    }

    @Override
    public void setReadTimeoutSecond(int value) {
    }

    @Override
    public String toChannelString() {
        return new StringBuilder("StreamBaseIOChannel(")
                   .append(EnUtility.getObjectID(this.is))
                   .append("->")
                   .append(EnUtility.getObjectID(this.os))
                   .append(")")
               .toString();
    }

    @Override
    public Map<String, Object> getSession() {
        return this.session;
    }

    @Override
    public Object getReadLock() {
        // The streams themselves serve as monitors, so code locking them directly serializes with
        // users of these locks.
        return this.is;
    }

    @Override
    public Object getWriteLock() {
        return this.os;
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

}
