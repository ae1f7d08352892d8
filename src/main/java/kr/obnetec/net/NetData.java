package kr.obnetec.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.obnetec.google.gson.Gson;
import kr.obnetec.net.http.URLEncodeObject;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.EnDOMParser;
import kr.obnetec.xml.XMLUtility;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 네트웍 데이터 정보
 * <BR>
 */
public class NetData
{

	/**
	 * CONSTANT:CONTENT_TYPE_NOTASSIGNED
	 */
	public static final String CONTENT_TYPE_NOTASSIGNED = "NOTASSIGNED";
	/**
	 * CONSTANT:CONTENT_TYPE_BINARY
	 */
	public static final String CONTENT_TYPE_BINARY = "STREAM";
	/**
	 * CONSTANT:CONTENT_TYPE_XML
	 */
	public static final String CONTENT_TYPE_XML = "XML";
	/**
	 * CONSTANT:CONTENT_TYPE_JSON
	 */
	public static final String CONTENT_TYPE_JSON = "JSON";
	/**
	 * CONSTANT:CONTENT_TYPE_FORM_DATA
	 */
	public static final String CONTENT_TYPE_FORM_DATA = "FORM_DATA";

	/**
	 * 지원하는 CONTENT TYPE 정보<BR>
	 * STREAM<BR>
	 * XML<BR>
	 * JSON<BR>
	 * FORM_DATA<BR>
	 */
	public static final String[] CONTENT_TYPES = { CONTENT_TYPE_NOTASSIGNED, CONTENT_TYPE_BINARY, CONTENT_TYPE_XML, CONTENT_TYPE_JSON, CONTENT_TYPE_FORM_DATA};

	/**
	 * 지원하는 CONTENT TYPE의 이름<BR>
	 * STREAM<BR>
	 * XML<BR>
	 * JSON<BR>
	 * FORM_DATA<BR>
	 */
	public static final String[] CONTENT_TYPE_NAMES = { "", Messages.getString("NetData.3"), Messages.getString("NetData.4"), Messages.getString("NetData.5"), Messages.getString("NetData.6")};

	/**
	 * CONTENT TYPE과 그에 해당하는 W3C의 TYPE 정보
	 */
	public static final Map<String, String> W3C_CONTENT_TYPE_TABLE = new HashMap<String, String>();
	/**
	 * NOTASSIGNED has no entry, so a lookup for it returns null.
	 */
	static
	{
		W3C_CONTENT_TYPE_TABLE.put(CONTENT_TYPE_BINARY, "application/octet-stream");
		W3C_CONTENT_TYPE_TABLE.put(CONTENT_TYPE_XML, "text/xml");
		W3C_CONTENT_TYPE_TABLE.put(CONTENT_TYPE_JSON, "application/json");
		W3C_CONTENT_TYPE_TABLE.put(CONTENT_TYPE_FORM_DATA, "application/x-www-form-urlencoded");
	}
	/**
	 * 기본 W3C CONTENT TYPE <BR>
	 * application/json
	 */
	public static final String DEFAULT_W3C_CONTENT_TYPE = "application/json";
	/**
	 * W3C의 TYPE과 그에 해당하는 CONTENT TYPE 정보
	 */
	public static final Map<String/*W3C TYPE*/, String/*CONTENT TYPE*/> W3C_CONTENT_TYPE_MAP_TABLE = new HashMap<String, String>();
	/**
	 * This mapping is many-to-one: both application/xml and text/xml map to XML. Going back
	 * through W3C_CONTENT_TYPE_TABLE, XML always becomes text/xml.
	 */
	static
	{
		W3C_CONTENT_TYPE_MAP_TABLE.put("application/octet-stream", CONTENT_TYPE_BINARY);
		W3C_CONTENT_TYPE_MAP_TABLE.put("application/xml", CONTENT_TYPE_XML);
		W3C_CONTENT_TYPE_MAP_TABLE.put("text/xml", CONTENT_TYPE_XML);
		W3C_CONTENT_TYPE_MAP_TABLE.put("application/json", CONTENT_TYPE_JSON);
		W3C_CONTENT_TYPE_MAP_TABLE.put("text/json", CONTENT_TYPE_JSON);
		W3C_CONTENT_TYPE_MAP_TABLE.put("application/x-www-form-urlencoded", CONTENT_TYPE_FORM_DATA);
	}

