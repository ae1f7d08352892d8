package kr.obnetec.stream.multipart;

/**
 * Part whose body is held entirely in a byte array.
 */
public class MultipartBinaryData extends MultipartData {
    
    /**
     * <pre>
     * 생성자
     * </pre>
     * 
     * @param content
     * @param contentType
     */
    public MultipartBinaryData(final byte[] content, final String contentType) {
        super(content, contentType);
        // The array length is the exact body size used by getPartLength. A null array fails here
        // with NullPointerException.
        this.contentLength = content.length;
    }

    /**
     * <pre>
     * byte 타입의 Contents Body를 얻는다.
     * </pre>
     * 
     * @return content body
     * @see kr.obnetec.stream.multipart.MultipartData#getContent()
     */
    @Override
    public byte[] getContent() {
        return (byte[]) this.content;
    }
}
