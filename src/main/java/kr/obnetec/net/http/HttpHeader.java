package kr.obnetec.net.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.obnetec.common.TitledMap;
import kr.obnetec.net.IOChannel;
import kr.obnetec.net.LineProvider;
import kr.obnetec.util.EnUtility;

/**
 * HTTP HEADER 패킷(HTTP START LINE 정보 포함) 및 공통으로 사용되는 데이터를 보유한다.
 *
 */
public abstract class HttpHeader {
    public static final int OD = '\r';
    public static final int OA = '\n';
    
    private static final String HEADER_SEPA = ":";
    
    public static final String END_OF_LINE = "\r\n";
    
    /** packet 문자열 인코딩 */
    public static final String ENCODING = "iso-8859-1";
    public static final byte[] END_OF_LINE_BINARY = END_OF_LINE.getBytes();
    
    /** 끝에 처리에 쓰이는 0 정보 */
	public static final byte[] CHUNK_END = "0\r\n\r\n".getBytes();

	public static final String TYPE_REQ = "REQUEST";
	public static final String TYPE_RES = "RESPONSE";
	
    public static final String DEFAULT_VERSION = "HTTP/1.1";
    
    /** HTTP/1.1 HEADER 이름 상수 */
    public static final String HEADER_NAME_HOST = "Host";
    /** HTTP/1.1 HEADER 이름 상수 */
    public static final String HEADER_NAME_CONTENT_TYPE = "Content-Type";
    /** HTTP/1.1 HEADER 이름 상수 */
    public static final String HEADER_NAME_CONTENT_LENGTH = "Content-Length";
    /** HTTP/1.1 HEADER 이름 상수 */
    public static final String HEADER_NAME_USER_AGENT = "User-Agent";

    /** HTTP/1.1 HEADER 이름 상수 */
    public static final String HEADER_NAME_CONNECTION = "Connection";
    /** HTTP/1.1 HEADER 이름 상수 */
    public static final String HEADER_NAME_TRANSFER_ENCODING = "Transfer-Encoding";
    /** HTTP/1.1 HEADER 이름 상수 */
    public static final String HEADER_NAME_ACCEPT_ENCODING = "Accept-encoding";
    /** HTTP/1.1 HEADER 이름 상수 */
    public static final String HEADER_NAME_CONTENT_ENCODING = "Content-Encoding";
    /** HTTP/1.1 HEADER 이름 상수 */
    public static final String HEADER_NAME_AUTHORIZATION = "Authorization";
    
    public static final String PROPS_NAME_VERSION = "version";
    
    /** HTTP 버전 */
    protected String version = DEFAULT_VERSION;
    
    /** HTTP/1.1 HEADER 라인 정보들 */
    protected List<String> headerValues;
    
    /** HTTP 헤더 전체 byte 길이 */
    protected int length;
	
    /**
     * 초기화를 수행한다.
     * @param properties 초기화를 위한 파라미터 맵
     * @throws Exception 초기화 처리 에러
     */
    public void init(Map<String, String> properties) throws Exception {
        // 버전 정보
        setVersion(properties.get(PROPS_NAME_VERSION));
        
        // 헤더 정보
        String text = properties.get("header");
        if(text != null) {
            headerValues = new ArrayList<String>();
            for(String line : EnUtility.splitString2(text, '\n')) {
                headerValues.add(line);
            }
        }
        else {
            headerValues = null;
        }
    }
    
    /**
     * 맵 값의 정합성을 검사한다.
     * @return 정합성 오류 메시지. null인 경우는 에러가 아니다. 
     */
	public String validateError() {
		if(version == null) {
			return Messages.getString("HttpHeader.httpVersionIsNull");
		}
		if(!version.startsWith("HTTP")) {
			return Messages.getString("HttpHeader.invaludHttpVersion", version);
		}
		return null;
	}

    /**
     * 맵 값의 정합성을 검사하여 경고 메시지를 리턴한다.
     * @return 경고 메시지. null인 경우는 경고가 아니다. 
     */
    public String validateWarning() {
    	return null;
    }
	
	/**
	 * 패킷의 종류를 리턴한다.
	 * @return 패킷의 종류
	 */
    public String getType() {
    	if(this instanceof HttpRequestHeader) {
    		return TYPE_REQ;
    	}
    	else if(this instanceof HttpResponseHeader) {
    		return TYPE_RES;
    	}
    	return null;
    }