	/**
	 * CONSTANT:ETC_NAME_KEEP_ALIVE
	 */
	public static final String ETC_NAME_KEEP_ALIVE = "ConnectionKeepAlive";
	/**
	 * CONSTANT:ETC_NAME_HTTP_HEADER
	 */
	public static final String ETC_NAME_HTTP_HEADER = "httpHeader";
	
	/**
	 * 로깅 시 텍스트로 로깅하라는 옵션 
	 */
	public static final String DATA_LOG_TYPE_TEXT = "T";
	/**
	 * 로깅 시 HEXA DUMP 로깅하라는 옵션 
	 */
	public static final String DATA_LOG_TYPE_DUMP = "D";
	/**
	 * 로깅 시 HEXA STRING으로 로깅하라는 옵션 
	 */
	public static final String DATA_LOG_TYPE_HEXA = "H";

	/**
	 * Header
	 */
	public Map<String/*key*/, Object/*value*/> header;
	/**
	 * MEMO용
	 */
	public String headerText;
	/**
	 * RESERVED
	 */
	public int readLength;
	/**
	 * RESERVED
	 */
	public int writeLength;
	/**
	 * RESERVED
	 */
	public byte[] writeData;
	/**
	 * Length 내용 길이 ( Content 의 byte 길이 )
	 */
	public int contentLength;
	/**
	 * 내용의 Type(STREAM, XML, JSON, FORM_DATA)
	 */
	public String contentType;
	/**
	 * 인코딩
	 */
	public String contentEncoding;
	/**
	 * 인덴트 여부
	 */
	public Boolean contentIndenting;
	/**
	 * 로깅시 STRING 포멧 (T:TEXT로 로깅, D:HEXA DUMP, H:HEXA STRING)
	 */
	public String contentStringType = DATA_LOG_TYPE_TEXT;
	/**
	 * 내용 ( contentType에 따라 Map, Document, URLEncodeObject 등의 Object가 될 수 있다. )
	 */
	public Object content;
	/**
	 * RESERVED
	 */
	public byte[] contentBinary;
	/**
	 * true : Request, false : Response, null : Unknown
	 */
	public Boolean requestFlag;
	/**
	 * 기타
	 */
	private Map<String/*key*/, Object/*value*/> etcTable;

	/**
	 * @CONSTUCTOR
	 */
	public NetData()
	{
	}
	/**
	 * @CONSTRUCTOR
	 * @param content 내용 ( contentType에 따라 Map, Document, URLEncodeObject 등의 Object가 될 수 있다. )
	 * @param requestFlag true : Request, false : Response, null : Unknown
	 */
	public NetData(Object content, Boolean requestFlag)
	{
		// Passes length 0, not -1, so a byte[] content does not get its length filled in. The
		// content type is left null.
		this(0, null, null, null, content, requestFlag);
	}
	/**
	 * @CONSTRUCTOR
	 * @param contentLength contentLength 내용 길이 ( Content 의 byte 길이 )
	 * @param contentType 내용의 Type(STREAM, XML, JSON, FORM_DATA, -1:NOTASSIGNED)
	 * @param contentEncoding 인코딩
	 * @param contentIndenting 인덴트 여부
	 * @param content 내용 ( contentType에 따라 Map, Document, URLEncodeObject 등의 Object가 될 수 있다. )
	 */
	public NetData(int contentLength, String contentType, String contentEncoding, Boolean contentIndenting, Object content)
	{
		this(contentLength, contentType, contentEncoding, contentIndenting, content, null);
	}
	/**
	 * @CONSTRUCTOR
	 * @param contentLength contentLength 내용 길이 ( Content 의 byte 길이 )
	 * @param contentType 내용의 Type(STREAM, XML, JSON, FORM_DATA, -1:NOTASSIGNED)
	 * @param contentEncoding 인코딩
	 * @param contentIndenting 인덴트 여부
	 * @param content 내용 ( contentType에 따라 Map, Document, URLEncodeObject 등의 Object가 될 수 있다. )
	 * @param requestFlag true : Request, false : Response, null : Unknown
	 */
	public NetData(int contentLength, String contentType, String contentEncoding, Boolean contentIndenting, Object content, Boolean requestFlag)
	{
		// NOTASSIGNED는 STREAM으로, 길이 -1은 byte[] 길이로 대체한다.
		if(CONTENT_TYPE_NOTASSIGNED.equals(contentType)) contentType = CONTENT_TYPE_BINARY;
		// A length of -1 is replaced only when content is a byte[]: a 10-byte array gives 10. For
		// any other content it stays -1, which toString prints as "Unknown".
		if(contentLength == -1 && content != null && content instanceof byte[]) contentLength = ((byte[]) content).length;
		this.contentLength = contentLength;
		this.contentType = contentType;
		this.contentEncoding = contentEncoding;
		this.contentIndenting = contentIndenting;
		this.content = content;
		this.requestFlag = requestFlag;
	}

