/*
 * Limits reads from an IOChannel to one HTTP message body, as described by the given header. With
 * a positive Content-Length it counts bytes and stops at that count; with chunked transfer coding
 * it parses chunk size lines and strips the separators; otherwise it reads the channel as is.
 * Progress is kept in the stream session map under readLength, chunkRemain and chunkDone, so state
 * carries over between read calls. readContent collects the rest of the body once and caches it,
 * and closeStream drains what is left and fires the EOF callback.
 */
package kr.obnetec.net.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.Map;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.net.ContentReader;
import kr.obnetec.net.IOChannel;
import kr.obnetec.net.IOChannelInputStream;
import kr.obnetec.net.NetData;
import kr.obnetec.util.EnUtility;

/**
 * HTTP 입력 Stream 클래스. 본문 범위까지만 읽도록 한다.
 *
 */
public class HttpInputStream extends IOChannelInputStream implements ContentReader {
	private HttpHeader header;

    /** 현재까지 읽은 내용 */
    private byte[] contents;
	
	public HttpInputStream(IOChannel channel, HttpHeader header) {
		super(channel);
		this.header = header;
	}
	
	/**
	 * With a positive Content-Length this is the count still unread, e.g. 500 declared minus 120
	 * already read gives 380.
	 */
	@Override
	public int available() throws IOException {
		// Content-Length 가 존재하는 경우 해당 값을 리턴한다.
		int cLength = header.getContentLength();
        if(cLength > 0) {
            Integer temp = (Integer)getStreamSession().get("readLength");
            return cLength - (temp != null ? temp : 0);
        }
        
		// 알 수 없는 경우 상위 클래스의 값을 리턴
        return super.available();
	}

	public int read() throws IOException {
		byte[] buffer = new byte[1];
		int rc = read(buffer, 0, 1);
		if(rc < 0) return -1;
		return buffer[0] & 0xFF;
	}
	
