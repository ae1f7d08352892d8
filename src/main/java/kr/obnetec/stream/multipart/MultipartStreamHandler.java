package kr.obnetec.stream.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kr.obnetec.net.BaseSocketChannel;

/**
 * Reads parts from, or writes parts to, a BaseSocketChannel depending on the MultipartType. In
 * Parse mode the constructor consumes the preamble, and parts are then read in order through
 * parse() and getBody().
 */
public class MultipartStreamHandler {
    
    /**
     * Upper bound on loop passes while reading one part header.
     */
    private static final int PART_HEADER_SIZE_MAX = 10240; // 10KB
    private final static int PART_HEADER_BUFFER_SIZE = 1024 * 1024; // 1MB
    
    private final BaseSocketChannel channel;

    /**
     * Shared read buffer. In Parse mode it carries bytes read past one part into the next.
     */
    private final ByteBuffer buffer;

    private final MultipartType type;

    private String headerEncoding;

    public final static byte CR = (byte) 0x0d;
    public final static byte LF = (byte) 0x0a;
    
    public final static byte DASH = (byte) 0x2d;
    public final static byte[] SEPARATOR_HEADER = new byte[] { CR, LF, CR, LF };
    public final static byte[] SEPARATOR_FIELD = new byte[] { CR, LF };

    public final static byte[] TERMINATOR_STREAM = new byte[] { DASH, DASH };
    public final static byte[] PREFIX_BOUNDARY = new byte[]{ CR, LF, DASH, DASH };

    private byte[] boundary;
    
    private byte[] startBoundary;
    private byte[] nextBoundary;
    private byte[] endBoundary;

    /**
     * True once a boundary has been matched and another part follows; parse() refuses to run
     * otherwise.
     */
    private boolean next;

    private MultipartOutputStreamData prevMultipart;

    private List<MultipartData> multipartDataList;

    /**
     * <pre>
     * Multipart Handler Object를 생성한다.
     * </pre>
     * 
     * @param type - this {@link MultipartType Multipart Type}
     * @param channel - {@link BaseSocketChannel BaseSocketChannel}
     * @param boundary - Boundary String
     * @throws kr.obnetec.stream.multipart.InvalidStreamException if Boundary is bank or not found! and etc...
     * @see kr.obnetec.stream.multipart.MultipartType
     * @see kr.obnetec.net.BaseSocketChannel
     */
    public MultipartStreamHandler(final MultipartType type, final BaseSocketChannel channel, final byte[] boundary) throws InvalidStreamException {
        // A null or empty boundary is rejected before anything is read.
        if (boundary == null || boundary.length == 0) {
            throw new InvalidStreamException("The boundary is blank!");
        }

        this.type = type;
        this.channel = channel;
        this.boundary = boundary;

        this.buffer = ByteBuffer.allocate(PART_HEADER_BUFFER_SIZE);

        // Any type other than Parse, including null, sets up assembling.
        if (type == MultipartType.Parse) {
            initParse(boundary);
        }
        else {
            initAssemble(boundary);
        }
    }

    /**
     * Parse delimiters for boundary "abc": start is "--abc" CRLF (7 bytes) and next is CRLF
     * "--abc" (7 bytes). The two bytes after next are read separately to tell CRLF from the
     * closing "--".
     */
    private void initParse(final byte[] boundary) throws InvalidStreamException {
        // set start boundary
        startBoundary = new byte[TERMINATOR_STREAM.length + boundary.length + SEPARATOR_FIELD.length];
        System.arraycopy(TERMINATOR_STREAM, 0, startBoundary, 0, TERMINATOR_STREAM.length);
        System.arraycopy(boundary, 0, startBoundary, TERMINATOR_STREAM.length,boundary.length);
        System.arraycopy(SEPARATOR_FIELD, 0, startBoundary, TERMINATOR_STREAM.length + boundary.length, SEPARATOR_FIELD.length);

        // set next boundary
        nextBoundary = new byte[PREFIX_BOUNDARY.length + boundary.length];
        System.arraycopy(PREFIX_BOUNDARY, 0, nextBoundary, 0, PREFIX_BOUNDARY.length);
        System.arraycopy(boundary, 0, nextBoundary, PREFIX_BOUNDARY.length, boundary.length);

        try {
            // Reads from the channel now, so a stream without the start boundary fails
            // construction.
            skipPreamble();
        } catch (Exception e) {
            throw new InvalidStreamException("Boundary not found!", e);
        }
    }