	/**
	 * 데이터가 Request인지 여부
	 * <BR>
	 * @return true:Request
	 */
	public boolean isRequest()
	{
		// With a null requestFlag, isRequest and isResponse both return false.
		if(requestFlag != null && requestFlag)
			return true;
		return false;
	}
	/**
	 * 데이터가 Response인지 여부
	 * <BR>
	 * @return true:Response
	 */
	public boolean isResponse()
	{
		if(requestFlag != null && !requestFlag)
			return true;
		return false;
	}
	/**
	 * Content가 Empty인지 여부
	 * <BR>
	 * @return true:empty
	 */
	public boolean isEmpty()
	{
		// Only null, a zero-length byte[] or an empty CharSequence count as empty. An empty Map or
		// an InputStream does not.
		if(content == null) return true;
		if(content instanceof byte[])
			if(((byte[]) content).length == 0) return true;
		if(content instanceof CharSequence)
			if(((CharSequence) content).length() == 0) return true;
		return false;
	}
	/**
	 * Header가 Empty인지 여부
	 * <BR>
	 * @return true:empty
	 */
	public boolean isHeaderEmpty()
	{
		if(header == null || header.isEmpty()) return true;
		return false;
	}

	public String toString()
	{
		return this.toString(false);
	}

	/**
	 * NetData 문자열로 변환
	 * <BR>
	 * @param body true:출력값에 텍스트 값을 로깅한다.
	 * @return 결과 스트링
	 */
	public String toString(boolean body)
	{
		StringBuffer buffer = new StringBuffer();
		if(this.header != null) buffer.append("Header{").append(header).append("}");
		// Adds a separator only when a header was printed. The one below always runs because
		// Length is always present.
		if(buffer.length() > 0) buffer.append(", ");
		// The length is formatted with the default locale, so 1234 may print as "1,234". Negative
		// values print "Unknown".
		buffer.append("Length{").append((contentLength >= 0) ? NumberFormat.getInstance().format(contentLength) : "Unknown").append("}");
		if(buffer.length() > 0) buffer.append(", ");
		buffer.append("Content(").append(contentType).append(")");
		if(body) buffer.append("{").append(this.toStringBody()).append("}");
		return buffer.toString();
	}

	/**
	 * 내용을 텍스트 스트링으로 변환
	 * <BR>
	 * @return 결과 스트링
	 */
	public String toStringBody()
	{
		return NetData.toStringContent(content, this.contentType, this.contentEncoding, this.contentIndenting, this.contentStringType);
	}

	/**
	 * 데이터를 바이트 배열로 변환
	 * <BR>
	 * @return 바이트 배열(*주의 : content가 byte[]이면 summary로 같은 instance를 반환한다.)
	 */
	public byte[] getStream()
	{
		return getStream(this.content, this.contentIndenting, this.contentEncoding);
	}

	/**
	 * Object 데이터를 바이트 배열로 변환
	 * <BR>
	 * @param content Object
	 * @return 바이트 배열(*주의 : content가 byte[]이면 summary로 같은 instance를 반환한다.)
	 */
	public byte[] getStream(Object content)
	{
		return getStream(content, this.contentIndenting, this.contentEncoding);
	}