	public int read(byte[] buff) throws IOException {
		return this.read(buff, 0, buff.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int readLength = 0;
		if(length <= 0) return readLength;
		
		HttpHeader header = this.header;
		if(header == null) return readLength;

		Map<String, Object> session = getStreamSession();
		int contentLength = header.getContentLength();
		// A Content-Length of 0, like a missing or non-numeric one (-1), takes the else branch.
		// Here each read is clamped to the bytes left, so nothing past the body is taken from the
		// channel.
		if(contentLength > 0) {
			Integer temp = (Integer)session.get("readLength");
			int beforeReadLength = (temp != null ? temp : 0); 
			if(beforeReadLength >= contentLength) return -1;

			IOChannel channel = getChannel();
			if(channel == null) throw new ClosedChannelException();
			
            // Content 길이가 존재하는 경우는 정해진 길이 만큼만 처리
			// Offset 처리
			readLength = channel.read(buffer, offset, Math.min(length, contentLength - beforeReadLength));
			if(readLength >= 0) {
				int totalRead = beforeReadLength + readLength;
				session.put("readLength", totalRead);
				
				// The EOF callback fires on the read that reaches exactly the declared length.
				if(totalRead == contentLength) {
					fireEofCallback();
				}
			}
		}
		else {
			// chunk 방식인 경우
			if(header.isChunked()) {
				// chunkDone is set once the zero-size chunk has been consumed; later reads then
				// report end of body.
				Boolean done = (Boolean)session.get("chunkDone");
				// 이미 끝인 경우
				if(done != null && done) return -1;
				
				// chunkRemain holds the unread part of a chunk from an earlier call and is served
				// first. With chunk size 500 and a 100-byte buffer, the first call leaves 400 here
				// and the next call copies those 400 before reading a new size line.
				Integer hChunkRemain = (Integer)session.get("chunkRemain");
				if(hChunkRemain != null) {
					int chunkRemain = hChunkRemain;
					IOChannel remainChannel = getChannel();
					if(remainChannel == null) throw new ClosedChannelException();
					
					int cpLength = Math.min(length, chunkRemain);
					// Offset 처리
					int rc = remainChannel.read(buffer, offset, cpLength);
					if(rc != cpLength) {
						throw new IOException(Messages.getString("HttpPacketFormat.invalidChunk", chunkRemain, rc));
					}
					readLength += cpLength;
					chunkRemain -= cpLength;
					offset += cpLength;
					length -= cpLength;

					// When the chunk is used up, the CRLF after its data must follow as a blank
					// line.
					if(chunkRemain <= 0) {
						session.remove("chunkRemain");
						// 개행 문자 제거
						String blank = remainChannel.readLine(HttpHeader.ENCODING);
						if(!EnUtility.isBlank(blank))
							throw new IOException(Messages.getString("HttpPacketFormat.invalidChunkEncoding", blank));
					}
					else {
						session.put("chunkRemain", chunkRemain);
					}
					
					if(length <= 0) return cpLength;
				}
				
                // 데이터를 읽지만 처리된 양 만큼만 넘긴다.
				IOChannel channel;
	    		while(true) {
	    			channel = getChannel();
	    			if(channel == null) throw new ClosedChannelException();

	    			// Each pass reads one hex size line; a size of 0 marks the last chunk and ends
	    			// the loop.
	    			String lenTxt = channel.readLine(HttpHeader.ENCODING);
	    			// 크기를 16진 문자열로 표시
	    			int len = Integer.parseInt(lenTxt, 16);
	    			// 크기를 다 받은 경우
	    			if(len <= 0) break;

	    			int cpLength = Math.min(length, len);
					// Offset 처리
	        		int rc = channel.read(buffer, offset, cpLength);
	        		if(rc != cpLength) {
	            		throw new IOException(Messages.getString("HttpPacketFormat.invalidChunk", len, rc));
	        		}
					readLength += cpLength;
					offset += cpLength;
					length -= cpLength;

				    // 아직 다 읽지 못했다면 현재 청크 잔여를 이후로 넘겨준다.
				    if(len - cpLength > 0) {
                        // The buffer filled partway through this chunk, so the rest is saved for
                        // the next call and its trailing CRLF is left unread.
                        session.put("chunkRemain", len - cpLength);
                        break;
				    }

	        		// 개행 문자 제거
	    			String blank = channel.readLine(HttpHeader.ENCODING);
	    			if(!EnUtility.isBlank(blank))
	            		throw new IOException(Messages.getString("HttpPacketFormat.invalidChunkEncoding", blank));

					if(length <= 0) {
					    break;
					}
	    		}
				// Buffer full exactly at a chunk boundary: return now, and the next call reads the
				// next size line.
				if(length <= 0) return readLength;

				// 개행 문자 제거
				String blank = channel.readLine(HttpHeader.ENCODING);
    			// The line after the zero-size chunk must be blank, so a trailer header line
    			// raises IOException.
    			if(!EnUtility.isBlank(blank))
            		throw new IOException(Messages.getString("HttpPacketFormat.invalidChunkEncoding", blank));
    			
    			session.remove("chunkRemain");
				session.put("chunkDone", true);
				fireEofCallback();
				// Bytes gathered before the last chunk are returned now and the next call sees
				// chunkDone; with none, end of body is reported at once.
				if(readLength == 0) return -1;
			}
			// 길이를 알 수 없는 경우 채널에서 그대로 읽기
			else {
				// With neither a positive length nor chunking, the body is unbounded and reads
				// come straight from the channel.
				IOChannel channel = getChannel();
				if(channel == null) throw new ClosedChannelException();
		    	readLength = channel.read(buffer, offset, length);
			}
		}
		return readLength;
	}

	/**
	 * Reads one line byte by byte through the bounded read, ending at LF or CRLF, neither of which
	 * is kept; a CR not followed by LF is kept along with the next byte. count includes
	 * terminators, so a bare CRLF returns an empty string while end of body with nothing read
	 * returns null.
	 */
	public String readLine(String encoding) throws IOException {
        BaseSocketChannel socketChannel = null;
        IOChannel channel = getChannel();
        if(channel instanceof BaseSocketChannel) {
            socketChannel = (BaseSocketChannel)channel;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int count = 0;
        while(true) {
            if(socketChannel != null)
                socketChannel.prepareReadBuffer();
            
            int ch = read();
            if(ch == -1) break;
            
            if(ch == HttpHeader.OD) {
                int ch2 = read();
                if(ch2 == -1) break;
                
                if(ch2 == HttpHeader.OA) {
                    count += 1;
                    break;
                }
                baos.write(ch);
                baos.write(ch2);
                count += 2;
                continue;
            }
            else if(ch == HttpHeader.OA){
                count += 1;
                break;
            }
            baos.write(ch);
            count += 1;
        }
        
        if(count > 0) {
            return (! EnUtility.isBlank(encoding) ? baos.toString(encoding) : baos.toString());  
        }
        return null;
	}

    public byte[] readContent() throws IOException {
        return readContent(new ByteArrayOutputStream());
    }
    
    /**
     * Reads the body to its end in 4096-byte steps and caches the result under the lock, so later
     * calls return the same array. With a null output stream the bytes are discarded and contents
     * becomes an empty array.
     */
    private byte[] readContent(ByteArrayOutputStream baos) throws IOException {
        if(isClosed()) {
            throw new ClosedChannelException();
        }
        
        synchronized (this) {
	        // 이미 Content를 읽은 경우
	        if(contents != null) return contents;
	        
	        // 본문 끝까지 읽어서 하나의 Packet으로 만들어서 처리 시도
	        byte[] buffer = new byte[4096];
	        try {
	            while(true) {
	                int rc = read(buffer, 0, buffer.length);
	                if(rc <= 0) break;
	                if(rc == 0) continue;
	                if(baos != null) baos.write(buffer, 0, rc);
	            }
	        }
	        catch(EOFException ignore) {
	        }
	        
	        if(baos != null) {
	            contents = baos.toByteArray();
	        }
	        else {
	            contents = new byte[0];
	        }
        }
        return contents;
    }

	/**
	 * Wraps the bytes with the given type and encoding into netData, or into a new NetData when it
	 * is null; contentLength is 0 for null bytes.
	 */
	public NetData deserialize(byte[] binary,
							   NetData netData,
							   String contentType,
							   String contentEncoding) throws Exception {
    	netData = (netData != null ? netData : new NetData());
    	netData.content = binary;
    	netData.contentType = contentType;
    	netData.contentEncoding = contentEncoding;
    	netData.contentLength = (binary != null ? binary.length : 0);
		return netData;
	}
	
	/**
	 * Drains the unread body so the next message on the channel starts at its first line. A closed
	 * channel is ignored and other failures are logged as warnings before the EOF callback fires.
	 */
	public void closeStream() {
	    // HttpInputStream close시 Body에 남은 데이터를 읽어서 버린다.
        try {
            readContent(null);
        }
        catch(ClosedChannelException ignore) {
        }
        catch(final Exception e) {
            ILogger logger = BaseLogger.getContextLogger();
            if(logger != null && logger.isWarn()) {
                logger.warn(BaseLogger.makeErrorMessage(Messages.getString("HttpPacketFormat.garbageReadFail", getChannel()), e), e);
            }
        }
        fireEofCallback();
	}
}
