package kr.obnetec.stream.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Part whose body is read fully from an InputStream, which the constructor closes; the bytes are
 * held in memory until close() or assemble.
 */
public class MultipartInputStreamData extends MultipartData {

    /**
     * <pre>
     * Instantiates a new multipart input stream data.
     * </pre>
     * 
     * @param content - content body
     * @param contentType - HTTP Body Part의 Content-Type값
     * @throws IOException
     * @see java.io.InputStream#available()
     */
    public MultipartInputStreamData(final InputStream content, final String contentType) throws IOException {
        super(buffer(content), contentType);
        // The body is held in a ByteArrayInputStream, so available() equals the remaining size.
        // Part and total lengths are computed from it.
        this.contentLength = ((InputStream) this.content).available();
    }

    private static InputStream buffer(final InputStream in) throws IOException {
        try {
            return new ByteArrayInputStream(in.readAllBytes());
        } finally {
            in.close();
        }
    }

    /**
     * <pre>
     * stream 타입의 Contents Body를 얻는다.
     * </pre>
     * @return content body
     * @see kr.obnetec.stream.multipart.MultipartData#getContent()
     */
    @Override
    public InputStream getContent() {
        return (InputStream) this.content;
    }

    
    /**
     * <pre>
     * 저장한 InputStream 을 닫는다.
     * </pre>
     * 
     * @see kr.obnetec.stream.multipart.MultipartData#close()
     */
    @Override
    public void close(){
        if(content == null)
            return;

        try { ((InputStream) content).close(); } catch (Exception e1) {
            // Ignore
        }
    }
}