	/**
	 * 데이터를 인풋 스트림으로 변환
	 * <BR>
	 * content가 null일 경우 null을 반환
	 * content가 InputStream일 경우 현재 InputStream을 반환. ( 주의: *외부에서 접근할 경우 close하지 않는다. )
	 * <BR>
	 * @return InputStream ( byte[]가 생성될 수 있다. )
	 */
	public InputStream getInputStream()
	{
		if(content == null) return null;
		// The stream itself is returned, not a copy. Reading it consumes the content this object
		// holds.
		if(content instanceof InputStream) return (InputStream) content;
		byte[] binary = this.getStream();
		return new ByteArrayInputStream(binary);
	}

	/**
	 * Object 데이터를 바이트 배열로 변환
	 * <BR>
	 * @param content Object
	 * @param contentIndenting Indenting 여부
	 * @return 바이트 배열(*주의 : content가 byte[]이면 summary로 같은 instance를 반환한다.)
	 */
	public static byte[] getStream(Object content, Boolean contentIndenting)
	{
		return getStream(content, contentIndenting, null);
	}
	/**
	 * Object 데이터를 바이트 배열로 변환
	 * <BR>
	 * @param content Object
	 * @param contentIndenting Indenting 여부
	 * @param encoding 인코딩(비어 있으면 기본 인코딩)
	 * @return 바이트 배열(*주의 : content가 byte[]이면 summary로 같은 instance를 반환한다.)
	 */
	public static byte[] getStream(Object content, Boolean contentIndenting, String encoding)
	{
		// ContentReader content is read before any type check. A read failure is rethrown
		// unchecked, so callers see no checked exception.
		if(content instanceof ContentReader)
		{
			try
			{
				content = ((ContentReader) content).readContent();
			}
			catch(Exception E)
			{
				throw new RuntimeException(Messages.getString("NetData.contnetReadFail"), E);
			}
		}

		if(content == null) return null;
		// A byte[] is returned as the same instance, not a copy. Encoding and indenting are
		// ignored for it.
		if(content instanceof byte[]) return (byte[]) content;
		boolean indenting = (contentIndenting != null && contentIndenting == true);
		String jstr = null;
		if(content instanceof Document)
		{
			StringBuffer buffer = new StringBuffer();
			// The declaration names the given encoding, or XMLUtility's default when it is blank.
			buffer.append("<?xml version=\"1.0\" encoding=\"" + ((!EnUtility.isBlank(encoding)) ? encoding : XMLUtility.getDefaultEncoding()) + "\"?>");
			if(indenting) buffer.append("\n");
			if(indenting)
				buffer.append(XMLUtility.toStringElement(0, ((Document) content).getDocumentElement()));
			else
				buffer.append(XMLUtility.toStringElement(-1, ((Document) content).getDocumentElement()));
			jstr = buffer.toString();
		}
		else if(content instanceof URLEncodeObject)
		{
			try
			{
				jstr = ((URLEncodeObject) content).format();
			}
			catch(Exception E)
			{
				throw new RuntimeException(E);
			}
		}
		else if(!(content instanceof Map) && !(content instanceof List))
		{
			// Map, List가 아닌 일반 String값은 그대로 사용한다.
			if(content instanceof CharSequence)
				jstr = content.toString();
			else
				jstr = "[" + content.getClass().getName() + "]" + content;
		}
		else
		{
			jstr = new Gson(indenting).toJson(content);
		}
		// A blank or unsupported encoding falls back to the platform default charset.
		return toBinary(jstr, encoding);
	}

	/**
	 * Object 데이터를 문자열로 변환
	 * <BR>
	 * *주의:type을 알 수 없기 때문에 binary에 대해 destroy하지 않는다.
	 * <BR>
	 * @param content Object
	 * @return 문자열
	 */
	public static String toStringContent(Object content)
	{
		return toStringContent(content, null, null, null);
	}

	/**
	 * Object 데이터를 문자열로 변환
	 * <BR>
	 * *주의:type을 알 수 없기 때문에 stream에 대해 destroy하지 않는다.
	 * <BR>
	 * @param content Object
	 * @param contentType contentType값
	 * @param contentEncoding contentEncoding값
	 * @param contentIndenting contentIndenting값
	 * @return 문자열
	 */
	public static String toStringContent(Object content, String contentType, String contentEncoding, Boolean contentIndenting)
	{
		return toStringContent(content, contentType, contentEncoding, contentIndenting, null);
	}

