package kr.obnetec.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 버퍼(memory)를 사용하다가 임계치 이상은 파일로 저장한다.
 * 기본적인 버퍼 크기는 8k이고, 저장된 데이터는 연결된 BackupInputStream으로 읽는다.
 */
public class BackupOutputStream extends OutputStream {

    File file;

    private int bufferSize;

    _ByteArrayOutputStream baos;

    FileOutputStream fos;

    BackupInputStream inputStream;

    public BackupOutputStream(File file) {
        this(file, 8192);
    }

    /**
     * bufferSize is both the starting capacity of the memory buffer and the level at which data
     * spills to file.
     */
    public BackupOutputStream(File file, int bufferSize) {
        this.file = file;
        this.bufferSize = bufferSize;
        baos = new _ByteArrayOutputStream(bufferSize);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b });
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * 버퍼가 버퍼사이즈를 넘어가면 기존 버퍼의 내용을 파일로 옮기고, 이후 데이터는 파일로 저장한다.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Spills once the total would reach bufferSize, so memory holds at most bufferSize - 1
        // bytes and its array is never reallocated. With 8192, a write that brings the size to
        // 8192 goes to file. The buffered bytes are written first so the file keeps write order.
        if (baos != null && baos.size() + len >= bufferSize) {
            fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
            baos = null;
            // 이미 inputStream에서 작업할 버퍼정보를 가져간 이후이다., 그럼으로 inputStream의 read()가 호출이 되면 안된다.
            // 여기서 바로 inputStream을 처리해 주어야 한다.
            // 즉 inputStream에서 자체적으로 값을 가져가서 처리하게 해야한다. 파일정보를....
            if (inputStream != null) {
                // Moves the attached reader to the file at the same offset it had reached in
                // memory, so its next read returns the first unread byte.
                inputStream.fis = new FileInputStream(file);
                inputStream.fis.skip(inputStream.bais.getPos());
                inputStream.bais = null;
            }
        }

        if (baos != null) {
            baos.write(b, off, len);
        } else if (fos != null) {
            fos.write(b, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        if (baos != null) {
            baos.flush();
        } else if (fos != null) {
            fos.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (baos != null) {
            baos.close();
        } else if (fos != null) {
            fos.close();
        }
    }

    /*
     * 무조건 이클래스로 접근해서., 입력만 에 필요한 inputstream을 뽑아낸다.
     */
    public BackupInputStream getInputStream() {
        return inputStream;
    }

    /**
     * 현재 버퍼 또는 파일을 읽도록 inputStream을 연결한다.
     */
    public void setInputStream(BackupInputStream inputStream) throws IOException {
        this.inputStream = inputStream;
        if (baos != null) {
            // Shares baos's array rather than copying it. This holds because spilling keeps the
            // array from being replaced. count limits the reader to bytes already written.
            inputStream.bais = new BackupInputStream._ByteArrayInputStream(baos.getBuffer());
            inputStream.bais.setCount(baos.size());
        } else if (fos != null) {
            inputStream.fis = new FileInputStream(file);
        }
    }

    /**
     * An inner class so that each write can reach the attached reader.
     */
    class _ByteArrayOutputStream extends ByteArrayOutputStream {

        _ByteArrayOutputStream(int size) {
            super(size);
        }

        byte[] getBuffer() {
            return buf;
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            // Each write widens the reader's count so the new bytes become readable.
            if (inputStream != null && inputStream.bais != null) {
                inputStream.bais.setCount(size());
            }
        }

    }
}