    /**
     * Assemble delimiters for boundary "abc": start is "--abc" CRLF (7), next is CRLF "--abc" CRLF
     * (9), and end is CRLF "--abc--" (9).
     */
    private void initAssemble(final byte[] boundary) {
        // set start boundary
        startBoundary = new byte[TERMINATOR_STREAM.length + boundary.length + SEPARATOR_FIELD.length];
        System.arraycopy(TERMINATOR_STREAM, 0, startBoundary, 0, TERMINATOR_STREAM.length);
        System.arraycopy(boundary, 0, startBoundary, TERMINATOR_STREAM.length,boundary.length);
        System.arraycopy(SEPARATOR_FIELD, 0, startBoundary, TERMINATOR_STREAM.length + boundary.length, SEPARATOR_FIELD.length);

        // set next boundary
        nextBoundary = new byte[PREFIX_BOUNDARY.length + boundary.length + SEPARATOR_FIELD.length];
        System.arraycopy(PREFIX_BOUNDARY, 0, nextBoundary, 0, PREFIX_BOUNDARY.length);
        System.arraycopy(boundary, 0, nextBoundary, PREFIX_BOUNDARY.length, boundary.length);
        System.arraycopy(SEPARATOR_FIELD, 0, nextBoundary, PREFIX_BOUNDARY.length + boundary.length, SEPARATOR_FIELD.length);

        // set last boundary
        endBoundary = new byte[PREFIX_BOUNDARY.length + boundary.length + TERMINATOR_STREAM.length];
        System.arraycopy(PREFIX_BOUNDARY, 0, endBoundary, 0, PREFIX_BOUNDARY.length);
        System.arraycopy(boundary, 0, endBoundary, PREFIX_BOUNDARY.length, boundary.length);
        System.arraycopy(TERMINATOR_STREAM, 0, endBoundary, PREFIX_BOUNDARY.length + boundary.length, TERMINATOR_STREAM.length);
    }

    /**
     * <pre>
     * Boundary 값을 얻는다.
     * </pre>
     * 
     * @return the boundary
     */
    public byte[] getBoundary() {
        return boundary;
    }

    public long getContentLength() {
        long length = 0;
        if(multipartDataList != null) {
            // Counts nextBoundary after every part although assemble writes endBoundary last; both
            // have the same length, so the totals agree. Example with boundary "abc" and one
            // 128-byte part: 7 + 128 + 9 = 144. The result is zero when nothing was added.
            length += startBoundary.length;
            for (final MultipartData data : multipartDataList) {
                length += data.getPartLength();
                length += nextBoundary.length;
            }
        }

        return length;
    }

    /**
     * <pre>
     * Header 인코딩타입을 저장한다.
     * </pre>
     * 
     * @param headerEncoding
     */
    public void setHeaderEncoding(String headerEncoding) {
        this.headerEncoding = headerEncoding;
    }

    /**
     * <pre>
     * Header 인코딩 타입을 반환한다.
     * </pre>
     * 
     * @return the header encoding
     */
    public String getHeaderEncoding() {
        return headerEncoding;
    }

    /**
     * <pre>
     * Multipart stream data 가 구분자(boundary) 를 만날때까지 data 를 건너 뜀
     * </pre>
     * 
     * @throws IOException
     */
    public void skipPreamble() throws Exception {
        if( MultipartType.Parse != type)
            throw new IOException("Invalid Type! - [(Type)"+type+"]");

        // Reads until at least startBoundary.length bytes are buffered or the channel reports
        // nothing readable.
        channel.readNoWait(buffer);
        while(buffer.position() < startBoundary.length && channel.isReadable()){
            channel.readNoWait(buffer);
        }
        buffer.flip();

        int check = 0;
        // Scans the buffered bytes until startBoundary is matched. check counts consecutive
        // matches and resets to zero on a mismatch.
        for (; buffer.hasRemaining() && check < startBoundary.length; ) {
            if (startBoundary[check] == buffer.get()) {
                ++check;
            }
            else {
                check = 0;
            }
        }

        if(check != startBoundary.length)
            throw new IOException("There is no boundary data! - [(StartBoundary)"+new String(startBoundary)+"]");

        // The trailing CRLF of startBoundary is consumed, so the buffer now points at the first
        // part header.
        next = true;
    }

    /**
     * <pre>
     * byte 배열을 채널에 기록한다.
     * </pre>
     * 
     * @param b - data
     * @throws IOException
     * @see kr.obnetec.stream.multipart.MultipartStreamHandler#write(byte[], int, int)
     */
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * <pre>
     * byte 배열의 일부를 채널에 기록한다.
     * </pre>
     * 
     * @param b - data
     * @param off - offset
     * @param len - length
     * @throws IOException
     */
    public void write(byte[] b, int off, int len) throws IOException {
        channel.write(b, off, len);
    }