	/**
	 * Object 데이터를 문자열로 변환
	 * <BR>
	 * *주의:type을 알 수 없기 때문에 stream에 대해 destroy하지 않는다.
	 * <BR>
	 * @param content Object
	 * @param contentType contentType값
	 * @param contentEncoding contentEncoding값
	 * @param contentIndenting contentIndenting값
	 * @param loggingType DATA_LOG_TYPE_XXXX값
	 * @return 문자열
	 */
	public static String toStringContent(Object content, String contentType, String contentEncoding, Boolean contentIndenting, String loggingType)
	{
		if(content instanceof ContentReader)
		{
			try
			{
				content = ((ContentReader) content).readContent();
			}
			catch(Exception E)
			{
				throw new RuntimeException(Messages.getString("NetData.contnetReadFail"), E);
			}
		}

		boolean indenting = (contentIndenting != null && contentIndenting == true);

		if(content == null) return null;
		// Unlike getStream, no XML declaration is prepended here.
		if(content instanceof Document) return XMLUtility.toStringElement((indenting) ? 0 : -1, (Document) content);
		if(content instanceof Map)
		{
			// A Map is URL-encoded only when the type is FORM_DATA. If formatting throws, it falls
			// through to JSON output without reporting the error.
			if(CONTENT_TYPE_FORM_DATA.equals(contentType))
			{
				URLEncodeObject encodeObject = new URLEncodeObject();
				encodeObject.putAll((Map) content);
				try
				{
					return encodeObject.format(contentEncoding);
				}
				catch(Exception E)
				{}
			}
			return new Gson(indenting).toJson(content);
		}
		if(content instanceof byte[]) 
		{
			byte[] binary = (byte[]) content;
			if (DATA_LOG_TYPE_DUMP.equals(loggingType))
				return EnUtility.hexaDump(binary, NumberFormat.getInstance().format(binary.length));
			else if (DATA_LOG_TYPE_HEXA.equals(loggingType))
				return EnUtility.toHexString(binary);
			else
				return toString(binary, contentEncoding);
		}
		if(content instanceof CharSequence) return content.toString();
		return "[" + content.getClass().getName() + "]" + content;
	}
	
	/**
	 * Same rendering as the byte[] branch of toStringContent. With "D" the array must not be null,
	 * since its length is read directly.
	 */
	public static String toStringBinary(byte[] binary, String loggingType, String encoding)
	{
		if (DATA_LOG_TYPE_DUMP.equals(loggingType))
			return EnUtility.hexaDump(binary, NumberFormat.getInstance().format(binary.length));
		else if (DATA_LOG_TYPE_HEXA.equals(loggingType))
			return EnUtility.toHexString(binary);
		else
			return toString(binary, encoding);
	}

	/**
	 * 컨텐츠 타입 찾기
	 * <BR>
	 * @param content Object
	 * @return 문자열 CONTENT TYPE값
	 */
	public static String findContentType(Object content)
	{
		// URLEncodeObject is tested before Map, so it is reported as FORM_DATA even if it is also
		// a Map. Strings, Lists and streams give null.
		if(content == null) return null;
		if(content instanceof Document) return CONTENT_TYPE_XML;
		if(content instanceof URLEncodeObject) return CONTENT_TYPE_FORM_DATA;
		if(content instanceof Map) return CONTENT_TYPE_JSON;
		if(content instanceof byte[]) return CONTENT_TYPE_BINARY;
		return null;
	}

	/**
	 * 패킷 파싱
	 * <BR>
	 * @param handler 핸들러
	 * @param type CONTENT TYPE값
	 * @param stream 바이트배열
	 */
	public static Object parsePacket(PacketHandler handler, String type, Object stream) throws Exception
	{
		return parsePacket(handler, type, null, stream);
	}

	/**
	 * 패킷 파싱
	 * <BR>
	 * @param handler 핸들러
	 * @param type CONTENT TYPE값
	 * @param encoding 인코딩
	 * @param stream 바이트배열
	 */
	public static Object parsePacket(PacketHandler handler, String type, String encoding, Object stream) throws Exception
	{
		// NOTASSIGNED is parsed as a stream. A null or unknown type throws
		// InvalidContentTypeException.
		if(CONTENT_TYPE_BINARY.equals(type) || CONTENT_TYPE_NOTASSIGNED.equals(type))
		{
			return handler.parseStreamData(stream, encoding);
		}
		else if(CONTENT_TYPE_XML.equals(type))
		{
			return handler.parseXmlData(stream, encoding);
		}
		else if(CONTENT_TYPE_JSON.equals(type))
		{
			return handler.parseJsonData(stream, encoding);
		}
		else if(CONTENT_TYPE_FORM_DATA.equals(type))
		{
			return handler.parseFormData(stream, encoding);
		}
		else
		{
			throw new InvalidContentTypeException(type);
		}
	}