    /**
     * First Line 값을 리턴한다.(예: GET /a.jsp HTTP/1.1)
     * @param buffer First line 값을 만들기 버퍼
     * @throws IOException IO 핸들링 에러
     */
    public abstract void getFirstLine(StringBuffer buffer) throws IOException;

    /**
     * First Line 값을 읽어들여 처리한다.
     * @param firstLine First line 값
     * @param tokens 토큰 값
     * @throws IOException IO 핸들링 에러
     */
    public abstract void parseFirstLine(String firstLine, String[] tokens) throws IOException;

    /**
     * 헤더 정보 문자열 값을 리턴한다.
     * @return 헤더 정보 문자열 값
     * @throws IOException IO 핸들링 에러
     */
	public String getHeaderText() throws IOException {
		StringBuffer buffer = new StringBuffer();
		getFirstLine(buffer);
		buffer.append(END_OF_LINE);
		
		if(headerValues != null) {
			for(int i = 0; i < headerValues.size(); i++) {
				buffer.append(headerValues.get(i)).append(END_OF_LINE);
			}
		}
		// 헤더 끝 의사표시
		buffer.append(END_OF_LINE);
		return buffer.toString();
	}
	
	/**
	 * 헤더 정보를 전송한다.
	 * @param channel 전송 채널
	 * @return 전송한 byte 길이
	 * @throws IOException IO 핸들링 에러
	 */
	public int send(IOChannel channel) throws IOException {
		String header = getHeaderText();
		byte[] headerData = header.getBytes(ENCODING);
		channel.write(headerData);
		return headerData.length;
	}
	
	/**
	 * 헤더 정보를 읽어들여 처리한다.
	 * @param firstLine First line 값
	 * @param channel 읽어들일 채널
	 * @throws IOException IO 핸들링 에러
	 */
    public void receive(String firstLine, LineProvider channel) throws IOException {
    	String line = firstLine;
    	if(EnUtility.isBlank(line)) {
        	throw new IOException(Messages.getString("HttpHeader.invalidFirstLine", line));
    	}

        // First Line 처리
    	String[] tokens = EnUtility.splitString(line, ' ');
    	if(tokens.length < 2) {
        	throw new IOException(Messages.getString("HttpHeader.invalidFirstLine", line));
    	}
        parseFirstLine(line, tokens);

        // 헤더 정리
        while(true) {
			line = channel.readLine(ENCODING);
			if(EnUtility.isBlank(line)) break;
			// HEADER NAME : VALUE 형식의 정보
			length += line.getBytes(ENCODING).length + END_OF_LINE_BINARY.length;
			if(headerValues == null) {
				headerValues = new ArrayList<String>();
			}
			headerValues.add(line);
        }
        length += END_OF_LINE_BINARY.length;
    }

