/*
 * Reads and writes a file through a memory-mapped window of blockSize bytes whose start is always
 * a multiple of blockSize, moving the window as the position changes. open, replaceBuffer and
 * setPosition each release the current mapping before mapping a new region, and record its start
 * in mapPosition so getPosition can add the buffer's own position. A read-only window is cut short
 * at the file's end. Changes reach the disk only through force or close, since flush does nothing.
 */
package kr.obnetec.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedByteReWriter extends FileDataReWriter {

    /**
     * Size of each mapped window and the alignment unit for its start; setPosition does nothing
     * when it is zero.
     */
    private int blockSize;
    private volatile long mapPosition = 0L;

    public MappedByteReWriter(File file, int blockSize, boolean readOnly) {
        super(file, readOnly);
        this.blockSize = blockSize;
    }

    /**
     * Drops any earlier mapping and file, reopens through initIo, then maps the block holding pos;
     * a negative pos means the file's current end.
     */
    @Override
    protected void open(long pos) throws IOException {
        if (accessFile != null) {
            if (buffer instanceof MappedByteBuffer) {
                unmap(accessFile.getChannel(), (MappedByteBuffer) buffer);
                buffer = null;
            }
            accessFile.close();
        }

        int bufferPos = 0;
        initIo();
        if (pos < 0L) {
            pos = accessFile.length();
        }
        // Rounds down to a block boundary: with blockSize 4096 and pos 10000, mapPosition is 8192
        // and the buffer starts at offset 1808.
        mapPosition = (pos / blockSize) * blockSize;
        long bSize = blockSize;
        if (readOnly) {
            bSize = Math.min(bSize, file.length() - mapPosition);
        }
        bufferPos = (int) (pos - mapPosition);

        buffer = accessFile.getChannel().map(readOnly ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE, mapPosition, bSize);
        buffer.position(bufferPos);
    }

    /**
     * Maps the block after the current one, whose start is the old buffer's limit past
     * mapPosition; the length argument is not read.
     */
    @Override
    public synchronized void replaceBuffer(int length) {
        try {
            flush();
            long oldBlockSize = 0;
            if (buffer != null) { //아래에서 재할당할 수도 있으므로 null일 수 있음
                oldBlockSize = buffer.limit();
                unmap(accessFile.getChannel(), (MappedByteBuffer) buffer);
                buffer = null;
            }

            long fileLength = file.length();
            long newBlockSize = blockSize;
            // E.g. mapPosition 8192 plus limit 4096 gives 12288; with no buffer the same offset is
            // mapped again.
            long newPosition = mapPosition + oldBlockSize;
            if (readOnly) {
                newBlockSize = Math.min(newBlockSize, fileLength - newPosition);
            }

            // Raised when a read-only file has no bytes left past newPosition; it reaches the
            // caller wrapped in a RuntimeException.
            if (newBlockSize <= 0) {
                throw new EOFException(file.getAbsolutePath());
            }

            buffer = channel.map(readOnly ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE, newPosition, newBlockSize);
            mapPosition = newPosition;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public long getMapPosition() {
        return mapPosition;
    }

    @Override
    public long getPosition() {
        return mapPosition + (buffer != null ? buffer.position() : 0);
    }

    /**
     * Moves to an absolute offset clamped to 0 through the file length, remapping only when it
     * falls in another block.
     */
    @Override
    public void setPosition(long pos) {
        try {
            flush();
            if (blockSize == 0) {
                return;
            }
            long fileLength = readOnly ? getFileLength() : (accessFile != null ? accessFile.length() : 0);

            if (pos < 0) {
                pos = 0;
            } else if (pos > fileLength) {
                pos = fileLength;
            }

            long newMapPosition = blockSize * (pos / blockSize);
            int offset = (int) (pos - newMapPosition);
            if (newMapPosition != mapPosition) { //다른 블록으로 이동할 때 다시 매핑
                if (buffer != null) {
                    unmap(accessFile.getChannel(), (MappedByteBuffer) buffer);
                    buffer = null;
                }

                // A clamped position exactly at the end of a read-only file on a block boundary
                // gives size zero, so no buffer is mapped.
                long newBlockSize = readOnly ? Math.min(blockSize, fileLength - newMapPosition) : blockSize;
                if (newBlockSize > 0) {
                    buffer = channel.map(readOnly ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE, newMapPosition, newBlockSize);
                }
                mapPosition = newMapPosition;
            }
            position(offset);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        //아무 동작도 하지 않음 (force는 force()와 close()에서 수행)
    }

    public void force() {
        if (buffer != null) {
            ((MappedByteBuffer) buffer).force();
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (buffer != null && buffer instanceof MappedByteBuffer) {
                // Only writable mappings are forced; errors from force and unmap are ignored so
                // super.close still runs.
                if (!readOnly) try {
                    ((MappedByteBuffer) buffer).force();
                } catch (Exception ignore) { }

                try {
                    unmap(channel, (MappedByteBuffer) buffer);
                } catch (Exception ignore) { }
            }
        } finally {
            super.close();
        }
    }

    /**
     * Looks up a declared method named unmap on the channel's runtime class and calls it
     * statically by reflection; any failure is ignored.
     */
    public static void unmap(FileChannel fc, MappedByteBuffer bb) {
        if (fc != null) {
            try {
                Class fcClass = fc.getClass();
                Method unmapMethod = fcClass.getDeclaredMethod("unmap", MappedByteBuffer.class);
                unmapMethod.setAccessible(true);
                unmapMethod.invoke(null, bb);
            } catch (Throwable ignore) { }
        }
    }
}