	/**
	 * 패킷 포맷팅
	 * <BR>
	 * @param handler 핸들러
	 * @param type CONTENT TYPE값
	 * @param content 내용
	 */
	public static Object formatPacket(PacketHandler handler, String type, Map<String, Object> content) throws Exception
	{
		return formatPacket(handler, type, content, null, false);
	}

	/**
	 * 패킷 포맷팅
	 * <BR>
	 * @param handler 핸들러
	 * @param type CONTENT TYPE값
	 * @param content 내용
	 * @param encoding 인코딩
	 */
	public static Object formatPacket(PacketHandler handler, String type, Map<String, Object> content, String encoding) throws Exception
	{
		return formatPacket(handler, type, content, encoding, false);
	}
	
	/**
	 * 패킷 포맷팅
	 * <BR>
	 * @param handler 핸들러
	 * @param type CONTENT TYPE값
	 * @param content 내용
	 * @param applyMasking 마스킹 적용 여부
	 */
	public static Object formatPacket(PacketHandler handler, String type, Map<String, Object> content, boolean applyMasking) throws Exception
	{
		return formatPacket(handler, type, content, null, applyMasking);
	}
	
	/**
	 * 패킷 포맷팅
	 * <BR>
	 * @param handler 핸들러
	 * @param type CONTENT TYPE값
	 * @param content 내용
	 * @param encoding 인코딩
	 * @param applyMasking 마스킹 적용 여부
	 */
	public static Object formatPacket(PacketHandler handler, String type, Map<String, Object> content, String encoding, boolean applyMasking) throws Exception
	{
		// Only the stream formatter receives the encoding. The other formatters get only content
		// and the masking flag.
		if(CONTENT_TYPE_BINARY.equals(type) || CONTENT_TYPE_NOTASSIGNED.equals(type))
		{
			return handler.formatStream(content, encoding, applyMasking);
		}
		else if(CONTENT_TYPE_XML.equals(type))
		{
			return handler.formatDom(content, applyMasking);
		}
		else if(CONTENT_TYPE_JSON.equals(type))
		{
			return handler.formatMap(content, applyMasking);
		}
		else if(CONTENT_TYPE_FORM_DATA.equals(type))
		{
			return handler.formatFormMap(content, applyMasking);
		}
		else
		{
			throw new InvalidContentTypeException(type);
		}
	}

	/**
	 * 기타 정보 입력
	 * <BR>
	 * @param name 이름
	 * @param value 값
	 * @return 이전 값
	 */
	public Object putEtcData(String name, Object value)
	{
		// Created lazily. Unlike putHeader, this is not synchronized.
		if(etcTable == null) etcTable = new HashMap<String, Object>();
		return etcTable.put(name, value);
	}

	/**
	 * 기타 정보 반환
	 * <BR>
	 * @param name 이름
	 */
	public Object getEtcData(String name)
	{
		if(etcTable != null) return etcTable.get(name);
		return null;
	}

	/**
	 * 기타 정보 존재 여부
	 * <BR>
	 * @param name 이름
	 * @return true : 존재
	 */
	public boolean containsEtcData(String name)
	{
		if(etcTable != null) return etcTable.containsKey(name);
		return false;
	}

	/**
	 * content가 스트림데이터(미 변환상태)인지 판별한다.
	 * <BR>
	 * @return true : 스트림처리
	 */
	public boolean isStreamData()
	{
		if(content != null && content instanceof InputStream)
			return true;
		return false;
	}