    /**
     * 헤더 정보를 읽어들여 처리한다.
     * @param channel 읽어들일 채널
     * @return 처리한 헤더 정보 객체
     * @throws IOException IO 핸들링 에러
     */
	public static HttpHeader makeHttpHeader(LineProvider channel) throws IOException {
		String line = channel.readLine(ENCODING);

        HttpHeader header = null;
        // HTTP로 시작하면 response packet, 아니면 request packet
        if(line.startsWith("HTTP")) {
        	header = new HttpResponseHeader();
        }
        else {
        	header = new HttpRequestHeader();
        }
        header.length = line.getBytes().length + END_OF_LINE_BINARY.length;
        header.receive(line, channel);
    	return header;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
    public String toString() {
		return version;
    }
	
	/**
	 * 컨텐츠 길이를 설정한다.(일반 설정시)
	 * @param length 컨텐츠 길이
	 */
	public void setContentLength(long length) {
		removeHeader(HEADER_NAME_TRANSFER_ENCODING);
		setHeader(HEADER_NAME_CONTENT_LENGTH, length +"");
	}
	
    /**
     * 컨텐츠 길이를 설정한다.(Chuck 설정시)
     */
	public void setChunked() {
		removeHeader(HEADER_NAME_CONTENT_LENGTH);
		setHeader(HEADER_NAME_TRANSFER_ENCODING, "chunked");
	}
	
	/**
	 * 본문이 존재하는지를 리턴한다.
	 * @return 본문 존재하면 true
	 */
	public boolean isContentExist() {
		int cLength = getContentLength();
		if(cLength < 0) {
    		String header = getHeaderValue(HEADER_NAME_TRANSFER_ENCODING);
    		if(!EnUtility.isBlank(header)) {
    			return true;
    		}
    	}
		// 데어터 길이가 0보다 크면
		if(cLength > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 컨텐츠 길이를 잭득한다.
	 * @return 컨텐츠 길이를 잭득한다.
	 */
	public int getContentLength() {
    	String header = getHeaderValue(HEADER_NAME_CONTENT_LENGTH);
    	if(EnUtility.isNumber(header)) {
    		return Integer.parseInt(header);
    	}
    	return -1;
	}
	
    /**
     * Chunk 여부를 리턴한다.
     * @return Chunk 여부
     */
	public boolean isChunked() {
		String value = getHeaderValue(HEADER_NAME_TRANSFER_ENCODING);
		if(EnUtility.isBlank(value)) return false;

		for(String token : EnUtility.splitString3(value, ',')) {
			if("chunked".equalsIgnoreCase(token)) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * 클라이언트가 gzip을 지원하는지 여부를 리턴한다.
     * @return gzip 지원 여부
     */
	public boolean isAcceptEncodingGziped() {
		String value = getHeaderValue(HEADER_NAME_ACCEPT_ENCODING);
		if(value != null) {
			for(String token : EnUtility.splitString3(value, ',')) {
				if("gzip".equalsIgnoreCase(token)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
     * 서버가 gzip을 지원하는지 여부를 리턴한다.
	 * @return gzip 지원 여부
	 */
	public boolean isGziped() {
		String value = getHeaderValue(HEADER_NAME_CONTENT_ENCODING);
		if(EnUtility.isBlank(value)) return false;
		
		return "gzip".equalsIgnoreCase(value);
	}
	
	/**
	 * Connection 헤더가 close 인가를 리턴한다.
	 * @return Connection 헤더가 close 인가
	 */
	public boolean isClosed() {
		return "close".equalsIgnoreCase(getHeaderValue(HEADER_NAME_CONNECTION));
	}
	
	/**
	 * 문서의 컨텐츠 타입을 설정한다.
	 * @param type 컨텐츠 타입 문자열
	 */
	public void setContentType(String type) {
		setHeader(HEADER_NAME_CONTENT_TYPE, type);
	}
	
	/**
	 * 문서의 컨텐츠 타입을 리턴한다.
	 * @return 문서의 컨텐츠 타입
	 */
	public String getContentType() {
		return getHeaderValue(HEADER_NAME_CONTENT_TYPE);
	}
	
	/**
	 * 문서의 컨텐츠 타입(Contet-Encoding이 있는 경우 제거한 것) String 값을 리턴한다.
	 * @return 문서의 컨텐츠 타입(Contet-Encoding이 있는 경우 제거한 것) String 값
	 */
	public String getContentTypeOnly() {
		String type = getHeaderValue(HEADER_NAME_CONTENT_TYPE);
		if(type != null) {
			int idx = type.indexOf(";");
			if(idx != -1) {
				type = type.substring(0, idx);
			}
			type = type.trim();
		}
		return type;
	}
	
	/**
	 * 문서의 컨텐츠 타입에 지정된 charset encoding을 리턴한다.
	 * @return 문서의 charset encoding(없는 경우 null)
	 */
	public String getContentEncoding() {
		return getContentEncoding(getContentType(), null);
	}
	
	/**
	 * contentType에서 Content Type을 추출한다.
	 * @param contentType Content Type값 포함된 문자열
	 * @param defaultValue 기본값
	 * @return Content Type(예:text/html) 
	 */
	public static String getContentType(String contentType, String defaultValue) {
		if(contentType != null) {
			// 혹시라도 charset 값이 있다면 제외
			int idx = contentType.indexOf(";");
			if(idx != -1) {
				contentType = contentType.substring(0, idx);
			}
			return contentType.trim();
		}
		return defaultValue;
	}
	
	/**
	 * contentType에서 Encdoing 문자열(예:euc-kr)을 추출한다.
	 * @param contentType Encdoing 문자열 포함된 문자열
	 * @param defaultValue 기본값
	 * @return Encdoing 문자열(예:euc-kr) 
	 */
	public static String getContentEncoding(String contentType, String defaultValue) {
		if(contentType != null) {
			int idx = contentType.toLowerCase().indexOf("charset=");
			if(idx != -1) {
				idx += 8; // "charset=".length();
				int idx2 = contentType.indexOf(";", idx);
				
				return contentType.substring(idx, (idx2 == -1 ? contentType.length() : idx2)).trim();
			}
		}
		return defaultValue;
	}
	
	/**
	 * 항목값들이 존재한다면 최대한 유지하고 지정 값을 추가한다.
	 * @param name 항목명
	 * @param value 항목값(항목값이 null인 경우는 처리되지 않는다)
	 */
	public void addHeader(String name, String value) {
		if(EnUtility.isBlank(name)) return;
		
		if(headerValues == null) {
			headerValues = new ArrayList<String>();
		}
		if(!EnUtility.isBlank(value)) {
			headerValues.add(name + HEADER_SEPA + " " + value);
		}
	}

    /**
     * 항목값들이 존재한다면 최대한 유지하고 지정 값을 추가한다.
     * @param name 항목명
     * @param values 항목값(항목값이 null인 경우는 처리되지 않는다)
     */
    public void addHeaders(String name, String[] values) {
        if(EnUtility.isBlank(name)) return;
        
        if(headerValues == null) {
            headerValues = new ArrayList<String>();
        }
        for(String value : values) {
            if(!EnUtility.isBlank(value)) {
                headerValues.add(name + HEADER_SEPA + " " + value);
            }
        }
    }
    
	/**
	 * 항목값들이 존재한다면 삭제하고 지정 값으로 교체한다.
	 * @param name 항목명
	 * @param value 항목값(항목값이 null인 경우는 처리되지 않는다)
	 */
	public void setHeader(String name, String value) {
		if(EnUtility.isBlank(name)) return;

		if(headerValues == null) {
			headerValues = new ArrayList<String>();
		}
		else {
			removeHeader(name);
		}
		if(!EnUtility.isBlank(value)) {
			headerValues.add(name + HEADER_SEPA + " " + value);
		}
	}
	
	/**
	 * 항목값들에 지정 이름이 존재하는지 여부를 리턴한다.
	 * @param name 항목명
	 * @return 존재한다면 true
	 */
	public boolean existHeader(String name) {
		if(headerValues == null) return false;
		if(EnUtility.isBlank(name)) return false;
		
		name = name + HEADER_SEPA;
		name = name.toLowerCase();
		for(int i = headerValues.size() - 1; i >= 0; i--) {
			String line = headerValues.get(i);
			if(line.toLowerCase().startsWith(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 항목값들에 지정 이름이 존재한다면 제거한다.
	 * @param name 항목명
	 */
	public void removeHeader(String name) {
		if(headerValues == null) return;
		if(EnUtility.isBlank(name)) return;
		
		name = name + HEADER_SEPA;
		name = name.toLowerCase();
		for(int i = headerValues.size() - 1; i >= 0; i--) {
			String line = headerValues.get(i);
			// 항목명으로 시작하면 모두 제거한다.
			if(line.toLowerCase().startsWith(name)) {
				headerValues.remove(i);
			}
		}
	}
	
	/**
	 * 헤더 이름 배열을 리턴한다.
	 * @return 헤더 이름 배열
	 */
    public String[] getHeaderNames() {
        if(headerValues == null) return null;
        
        Set<String> nameSet = new LinkedHashSet<String>();
        for(int i = 0; i < headerValues.size(); i++) {
            String line = headerValues.get(i);
            int idx = line.indexOf(HEADER_SEPA);
            if(idx != -1) {
                nameSet.add(line.substring(0, idx));
            }
            else {
                nameSet.add(line);
            }
        }
        return nameSet.toArray(new String[nameSet.size()]);
    }

    /**
     * 헤더 라인 배열을 리턴한다.
     * @return 헤더 라인 배열
     */
    public String[] getHeaderLines() {
        if(headerValues != null) {
            return headerValues.toArray(new String[headerValues.size()]);
        }
        return null;
    }
    
    /**
     * 헤더 라인들을 하나의 스트링으로 만들어서 리턴한다.
     * @return 모든 recode의 값을 한 문자열로 하여 리턴한다.
     */
    public String toStringHeader() {
        StringBuffer buffer = new StringBuffer();
        if(headerValues != null) {
            for(int i = 0; i < headerValues.size(); i++) {
                if(i > 0) {
                    buffer.append(END_OF_LINE);
                }
                buffer.append(headerValues.get(i));
            }
        }
        return buffer.toString();
    }

	/**
	 * 지정 항목의 모든 값을 배열로 만들어서 리턴한다.
	 * @param name 항목명
	 * @return 지정 항목의 모든 값 배열(작성된 것과 동일하게 순서를 유지한다)
	 */
	public String[] getHeaderValues(String name) {
		if(headerValues == null) return null;

		name = name + HEADER_SEPA;
		name = name.toLowerCase();
		List<String> valueSet = new ArrayList<String>();
		for(int i = 0; i < headerValues.size(); i++) {
			String line = headerValues.get(i);
			if(line.toLowerCase().startsWith(name)) {
				int idx = line.indexOf(HEADER_SEPA);
				if(idx != -1) {
					valueSet.add(line.substring(idx + HEADER_SEPA.length()).trim());
				}
			}
		}
		return valueSet.toArray(new String[valueSet.size()]);
	}

	/**
	 * 지정 항목의 첫 번째 값을 리턴한다.
	 * @param name 항목명
	 * @return 지정 항목의 첫 번째 값
	 */
	public String getHeaderValue(String name) {
		if(headerValues == null) return null;

		name = name + HEADER_SEPA;
		name = name.toLowerCase();
		for(int i = 0; i < headerValues.size(); i++) {
			String line = headerValues.get(i);
			if(line.toLowerCase().startsWith(name)) {
				int idx = line.indexOf(HEADER_SEPA);
				if(idx != -1) {
					return line.substring(idx + HEADER_SEPA.length()).trim();
				}
			}
		}
		return null;
	}

    /**
     * 헤더 값 건수를 뱉는다.
     * @return 헤더 값 건수
     */
    public int getHeaderValueCount() {
        return (headerValues != null ? headerValues.size() : 0);
    }

	/**
	 * 헤더 정보를 삭제한다.
	 */
	public void clearHeader() {
		if(headerValues != null) {
			headerValues.clear();
			headerValues = null;
		}
	}

    /**
     * HTTP 버전을 리턴한다.
     * @return HTTP 버전
     */
    public String getVersion() {
        return version;
    }

    /**
     * HTTP 버전을 설정한다.
     * @param version HTTP 버전
     */
    public void setVersion(String version) {
        this.version = version;
        if(EnUtility.isBlank(version)) {
            this.version = DEFAULT_VERSION;
        }
    }

    /**
     * First line 문자열을 리턴한다.
     * @return First line 문자열(예: GET /a.jsp HTTP/1.1)
     */
    public String getFirstLine() {
		StringBuffer buffer = new StringBuffer();
    	try {
			getFirstLine(buffer);
		} catch (Exception ignore) {
		}
		return buffer.toString();
    }

    /**
     * 헤더 항목 맵을 리턴한다.
     * @param map 헤더 항목 맵을 설정할 대상 맵
     * @return map 의 "" 항목으로 넣은 First line 맵
     */
    @SuppressWarnings("unchecked")
    public Map getHeaderValue(Map<String, Object> map) {
		TitledMap firstLine = new TitledMap(getFirstLine());
		firstLine.put(HttpHeader.PROPS_NAME_VERSION, version);
		map.put("", firstLine);

    	// 헤더 값만 설정
		String[] names = getHeaderNames();
		if(names != null && names.length > 0) {
			for(String name : names) {
				String[] values = getHeaderValues(name);
				if(values == null) {
					map.put(name, null);
				}
				else if(values.length == 1) {
					map.put(name, values[0]);
				}
				else {
					List<String> list = new ArrayList<String>();
					for(String value : values)
						list.add(value);
					map.put(name, list);
				}
			}
		}
		return firstLine;
    }

    /**
     * 헤더길이를 리턴한다.
     * @return 헤더길이
     */
    public int getLength() {
    	return length;
    }
}