    /**
     * <pre>
     * Heder와 Contents Body를 정해진 규칙에 맞게 출력한다.
     * </pre>
     * 
     * @throws Exception
     */
    public void assemble()throws Exception{
        // Requires at least one add() call, since multipartDataList is otherwise null. Each part
        // is written as header bytes with the blank line, then the body, then nextBoundary, or
        // endBoundary for the last part.
        write( startBoundary );

        int partCnt = multipartDataList.size();
        for (int i = 0; i < partCnt; i++) {
            MultipartData data = multipartDataList.get(i);

            write( data.getHeaderByte() );

            // Other MultipartData types contribute only their header.
            if (data instanceof MultipartBinaryData) {
                write((byte[]) data.getContent());
            }
            else if (data instanceof MultipartInputStreamData) {
                byte[] temp = new byte[4096];
                InputStream in = (InputStream) data.getContent();

                try {
                    int read;
                    while ((in.available() > -1) && (read = in.read(temp)) != -1) {
                        write(temp, 0, read);
                    }
                } finally {
                    // The stream is closed after copying even when a write fails, so a stream part
                    // can be assembled only once.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                }
            }
            write( (partCnt - 1 != i)? nextBoundary:endBoundary );
        }

        if(buffer.position() != 0){
            channel.write(buffer.array(), 0, buffer.position());
        }
    }
    
    
    /**
     * <pre>
     * {@link #parse() Parse}할수 있는지의 유무를 확인한다.
     * </pre>
     * 
     * @return 성공시 {@code true} 아니면 {@code false}를 반환한다.
     */
    public boolean hasParse() {
        if(MultipartType.Parse != type){
            return false;
        }

        return next;
    }

    
    /**
     * <pre>
     * StreamData에서 Multipart 데이터를 Parsing한다.
     * </pre>
     * 
     * @return the multipart output stream data
     * @throws kr.obnetec.stream.multipart.InvalidStreamException the invalid stream exception
     */
    public MultipartOutputStreamData parse() throws InvalidStreamException {
        if(MultipartType.Parse != type)
            throw new InvalidStreamException("Invalid Type Access!");

        if(prevMultipart != null && !prevMultipart.completed){
            prevMultipart.getBody( null );
        }

        if(!next)
            throw new InvalidStreamException("Invalid Access!");

        // The first part starts right after the preamble, so only its header is read.
        if(prevMultipart == null){
            return prevMultipart = new MultipartOutputStreamData();
        }

        return prevMultipart = new MultipartOutputStreamData();
    }
    
    /**
     * <pre>
     * MultipartType.Assemble 타입일경우 Multipart Data Object를 추가한다.
     * </pre>
     * 
     * @param partData - the part data
     */
    public void add(MultipartData partData){
        if(multipartDataList == null){
            multipartDataList = new ArrayList<MultipartData>();
        }
        multipartDataList.add(partData);
    }

    /**
     * Closes the channel and every added part, ignoring failures from each.
     */
    public void close(){
        if(channel != null){
            try {
                channel.closeChannel();
            } catch (Exception e1) {
                // Ignore
            }
        }

        if(multipartDataList == null || multipartDataList.isEmpty())
            return;

        for (MultipartData e : multipartDataList) {
            try {
                e.close();
            } catch (Exception e1) {
                // Ignore
            }
        }
    }
    
    /**
     * <pre>
     * The Class MultipartOutputStreamData. 이 클래스는 MultipartStreamHandler에 종속적인 클래스이다.
     * </pre>
     */
    public class MultipartOutputStreamData extends MultipartData{

        /** The completed. */
        boolean completed;

        
        /**
         * <pre>
         * Instantiates a new multipart output stream data.
         * </pre>
         * 
         * @throws kr.obnetec.stream.multipart.InvalidStreamException the invalid stream exception
         */
        private MultipartOutputStreamData() throws InvalidStreamException {
            parseHeader();
        }

        /**
         * <pre>
         * HTTP Body Part에 해당하는 Header 정보를 Parsing 한다.
         * </pre>
         * 
         * @throws kr.obnetec.stream.multipart.InvalidStreamException 실패시 예외가 발생한다.
         */
        private void parseHeader() throws InvalidStreamException {
            if(headerValues == null)
                headerValues = new LinkedList<String>();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int headerSize = 0;

            try {
                // The counter advances on every pass, including passes that only refill the
                // buffer, so it bounds passes rather than header bytes.
                for (; headerSize++ < PART_HEADER_SIZE_MAX; ) {
                    if( headerSize == PART_HEADER_SIZE_MAX )
                        throw new InvalidStreamException("Overflow header! - [(MaxHeaderSize)"+PART_HEADER_SIZE_MAX+"]");

                    while(buffer.position() == 0 && channel.isReadable()){
                        buffer.clear();
                        int read = channel.readNoWait(buffer);
                        buffer.flip();
                        if(read > 0){
                            break;
                        }
                    }

                    // ..Field End..CRLF\r\n
                    if(!buffer.hasRemaining()){
                        // An exhausted buffer is emptied so the next pass can refill it from the
                        // channel.
                        buffer.limit(0);
                        continue;
                    }

                    byte by = buffer.get();
                    // CR bytes are dropped, and LF alone ends a header line.
                    if (SEPARATOR_FIELD[0] == by) {
                        continue;
                    }
                    else if (SEPARATOR_FIELD[1] == by) {
                        // An empty line ends the header block.
                        if (baos.size() == 0)
                            break;

                        if (headerEncoding != null){
                            try {
                                // Lines decode with headerEncoding if set; otherwise, or if it is
                                // unsupported, they use the platform default.
                                headerValues.add(baos.toString(headerEncoding));
                            } catch (UnsupportedEncodingException e) {
                                headerValues.add(baos.toString());
                            }
                        }
                        else{
                            headerValues.add(baos.toString());
                        }

                        baos = new ByteArrayOutputStream();
                        continue;
                    }
                    else {
                        baos.write(by);
                    }
                }
            } catch (Exception e) {
                throw new InvalidStreamException("Invalid Part Header! - [(HeaderSize)"+headerSize+"]", e);
            }
            finally{
                // Cleared even on success; only getBody sets it again, after finding the next
                // boundary.
                next = false;
            }
        }

        
        /**
         * <pre>
         * HTTP Body Part에 해당하는 Contents Body를 주어진 {@link java.io.OutputStream OutputStream}{@code os}에 기록한다.
         * </pre>
         * 
         * @param os - {@link java.io.OutputStream OutputStream}
         * @throws kr.obnetec.stream.multipart.InvalidStreamException 실패시 예외가 발생한다.
         */
        public void getBody(OutputStream os) throws InvalidStreamException {
            // A null os consumes and discards the body, advancing the stream to the next part.
            if(MultipartType.Parse != type){
                throw new InvalidStreamException("Invalid Type Access!");
            }

            int check = 0;
            try {
                ByteBuffer writeBuffer = ByteBuffer.allocate(4096);
                for(;check < nextBoundary.length;){
                    while(buffer.position() == 0 && channel.isReadable()){
                        buffer.clear();
                        int read = channel.readNoWait(buffer);
                        buffer.flip();
                        if(read > 0){
                            break;
                        }
                    }
                    if(!buffer.hasRemaining()){
                        buffer.limit(0);
                        continue;
                    }

                    byte by = buffer.get();
                    if(nextBoundary[check] == by){
                        ++check;
                    }
                    else if (SEPARATOR_FIELD[0] == by) {
                        check = 1;
                    }
                    else {
                        check = 0;
                    }



                    if(!writeBuffer.hasRemaining()){

                        // Boundary bytes matched before this byte stay in the buffer, so the
                        // boundary is never flushed as body.
                        writeBuffer.flip();
                        byte[] body = new byte[writeBuffer.limit() - Math.max(check - 1, 0)];
                        writeBuffer.get( body );

                        if(os != null){
                            os.write(body);
                        }
                        writeBuffer.compact();
                    }

                    // Boundary bytes are buffered too; the final write subtracts
                    // nextBoundary.length to leave them out.
                    writeBuffer.put( by );

                }

                if(writeBuffer.position() != 0 && os != null){
                    os.write(writeBuffer.array(), 0, writeBuffer.position() - nextBoundary.length);
                }

                if(check == nextBoundary.length){
                    byte[] nextByte = new byte[2];
                    // The two bytes after the boundary are "--" for the last part or CRLF before
                    // the next header. If fewer than two are buffered, more are read; if none
                    // come, BufferUnderflowException is reported as InvalidStreamException.
                    while(buffer.remaining() < nextByte.length && channel.isReadable()){
                        buffer.compact();
                        channel.readNoWait(buffer);
                        buffer.flip();
                    }
                    buffer.get( nextByte );
                    next = !isTerminate(nextByte);
                }
            }
            catch (Exception e) {
                next = false;
                throw new InvalidStreamException("Invalid Part Body!", e);
            }
            finally{
                // Set even when reading fails, marking the body as consumed.
                completed  = true;
            }
        }

        /**
         * <pre>
         * HTTP Body Part Stream 종료유무를 확인한다.
         * </pre>
         * 
         * @param nextByte - the next byte
         * @return 종료되었으면 {@code true} 아니면 {@code false}를 반환한다.
         */
        private boolean isTerminate(byte[] nextByte){
            // "--" right after a boundary marks the closing delimiter.
            if(nextByte[0] == TERMINATOR_STREAM[0] &&
                    nextByte[1] == TERMINATOR_STREAM[1]){
                return true;
            }
            return false;
        }
    }

}