	/**
	 * content의 스트림데이터(미 변환상태)를 Object로 변환처리 해준다.
	 * <BR>
	 * 실패한 경우 exception을 발생한다.
	 * <BR>
	 */
	public Object convertStreamToObject() throws Exception
	{
		if(isStreamData())
		{
			InputStream is = (InputStream) content;
			byte[] binary = null;
			// The reader's deserialize is expected to set content on this object. It returns
			// early, so the type dispatch below does not run.
			if(is instanceof ContentReader)
			{
				ContentReader cr = (ContentReader) is;
				binary = cr.readContent();
				cr.deserialize(binary, this, this.contentType, this.contentEncoding);
				return this.content;
			}
			else
			{
				// A positive contentLength sizes the buffer exactly. Zero or -1 reads until end of
				// stream.
				if(contentLength > 0)
				{
					binary = new byte[contentLength];
					EnUtility.readFully(is, binary);
				}
				else
				{
					// contentLength를 모르면 끝까지 읽는다.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					while(true)
					{
						int rl;
						try
						{
							// A read of 0 loops again. An IOException ends the loop and keeps the
							// bytes read so far, so a broken stream yields partial data rather
							// than an error.
							rl = is.read(buffer);
							if(rl < 0) break;
							if(rl > 0) baos.write(buffer, 0, rl);
						}
						catch(IOException e)
						{
							break;
						}
					}
					binary = baos.toByteArray();
				}
			}

			// NOTASSIGNED content is kept as the raw bytes.
			if(CONTENT_TYPE_BINARY.equals(contentType) || CONTENT_TYPE_NOTASSIGNED.equals(contentType))
			{
				content = binary;
			}
			else if(CONTENT_TYPE_XML.equals(contentType))
			{
				// The bytes are first decoded with contentEncoding, or the platform default if
				// that is blank, then parsed from the resulting string.
				EnDOMParser parser = new EnDOMParser(new InputSource(new StringReader(this.toString(binary))), null);
				parser.parse();
				content = parser.getDocument();
			}
			else if(CONTENT_TYPE_JSON.equals(contentType))
			{
				content = new Gson().fromJson(this.toString(binary));
			}
			else if(CONTENT_TYPE_FORM_DATA.equals(contentType))
			{
				content = new URLEncodeObject().parse(this.toString(binary));
			}
		}
		return content;
	}

	/**
	 * 바이트배열을 문자열로 변환한다.
	 * <BR>
	 * @param binary 바이트배열
	 * @return 문자열
	 */
	public String toString(byte[] binary)
	{
		return toString(binary, 0, binary.length, this.contentEncoding);
	}

	/**
	 * 바이트배열을 문자열로 변환한다.
	 * <BR>
	 * @param binary 바이트배열
	 * @return 문자열
	 */
	public String toString(byte[] binary, int offset, int length)
	{
		return toString(binary, offset, length, this.contentEncoding);
	}

	/**
	 * 바이트배열을 문자열로 변환한다.
	 * <BR>
	 * @param binary 바이트배열
	 * @param encoding 인코딩
	 * @return 문자열
	 */
	public static String toString(byte[] binary, String encoding)
	{
		return toString(binary, 0, binary.length, encoding);
	}

	/**
	 * 바이트배열을 문자열로 변환한다.
	 * <BR>
	 * @param binary 바이트배열
	 * @param encoding 인코딩
	 * @return 문자열
	 */
	public static String toString(byte[] binary, int offset, int length, String encoding)
	{
		if(binary == null) return null;
		// A blank encoding or an unsupported charset falls back to the platform default, with no
		// exception.
		if(EnUtility.isBlank(encoding))
			return new String(binary, offset, length);
		else
		{
			try
			{
				return new String(binary, offset, length, encoding);
			}
			catch(UnsupportedEncodingException e)
			{
				return new String(binary, offset, length);
			}
		}
	}

	/**
	 * 문자열을 바이트배열로 변환한다.
	 * <BR>
	 * @param str 문자열
	 */
	public byte[] toBinary(String str)
	{
		return toBinary(str, this.contentEncoding);
	}

	/**
	 * 문자열을 바이트배열로 변환한다.
	 * <BR>
	 * @param str 문자열
	 * @param encoding 인코딩
	 */
	public static byte[] toBinary(String str, String encoding)
	{
		if(str == null) return null;
		// Same fallback as toString: a blank or unsupported encoding uses the platform default.
		if(EnUtility.isBlank(encoding))
			return str.getBytes();
		else
		{
			try
			{
				return str.getBytes(encoding);
			}
			catch(UnsupportedEncodingException E)
			{
				return str.getBytes();
			}
		}
	}

	/**
	 * 유효한 CONTENT TYPE 여부를 반환한다.
	 * <BR>
	 * @param contentType CONTENT TYPE
	 * @return true : 유효
	 */
	public static final boolean isValidContentType(String contentType)
	{
		// NOTASSIGNED is rejected here even though it is listed in CONTENT_TYPES.
		if(EnUtility.isBlank(contentType)) return false;
		if(CONTENT_TYPE_NOTASSIGNED.equals(contentType)) return false;
		for(int i = 0; i < CONTENT_TYPES.length; i++)
			if(CONTENT_TYPES[i].equals(contentType)) return true;
		return false;
	}

	/**
	 * Header 값을 설정
	 * <BR>
	 * @param key 키
	 * @param value 값
	 */
	public synchronized void putHeader(String key, Object value)
	{
		if(header == null)
		{
			// Created lazily under this object's lock. LinkedHashMap keeps insertion order, which
			// the case-insensitive lookups rely on.
			header = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
		}
		header.put(key, value);
	}

	/**
	 * Header 값 반환
	 * <BR>
	 * 대소문자 구분
	 * @param key 키
	 */
	public Object getHeader(String key)
	{
		return getHeader(key, true);
	}

	/**
	 * Header 값 반환
	 * <BR>
	 * 대소문자 구분X
	 * @param key 키
	 */
	public Object getHeaderIgnoreCase(String key)
	{
		return getHeader(key, false);
	}

	/**
	 * Header 값 반환
	 * <BR>
	 * @param key 키
	 * @param casesensitive 대소문자 구분
	 */
	public Object getHeader(String key, boolean casesensitive)
	{
		if(header == null) return null;
		if(casesensitive)
		{
			return header.get(key);
		}
		else
		{
			// Keys are copied to an array before scanning. The first key in insertion order that
			// matches ignoring case wins.
			String[] keys = header.keySet().toArray(new String[header.size()]);
			for(int i = 0; i < keys.length; i++)
			{
				if(keys[i].equalsIgnoreCase(key))
				{
					return header.get(keys[i]);
				}
			}
		}
		return null;
	}

	/**
	 * Header 값 삭제
	 * <BR>
	 * 대소문자 구분
	 * @param key 키
	 */
	public Object removeHeader(String key)
	{
		return removeHeader(key, true);
	}

	/**
	 * Header 값 삭제
	 * <BR>
	 * 대소문자 구분X
	 * @param key 키
	 */
	public Object removeHeaderIgnoreCase(String key)
	{
		return removeHeader(key, false);
	}

	/**
	 * Header 값 삭제
	 * <BR>
	 * @param key 키
	 * @param casesensitive 대소문자 구분
	 */
	public Object removeHeader(String key, boolean casesensitive)
	{
		if(header == null) return null;
		if(casesensitive)
		{
			return header.remove(key);
		}
		else
		{
			// Removes every key that matches ignoring case. Returns null if none matched, the
			// single value if one did, or an Object[] of all removed values. For example,
			// "Content-Type" and "content-type" together give an array of 2.
			List<Object> list = new ArrayList<Object>();
			String[] keys = header.keySet().toArray(new String[header.size()]);
			for(int i = 0; i < keys.length; i++)
			{
				if(keys[i].equalsIgnoreCase(key))
				{
					list.add(header.remove(keys[i]));
				}
			}
			if(list.isEmpty())
				return null;
			else if(list.size() == 1)
				return list.get(0);
			else
				return list.toArray();
		}
	}

	/**
	 * Header 키값 존재여부 확인
	 * <BR>
	 * @param key 키
	 * @param casesensitive 대소문자 구분
	 */
	public boolean containsHeaderKey(String key, boolean casesensitive)
	{
		if(header == null) return false;
		if(casesensitive)
		{
			return header.containsKey(key);
		}
		else
		{
			String[] keys = header.keySet().toArray(new String[header.size()]);
			for(int i = 0; i < keys.length; i++)
			{
				if(keys[i].equalsIgnoreCase(key))
				{
					return true;
				}
			}
		}
		return false;
	}

}
