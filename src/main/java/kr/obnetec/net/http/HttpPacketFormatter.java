/*
 * Reads and writes HTTP messages on an IOChannel, turning a received header and body into a
 * NetData and turning outgoing data into a request or response header plus body. packetRead parses
 * the header with HttpHeader.makeHttpHeader and saves request headers in the channel session. It
 * then reads a small body fully, gunzipping and deserializing it, or returns a streaming
 * HttpInputStream for larger or chunked bodies. packetWrite fills the start-line fields and custom
 * headers from configured Substitution templates, then its nine-argument overload builds the
 * header, chooses gzip, Content-Length or chunking, and calls headerWrite and bodyWrite. A
 * response write consumes the request header saved under SESSION_KEY_REQ and closes the request
 * stream saved while reading.
 */
package kr.obnetec.net.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kr.obnetec.common.Substitution;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.net.HeaderFormatter;
import kr.obnetec.net.IOChannel;
import kr.obnetec.net.InputStreamWrapper;
import kr.obnetec.net.NetData;
import kr.obnetec.net.OutputStreamWrapper;
import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.XMLUtility;

/**
 * [설명] HTTP Protocol packet(포맷)을 정의한다. 
 */
public class HttpPacketFormatter extends HeaderFormatter {
	/** HTTP header 정보를 세션에 저장시 사용하는 키 */
	public static final String SESSION_KEY_REQ = "_HTTP_REQ_HEADER_";
	
	/**
	 * Property-key prefixes; setProperties strips the prefix and uses the rest as the header name,
	 * so "_HEADER_REQ_Accept" becomes header "Accept" in the request-only table.
	 */
	public static final String HEADER_KEY_PREFIX_REQ = "_HEADER_REQ_";
	public static final String HEADER_KEY_PREFIX_RES = "_HEADER_RES_";
	
	/**
	 * REQ and RES force the direction of written headers; AUTO takes it from the data's request
	 * flag at write time.
	 */
	public static final String HEADER_TYPE_AUTO = "AUTO";//자동판별
	public static final String HEADER_TYPE_REQ = "REQ";//request header
	public static final String HEADER_TYPE_RES = "RES";//response header
	
	public static final String GET = "GET";
	public static final String POST = "POST";
	
	/**
	 * Start-line templates; when a template has tags (getTagCount() > 0), packetWrite fills it
	 * from the NetData header map, otherwise its original text is used literally.
	 */
	private Substitution version;
	private Substitution protocol;
	private Substitution url;
	private Substitution resultCode;
	private Substitution resultMessage;

	/**
	 * Custom header templates; the REQ or RES table is used when its direction applies and the
	 * table exists, otherwise this generic one is used.
	 */
	private Map<String, Substitution> userDefineHeaderValueTable;
	private Map<String, Substitution> userDefineHeaderValueTableReq;
	private Map<String, Substitution> userDefineHeaderValueTableRes;

	/**
	 * The constructors default to AUTO, but setProperties falls back to RES when "headerType" is
	 * blank.
	 */
	private String headerType = HEADER_TYPE_AUTO;
	
	/**
	 * compress controls both the "Accept-encoding: gzip" request header and gzip of response
	 * bodies; an in-memory body must be strictly longer than compressMinimumLength to be
	 * compressed.
	 */
	private boolean compress = true;
	private int compressMinimumLength = 1024;
	
	public HttpPacketFormatter() {}
	public HttpPacketFormatter(String headerType) {
		this.headerType = headerType;
	}
	
	@Override
	public void setProperties(Map<String, String> property) throws Exception {
		// Rejects any headerType other than AUTO, REQ or RES before any other field is changed.
		super.setProperties(property);
		String str = property.get("headerType");
		if(EnUtility.isBlank(str)) str = HEADER_TYPE_RES;
		if(!(HEADER_TYPE_AUTO.equals(str) || HEADER_TYPE_REQ.equals(str) || HEADER_TYPE_RES.equals(str)))
			throw new Exception(Messages.getString("HeaderFormatter.invalidHeaderType", str)); //$NON-NLS-1$
		this.headerType= str;
		
		// The direction-specific version key wins; if it is blank the plain "version" key is used,
		// e.g. headerType REQ with no "reqVersion" falls back to "version".
		if(HEADER_TYPE_REQ.equals(headerType)) str = property.get("reqVersion"); //$NON-NLS-1$
		else if(HEADER_TYPE_RES.equals(headerType)) str = property.get("resVersion"); //$NON-NLS-1$
		else// HEADER_TYPE_AUTO
			str = property.get("version"); //$NON-NLS-1$
		if(EnUtility.isBlank(str)) str = property.get("version"); //$NON-NLS-1$
		if(!EnUtility.isBlank(str)) version = new Substitution(str);
		
		str = property.get("protocol");		 //$NON-NLS-1$
		if(!EnUtility.isBlank(str)) protocol = new Substitution(str);
	
		str = property.get("url"); //$NON-NLS-1$
		if(!EnUtility.isBlank(str)) url = new Substitution(str);
		
		str = property.get("resultCode"); //$NON-NLS-1$
		if(!EnUtility.isBlank(str)) resultCode = new Substitution(str);
		
		str = property.get("resultMessage"); //$NON-NLS-1$
		if(!EnUtility.isBlank(str)) resultMessage = new Substitution(str);
		
		// REQ and RES prefixes are tested before "_HEADER_" because they also start with it;
		// otherwise "_HEADER_REQ_X" would land in the generic table as "REQ_X". LinkedHashMap
		// keeps the order in which the keys were iterated.
		String[] keys = property.keySet().toArray(new String[property.size()]);
		if(keys != null) for(String key : keys) {
			if(key.startsWith(HEADER_KEY_PREFIX_REQ)) {
				if(userDefineHeaderValueTableReq == null) userDefineHeaderValueTableReq = new LinkedHashMap<String, Substitution>();
				userDefineHeaderValueTableReq.put(key.substring(HEADER_KEY_PREFIX_REQ.length()), new Substitution(property.get(key)));
			} else if(key.startsWith(HEADER_KEY_PREFIX_RES)) {
				if(userDefineHeaderValueTableRes == null) userDefineHeaderValueTableRes = new LinkedHashMap<String, Substitution>();
				userDefineHeaderValueTableRes.put(key.substring(HEADER_KEY_PREFIX_RES.length()), new Substitution(property.get(key)));
			} else if(key.startsWith("_HEADER_")) {
				if(userDefineHeaderValueTable == null) userDefineHeaderValueTable = new LinkedHashMap<String, Substitution>();
				userDefineHeaderValueTable.put(key.substring("_HEADER_".length()), new Substitution(property.get(key)));
			}
		}
		str = property.get("compress"); //$NON-NLS-1$
		// Only the exact text "true" enables compression; any other non-blank value such as "TRUE"
		// or "yes" disables it.
		if(!EnUtility.isBlank(str)) compress = "true".equals(str);
		
		str = property.get("compressMinimumLength"); //$NON-NLS-1$
		// A value that is not an integer is ignored and the previous threshold (1024 by default)
		// stays.
		if(!EnUtility.isBlank(str)) try {
			compressMinimumLength = Integer.parseInt(str); 
		} catch(Exception ignore) {}
		
	}
	public String getHeaderType() {
		return headerType;
	}
	public void setHeaderType(String headerType) { this.headerType = headerType; }
	
	/**
	 * Keeps the compressed source stream so bodyWrite can forward the original gzip bytes instead
	 * of decompressing and recompressing them.
	 */
	public static class _GZIPInputStream extends GZIPInputStream {
		private InputStream originStream;
		/**
		 * Creates a new input stream with a buffer size of 8192.
		 *
		 * @param in the input stream
		 * @throws IOException if an I/O error has occurred
		 */
		public _GZIPInputStream(InputStream in) throws IOException {
			super(in, 8192);
			originStream = in;
		}
		public InputStream getOriginStream() throws IOException { 
			// reset() rewinds to the mark set by the caller; packetRead marks the
			// BufferedInputStream before wrapping it here.
			originStream.reset(); return originStream;
		}
		public void setOriginStream(InputStream originStream) { this.originStream = originStream; }
	}
	@Override
	public NetData packetRead(IOChannel ioc, NetData netData) throws Exception {
		ILogger logger = BaseLogger.getContextLogger();
		netData = netData != null ? netData : new NetData();
		HttpHeader header = HttpHeader.makeHttpHeader(ioc);
		if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.headerRead", header.getHeaderText())); //$NON-NLS-1$
		// Request versus response is decided by the concrete header class returned by the parser.
		boolean isRequest = header instanceof HttpRequestHeader;
		netData.requestFlag = isRequest;
		netData.putEtcData("httpHeader", header); //$NON-NLS-1$
		if(isRequest) {
			// The request header is stored so that a later response write on the same channel can
			// check its Accept-Encoding; packetWrite removes it again.
			Map<String, Object> session = ioc.getSession();
			if(session != null) {
				Object oldValue = session.put(SESSION_KEY_REQ, header);
				if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.headerSavedToSession", SESSION_KEY_REQ, EnUtility.getObjectText(oldValue))); //$NON-NLS-1$
			}
		}
		Map<String, Object> map = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
		header.getHeaderValue(map);
		netData.header = map;
		
		// readLength starts at the header's byte length; body bytes are added below, or as they
		// are consumed on the streaming path.
		netData.readLength = header.getLength();
		netData.headerText = header.getHeaderText();
		int contentLength = header.getContentLength();
		boolean chunked = header.isChunked();
		boolean closed = header.isClosed();
		String contentType = this.getContentType();
		String contentEncoding = this.getContentEncoding();
		// "NOTASSIGNED" means the content type comes from the received header's bare media type
		// via W3C_CONTENT_TYPE_MAP_TABLE; an absent or unmapped type becomes "STREAM".
		if("NOTASSIGNED".equals(contentType)) {
			String temp = header.getContentTypeOnly();
			String newContentType = null;
			if(!EnUtility.isBlank(temp)) newContentType = NetData.W3C_CONTENT_TYPE_MAP_TABLE.get(temp);
			if(EnUtility.isBlank(newContentType)) newContentType = "STREAM";
			contentType = newContentType;
		}
		String httpHeaderEncoding = header.getContentEncoding();
		// A charset sent in the HTTP header overrides the configured encoding.
		if(!EnUtility.isBlank(httpHeaderEncoding)) contentEncoding = httpHeaderEncoding;
		if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.contentType", contentType, contentEncoding, contentLength, chunked)); //$NON-NLS-1$
		// Reads the body into memory only when the declared length fits the buffer and the body is
		// not chunked; every other case takes the streaming branch below.
		if(contentLength <= getBufferSize() && !chunked) {
			byte[] data = null;
			// A positive Content-Length is read as exactly that many bytes.
			if(contentLength > 0) {
				data = new byte[contentLength];
				ioc.read(data);
			} else if(chunked) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				for(int len;;) { //read chunked data
					String lenTxt = ioc.readLine("iso-8859-1");
					len = Integer.parseInt(lenTxt, 16);//hex
					if(len > 0) {//not end
						byte[] chunk = new byte[len];
						int rc = ioc.read(chunk);
						if(rc != len)
							throw new IOException(Messages.getString("HttpPacketFormat.invalidChunk", len, rc)); //$NON-NLS-1$
						baos.write(chunk);
					}
					ioc.readLine("iso-8859-1");//remove a line
					if(len <= 0) break;//end
				}
				data = baos.toByteArray();
			} else if(closed && !isRequest) {
				if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.readUntilClosed", ioc)); //$NON-NLS-1$
				data = ioc.readUntilClosed();
			} else if(header instanceof HttpRequestHeader) {//HTTP GET
				HttpRequestHeader reqHeader = (HttpRequestHeader)header;
				String queryString = reqHeader.getQueryString();//query String을 내용으로 함
				if(!EnUtility.isBlank(queryString)) {
					data = queryString.getBytes();
					contentType = "FORM_DATA";
					if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.querystringUsed", queryString, contentType)); //$NON-NLS-1$
				}
			}
			// Counts the raw, still-compressed body length, not the inflated size.
			netData.readLength += data != null ? data.length : 0;
			if(data != null && header.isGziped()) {
				int oldLength = data.length;
				long eTime = System.currentTimeMillis();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(data));
				int limit = getBufferSize();
				boolean exceeded = false;
				byte[] buffer = new byte[8192];
				// Inflation stops once output would pass the buffer size; the long cast keeps the
				// sum from overflowing. E.g. with a 65536-byte buffer and a 200000-byte inflated
				// body the loop stops and the branch below runs.
				for(int rc; (rc = zis.read(buffer)) != -1;) {
					if((long)baos.size() + rc > limit) {
						exceeded = true;
						break;
					}
					baos.write(buffer, 0, rc);
				}
				if(exceeded) {//압축 해제 크기가 버퍼 크기를 넘으면 스트림으로 전달한다.
					netData.contentType = contentType;
					netData.contentEncoding = contentEncoding;
					// Oversized inflated content is returned as a fresh GZIPInputStream over the
					// compressed bytes, without deserializing.
					netData.content = new GZIPInputStream(new ByteArrayInputStream(data));
					return netData;
				}
				data = baos.toByteArray();
				if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.unziped", oldLength, data.length, EnUtility.time2String(System.currentTimeMillis() - eTime, true))); //$NON-NLS-1$
			}
			// Converts the bytes, which may be null, into content according to contentType and
			// contentEncoding.
			netData = deserialize(data, netData, contentType, contentEncoding);
		} else {
			// The anonymous stream delegates deserialize to this formatter and adds each byte
			// count read to readLength, so readLength keeps growing after packetRead returns.
			final NetData netDataFinal = netData;
			InputStream stream = new HttpInputStream(ioc, header) {
				@Override
				public NetData deserialize(byte[] binary, NetData netData, String contentType, String contentEncoding) throws Exception {
					return HttpPacketFormatter.this.deserialize(binary, netData, contentType, contentEncoding);
				}
				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					int re = super.read(buffer, offset, length);
					if(re > 0) netDataFinal.readLength += re;
					return re;
				}
			};
			ioc.getSession().put("__Stream__", stream); //$NON-NLS-1$
			// The plain HttpInputStream is kept for session tracking even when the content handed
			// out is the gzip wrapper.
			InputStream requestStream = stream;
			if(header.isGziped()) {
				// A 1 MiB buffered stream marked at the start lets
				// _GZIPInputStream.getOriginStream rewind to the compressed bytes.
				BufferedInputStream bis = new BufferedInputStream(stream, 1048576);
				bis.mark(0);
				stream = new _GZIPInputStream(bis);
			}
			if(isRequest) {//요청이 중복으로 생성된 경우 이전 요청 스트림을 닫는다.
				// A new request arriving on the channel before the previous one was answered
				// closes the older request stream; a response write later removes and closes the
				// current one.
				Object oldStream = ioc.getSession().put("__HTTPRequestStream__", requestStream); //요청 스트림 관리를 위해 //$NON-NLS-1$
				if(oldStream != null && oldStream instanceof HttpInputStream && oldStream != requestStream) {
					if(logger != null && logger.isWarn()) logger.warn(Messages.getString("HttpPacketFormat.requestIsDup", EnUtility.getObjectID(oldStream))); //$NON-NLS-1$
					((HttpInputStream)oldStream).closeStream();
				}
				if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.requestReceived", EnUtility.getObjectID(stream))); //$NON-NLS-1$
			}
			netData.contentType = contentType;
			netData.contentEncoding = contentEncoding;
			netData.content = stream;
		}
		
		return netData;
	}
	/**
	 * Resolves start-line values and custom headers for the data, then fills defaults and calls
	 * the full overload.
	 */
	@Override
	public int packetWrite(IOChannel ioc, Object data) throws Exception {
		String protocol = this.protocol==null ? null  : this.protocol.getOriginal();
		String version = this.version==null ? null  : this.version.getOriginal();
		String url = this.url==null ? null  : this.url.getOriginal();
		String resultCode = this.resultCode==null ? null  : this.resultCode.getOriginal();
		String resultMessage = this.resultMessage==null ? null  : this.resultMessage.getOriginal();
		Map<String, String> headerValueTable = null;
		Boolean requestFlag = null;
		
		if(data instanceof NetData) {
			NetData netData = (NetData)data;
			Map<String, Object> dataMap = netData.header;
			ILogger logger = BaseLogger.getContextLogger();
	
			Substitution tempSub = this.protocol;
			// A blank configured protocol falls back to the template ${.protocol} filled from the
			// NetData header map; the same pattern follows for version, url, code and message.
			if(EnUtility.isBlank(protocol)) tempSub = new Substitution("${." + "protocol" + "}"); //$NON-NLS-1$ //$NON-NLS-2$
			if(tempSub != null && tempSub.getTagCount() > 0) {
				protocol = tempSub.getText(dataMap);
				if(logger != null && logger.isDebug()) printRefinedMessage(logger, "protocol", tempSub, protocol); //$NON-NLS-1$
			}
			tempSub = this.version;
			if(EnUtility.isBlank(version)) tempSub = new Substitution("${." + "version" + "}"); //$NON-NLS-1$ //$NON-NLS-2$
			if(tempSub != null && tempSub.getTagCount() > 0) {
				version = tempSub.getText(dataMap);
				if(logger != null && logger.isDebug()) printRefinedMessage(logger, "version", tempSub, version); //$NON-NLS-1$
			}
			tempSub = this.url;
			String queryString = null;
			// When url is not configured and the protocol is not GET, the "querystring" entry is
			// appended. E.g. url "/api?x=1" and "y=2" give "/api?x=1&y=2", while "/api" gives
			// "/api?y=2".
			if(EnUtility.isBlank(url)) {
				tempSub = new Substitution("${." + "url" + "}"); //$NON-NLS-1$ //$NON-NLS-2$
				if(!GET.equals(protocol)) {
					queryString = new Substitution("${." + "querystring" + "}").getText(dataMap); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			if(tempSub != null && tempSub.getTagCount() > 0) {
				url = tempSub.getText(dataMap);
				if(logger != null && logger.isDebug()) printRefinedMessage(logger, "url", tempSub, url); //$NON-NLS-1$
			}
			if(!EnUtility.isBlank(url) && !EnUtility.isBlank(queryString)) {
				url += (url.indexOf('?') == -1 ? '?' : '&') + queryString;
			}
			tempSub = this.resultCode;
			if(EnUtility.isBlank(resultCode)) tempSub = new Substitution("${." + "code" + "}"); //$NON-NLS-1$ //$NON-NLS-2$
			if(tempSub != null && tempSub.getTagCount() > 0) {
				resultCode = tempSub.getText(dataMap);
				if(logger != null && logger.isDebug()) printRefinedMessage(logger, "resultCode", tempSub, resultCode); //$NON-NLS-1$
			}
			tempSub = this.resultMessage;
			if(EnUtility.isBlank(resultMessage)) tempSub = new Substitution("${." + "message" + "}"); //$NON-NLS-1$ //$NON-NLS-2$
			if(tempSub != null && tempSub.getTagCount() > 0) {
				resultMessage = tempSub.getText(dataMap);
				if(logger != null && logger.isDebug()) printRefinedMessage(logger, "resultMessage", tempSub, resultMessage); //$NON-NLS-1$
			}
							
			// Picks the request or response table by the NetData's direction when that table
			// exists; tagless templates are copied as text and tagged ones filled from the header
			// map.
			Map<String, Substitution> table = userDefineHeaderValueTable;
			if(netData.isRequest() && userDefineHeaderValueTableReq != null) table = userDefineHeaderValueTableReq;
			else if(netData.isResponse() && userDefineHeaderValueTableRes != null) table = userDefineHeaderValueTableRes;
			if(table != null) {
				headerValueTable = new LinkedHashMap<String, String>();
				String[] keys = table.keySet().toArray(new String[table.size()]);
				for(String key : keys) {
					Substitution substitution = table.get(key);
					if(substitution == null) headerValueTable.put(key, null);
					else if(substitution.getTagCount() == 0) headerValueTable.put(key, substitution.getOriginal());
					else headerValueTable.put(key, substitution.getText(dataMap));
				}
			}
			requestFlag = netData.requestFlag;
		}
		// For data that is not a NetData, requestFlag is null, so only the generic table applies
		// and templates are copied as their raw original text.
		if(headerValueTable == null) {//NetData가 아닌 경우에도 헤더 Property 설정값을 사용한다.
			Map<String, Substitution> table = userDefineHeaderValueTable;
			if(requestFlag != null && requestFlag && userDefineHeaderValueTableReq != null) table = userDefineHeaderValueTableReq;
			else if(requestFlag != null && !requestFlag && userDefineHeaderValueTableRes != null) table = userDefineHeaderValueTableRes;
			if(table != null) {
				headerValueTable = new LinkedHashMap<String, String>();
				String[] keys = table.keySet().toArray(new String[table.size()]);
				for(String key : keys) {
					Substitution substitution = table.get(key);
					headerValueTable.put(key, substitution == null ? null : substitution.getOriginal());
				}
			}
		}
		
		// Defaults so the start line is always complete, e.g. an empty response gets "HTTP/1.1 200
		// OK".
		if(EnUtility.isBlank(version)) version = "HTTP/1.1"; //$NON-NLS-1$
		if(EnUtility.isBlank(url)) url = "/"; //$NON-NLS-1$
		if(EnUtility.isBlank(resultCode)) resultCode = "200"; //$NON-NLS-1$
		if(EnUtility.isBlank(resultMessage)) resultMessage = "OK"; //$NON-NLS-1$
		return packetWrite(ioc, data, protocol, version, url, resultCode, resultMessage, headerValueTable, requestFlag);
	}
	/**
	 * Builds and sends the HTTP header, then the body, and returns the bytes written;
	 * userDefineHeaderValueTable here holds resolved strings, not templates.
	 */
	public int packetWrite(IOChannel ioc, Object data, String protocol, String version, String url, 
			String resultCode, String resultMessage, Map<String, String> userDefineHeaderValueTable, Boolean requestFlag) throws Exception {
		ILogger logger = BaseLogger.getContextLogger();
		
		// RES forces a response and REQ a request; AUTO follows requestFlag, and a null flag
		// leaves the request default.
		boolean isReq = true;//request를 기본으로 한다.
		
		String headerType = getHeaderType();
		if(HEADER_TYPE_RES.equals(headerType)) isReq = false;
		else if(HEADER_TYPE_REQ.equals(headerType)) isReq = true;
		else if(requestFlag != null) isReq = requestFlag;
		String contentType  = this.getContentType();
		String contentEncoding  = this.getContentEncoding();
		boolean contentIndenting  = this.isContentIndenting();
		
		String httpContentType = null;
		
		boolean connectionKeepAlive = false;
		
		
		NetData netData = null;
		
		if(data instanceof NetData) {
			netData = (NetData)data;
			// The Content-Type entry in the NetData header is found ignoring case, and its charset
			// fills the encoding only when none is configured.
			Object object = netData.getHeaderIgnoreCase("Content-Type"); //$NON-NLS-1$
			if(object != null) httpContentType = object.toString();
			if(httpContentType != null && EnUtility.isBlank(contentEncoding)) {
				contentEncoding = HttpHeader.getContentEncoding(httpContentType, null);
			}
			// A valid content type on the NetData overrides the configured type, encoding and
			// indenting.
			if(NetData.isValidContentType(netData.contentType)) {
				contentType  = netData.contentType;
				if(!EnUtility.isBlank(netData.contentEncoding)) contentEncoding = netData.contentEncoding;
				if(netData.contentIndenting != null) contentIndenting = netData.contentIndenting;
			}
			Boolean value = (Boolean)netData.getEtcData("ConnectionKeepAlive"); //$NON-NLS-1$
			// Keep-Alive is sent only when the "ConnectionKeepAlive" etc data is Boolean true;
			// otherwise "Connection: close" is written.
			if(value != null && value) connectionKeepAlive = true;
		}
		if(EnUtility.isBlank(contentType)) contentType = "STREAM";
		if(EnUtility.isBlank(contentEncoding)) contentEncoding = XMLUtility.getDefaultEncoding();
		
		
		boolean contentExist = false;
		byte[] binary = null;
		InputStream stream = null;
		// A stream body comes from an InputStream argument or a NetData stream; anything else is
		// serialized, and an empty byte array counts as no content.
		if(data instanceof InputStream) {
			stream = (InputStream)data;
		} else if(netData != null && netData.isStreamData()) {
			stream = (InputStream)netData.content;
		}
		if(stream != null) {
			contentExist = true;
		} else {
			binary = serialize(data, contentType, contentEncoding, contentIndenting);
			if(binary != null && binary.length > 0) contentExist = true;
		}
		boolean contentProcessed = false;
		// A GET request sends its serialized body as a query string on the url, decoded as
		// ISO-8859-1 so each byte maps to one char. E.g. url "/search" with body "q=a" becomes
		// "/search?q=a". A stream body cannot be sent this way and throws.
		if(isReq && GET.equals(protocol)) {
			if(binary != null) {
				if(!EnUtility.isBlank(url)) {
					String queryString = new String(binary, "iso-8859-1");
					if(!EnUtility.isBlank(queryString))
						url += (url.indexOf('?') == -1 ? '?' : '&') + queryString;
				}
				contentProcessed = true;
			} else if(stream != null) throw new Exception(Messages.getString("HttpPacketFormat.invalidGetStream")); //$NON-NLS-1$
		}
		
		HttpHeader header = null;
		

		if(isReq) {
			HttpRequestHeader requestHeader = new HttpRequestHeader();
			requestHeader.setProtocol(protocol);
			requestHeader.setUrl(url);
			header = requestHeader;
		} else {
			HttpResponseHeader responseHeader = new HttpResponseHeader();
			responseHeader.setResultCode(resultCode);
			responseHeader.setResultMessage(resultMessage);
			header = responseHeader;
		}
		header.setVersion(version);
		// A request on a socket channel gets a Host header from the remote host name.
		if((header instanceof HttpRequestHeader) && !header.existHeader("Host")
				&& ioc instanceof BaseSocketChannel) {
			header.setHeader("Host", ((BaseSocketChannel)ioc).getRemoteHostName()); //$NON-NLS-1$
		}
		if((header instanceof HttpRequestHeader) && !contentProcessed) {
			HttpRequestHeader reqHeader = (HttpRequestHeader)header;
			// With no protocol set, a request with content is sent as POST and one without as GET.
			if(EnUtility.isBlank(reqHeader.getProtocol())) {//Protocol이 없으면 내용 유무에 따라 POST/GET으로 설정
				reqHeader.setProtocol(contentExist ? POST : GET);
			}
		}

		// Custom headers are set before received headers are copied, so they take precedence.
		if(userDefineHeaderValueTable != null) {//헤더 Property 설정값을 추가함
			String[] keys = userDefineHeaderValueTable.keySet().toArray(new String[userDefineHeaderValueTable.size()]);
			if(keys != null) for(String key : keys) {
				header.setHeader(key, userDefineHeaderValueTable.get(key));
			}
		}

		// Sets Content-Type only when no custom header set it and a body will be sent. Without a
		// type from the NetData, the media type is looked up in W3C_CONTENT_TYPE_TABLE and ";
		// charset=<encoding>" is appended except for STREAM. A NetData type that does not map back
		// to the content type is replaced by the table's media type without a charset.
		if(!header.existHeader("Content-Type") && contentExist && !contentProcessed) {
			if(httpContentType == null) {
				httpContentType = NetData.W3C_CONTENT_TYPE_TABLE.get(contentType);
				if(httpContentType != null && !"STREAM".equals(contentType) && !EnUtility.isBlank(contentEncoding)) {
					httpContentType += "; charset=" + contentEncoding; //$NON-NLS-1$
				}
			} else if(!EnUtility.isBlank(contentType) && !"NOTASSIGNED".equals(getContentType())){
				String key = httpContentType;
				int idx = key.indexOf(";"); //$NON-NLS-1$
				if(idx != -1) key = key.substring(0, idx);
				if(!contentType.equals(NetData.W3C_CONTENT_TYPE_MAP_TABLE.get(key))) {
					httpContentType = NetData.W3C_CONTENT_TYPE_TABLE.get(contentType);
				}
			}
			header.setContentType(httpContentType);
		} else if(contentProcessed && "FORM_DATA".equals(contentType)) {
			//http request Send시, json data header를 그대로 담고자 할때 필요함
			//FORM_DATA 이면서 application/json data등의 http post data를 그대로 header로
			//정의되있는 Content-Type으로 전달 받았다면 http post에 그대로 사용하도록 추가(일관성 유지)
			header.setContentType(httpContentType);
		} else if(contentProcessed) {
			//http request Send시 QueryString이 이미 설정 될경우 contentType을 제거
			header.removeHeader("Content-Type");
		}
		
		if(netData != null) {
			// Copies headers from the received message of the same kind (request or response) for
			// names not already set, then stores the outgoing header in place of the received one.
			Object etcValue = netData.getEtcData("httpHeader"); //$NON-NLS-1$
			if(etcValue != null && etcValue instanceof HttpHeader) {
				HttpHeader recvHttpHeader = (HttpHeader)etcValue;
				if(recvHttpHeader.getType().equals(header.getType())){
					String[] names = recvHttpHeader.getHeaderNames();
					if(names != null) for(String name : names) {
						String[] values = recvHttpHeader.getHeaderValues(name);
						if(values != null) {
							if(!header.existHeader(name)) {//복사 헤더는 정의되지 않은것만 우선되게한다.
								header.addHeaders(name, values);
							}
						}
					}//if
				}//if
			}
			netData.putEtcData("httpHeader", header); //$NON-NLS-1$
		}
		// Requests advertise gzip when compress is on, unless the custom table has a non-blank
		// "Accept-encoding" (looked up with exactly that case).
		if(isReq && (userDefineHeaderValueTable == null || EnUtility.isBlank(userDefineHeaderValueTable.get("Accept-encoding")))) {
			if(compress) {
				header.setHeader("Accept-encoding", "gzip");
			} else {
				header.removeHeader("Accept-encoding");
			}
		}
		//connectionKeepAlive일 경우 Connection : Keep-Alive, 아니면 close를 설정한다.
		header.setHeader("Connection", connectionKeepAlive ? "Keep-Alive" : "close");
		
		HttpRequestHeader reqHeader = null;
		// A response consumes the saved request header, removing it so a later response cannot
		// reuse it.
		if(!isReq) {//response이면서 request가 gzip을 사용하면 압축처리한다.
			Map<String, Object> session = ioc.getSession();
			if(session != null) {
				Object object = session.get(SESSION_KEY_REQ);
				if(object instanceof HttpRequestHeader) {
					reqHeader = (HttpRequestHeader)object;
					session.remove(SESSION_KEY_REQ);
				}
			}
		}

		if(contentExist && !contentProcessed) {
			// Clears any Content-Encoding copied from the received header before deciding on gzip
			// for this body.
			header.removeHeader("Content-Encoding");
			if(compress && reqHeader != null && reqHeader.isAcceptEncodingGziped()) {
				// An in-memory body is gzipped only when strictly longer than the threshold, e.g.
				// with 1024 a 1500-byte body is compressed and a 1024-byte one is not.
				if(binary != null && binary.length > getCompressMinimumLength()) {
					long eTime = System.currentTimeMillis();
					int oldLength = binary.length;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream zos = new GZIPOutputStream(baos);
					zos.write(binary);
					zos.close();
					binary = baos.toByteArray();
					if(logger != null && logger.isDebug()) {
						double rate = ((double)(oldLength - binary.length)) / oldLength * 100;
						logger.debug(Messages.getString("HttpPacketFormat.ziped", oldLength, binary.length, rate, EnUtility.time2String(System.currentTimeMillis() - eTime, true))); //$NON-NLS-1$
					}
					header.setHeader("Content-Encoding", "gzip");
				} else if(stream != null) {
					// A stream body only gets the header here; bodyWrite compresses it while
					// chunking.
					header.setHeader("Content-Encoding", "gzip");//응답에서 사용함.
				}
			}
			// Stream bodies are chunked, in-memory ones get an exact Content-Length, a GET sent as
			// a query string gets none, and an empty response or POST gets length 0.
			if(stream != null) header.setChunked();
			else if(binary != null) header.setContentLength(binary.length);
		} else if(contentProcessed) {
			header.removeHeader("Content-Length");
		} else if(!isReq || POST.equals(protocol)) {//응답이거나 POST 요청인 경우
			header.setContentLength(0L);
		}
		//Http header 쓰기
		int headerLength = headerWrite(logger, ioc, header);
		
		//Http body 쓰기
		IOChannel channel = ioc;
		// The body may go to an alternate channel stored as "ioChannel" etc data; the header
		// always goes to ioc.
		if(netData != null) channel = (IOChannel)netData.getEtcData("ioChannel");
		if(channel == null) channel = ioc;
		int bodyLength = !contentProcessed ? bodyWrite(logger, channel, header, binary, stream) : 0;
		// Once a response is written, the request stream saved during packetRead is removed and
		// closed.
		if(!isReq && ioc.getSession() != null) {
			//요청 스트림 제거
			Object inputStream = ioc.getSession().remove("__HTTPRequestStream__"); //$NON-NLS-1$
			if(inputStream != null && inputStream instanceof HttpInputStream) {
				if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.requestRemoved", EnUtility.getObjectID(inputStream))); //$NON-NLS-1$
				((HttpInputStream)inputStream).closeStream();
			}
		}
		//NetData 저장 처리
		if(netData != null) {
			netData.headerText = header.getHeaderText();
			// Stores the bytes actually sent, gzipped when compression was applied, or null for a
			// stream body.
			netData.writeData = binary;
		}
		// For chunked bodies bodyLength counts payload bytes only, not chunk-size lines or CRLFs.
		return headerLength + bodyLength;
	}
	/**
	 * Sends the header and returns its byte length as reported by HttpHeader.send.
	 */
	public int headerWrite(ILogger logger, IOChannel ioc, HttpHeader header) throws IOException {
		int headerLength = header.send(ioc);
		if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.headerWrite", headerLength, header.getHeaderText())); //$NON-NLS-1$
		return headerLength;
	}
	/**
	 * Writes an in-memory body as is, or streams a body as chunks, gzipping it when the header
	 * says gzip.
	 */
	public int bodyWrite(final ILogger logger, IOChannel ioc,
			HttpHeader header, byte[] binary, InputStream stream) throws Exception {
		boolean ziped = header.isGziped();
		int bodyLength = 0;
		IOChannel dist = ioc;
		OutputStream backup = null;
		// For an OutputStreamWrapper, chunk framing goes to its destination and the raw payload is
		// mirrored to its wrapped output stream.
		if(ioc instanceof OutputStreamWrapper) {//gzip용 출력 스트림이면 실제 distination을 받아서 처리한다.
			OutputStreamWrapper wrapper = (OutputStreamWrapper)ioc;
			dist = wrapper.getDistination();
			backup = wrapper.getOutputStream();
		}
		final IOChannel channel = dist;
		final OutputStream backupStream = backup;
		if(binary != null) {
			// In-memory bytes go to ioc itself, not to the unwrapped destination.
			ioc.write(binary);
			bodyLength += binary.length;
		} else if(stream != null) {
			final int[] lengthTemp = new int[1];
			final int[] distLength = new int[1];
			OutputStream os = new OutputStream() {
				@Override
				public void write(byte[] data, int offset, int length) throws IOException {
					// Each write becomes one chunk: upper-case hex length, CRLF, payload, CRLF;
					// e.g. 8192 bytes are framed as "2000\r\n" + data + "\r\n".
					String chunkLength = Integer.toHexString(length).toUpperCase();
					if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.chunkWrite", "0x"+chunkLength, length, ioc)); //$NON-NLS-1$  //$NON-NLS-2$
					// The length line is encoded as ISO-8859-1 bytes before writing, per the note
					// below.
					byte[] lenData = (chunkLength + "\r\n").getBytes("iso-8859-1");
					channel.write(lenData);//숫자로 변환후 write(byte[] data, int offset, int length)에서 utf-8처리로 인해 왜곡될 수 있다.
					channel.write(data, offset, length);//data realdata
					channel.write(HttpHeader.END_OF_LINE_BINARY);
					if(backupStream != null) backupStream.write(data, offset, length);
					// distLength totals payload bytes only and becomes bodyLength.
					distLength[0] += length;
					lengthTemp[0] += lenData.length + length + 2;
				}
				@Override
				public void write(byte[] data) throws IOException {
					if(data != null && data.length > 0)
						write(data, 0, data.length);
				}
				@Override
				public void write(int value) throws IOException {
					write(new byte[] {(byte)value}, 0, 1);
				}					
			};
			int chunkSize = 8192;
			InputStream is = stream;
			if(ziped) {
				InputStreamWrapper wrapper = null;
				if(is instanceof InputStreamWrapper) wrapper = (InputStreamWrapper)is;
				// A body that arrived gzipped is forwarded as its original compressed bytes, so
				// nothing is inflated or recompressed.
				if(is instanceof _GZIPInputStream) {// gzip용 입력 스트림이면 실제 distination을 받아서 처리한다.(channel 종료를 막기위해)
					_GZIPInputStream gis = (_GZIPInputStream)is;
					is = gis.getOriginStream();
					if(wrapper != null) {
						wrapper.setSource(is);
						is = wrapper;
					}
				} else {
					// Any other stream is compressed here, before chunk framing, with an 8192-byte
					// buffer.
					os = new GZIPOutputStream(os, chunkSize);
				}
			}
			long sourceLength = 0;
			byte[] buffer = new byte[chunkSize];
			try {
				// A read of 0 bytes is retried, and an EOFException ends the copy the same way as
				// -1.
				for(;;) {
					int rc = is.read(buffer);
					if(rc < 0) break;
					else if(rc == 0) continue;
					os.write(buffer, 0, rc);
					sourceLength += rc;
				}
			} catch(EOFException ignore) {}
			// Closing finishes any gzip trailer through the chunk writer; the anonymous stream's
			// close is the no-op OutputStream default, so the channel stays open.
			os.close();

			bodyLength += distLength[0];
			// Writes the terminating chunk after all data chunks.
			channel.write(HttpHeader.CHUNK_END);//end chunk
			if(ziped && logger != null && logger.isDebug()) {
				// Compression rate in percent, e.g. 10000 source bytes sent as 2500 give 75.0.
				double rate = ((double)(sourceLength - distLength[0])) / sourceLength * 100;
				logger.debug(Messages.getString("HttpPacketFormat.ziped", sourceLength, distLength[0], rate, "-")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if(logger != null && logger.isDebug()) logger.debug(Messages.getString("HttpPacketFormat.boadyWrite", bodyLength, ioc)); //$NON-NLS-1$
		return bodyLength;
	}
	
	/**
	 * These getters return the raw template text, not a filled value.
	 */
	public String getUrl() { return url==null ? null  : url.getOriginal(); }
	public void setUrl(String url) { this.url = new Substitution(url); }
	public String getResultCode() { return resultCode==null ? null  : resultCode.getOriginal(); }
	public void setResultCode(String resultCode) { this.resultCode = new Substitution(resultCode); }
	public String getResultMessage() { return resultMessage==null ? null  : resultMessage.getOriginal(); }
	public void setResultMessage(String resultMessage) { this.resultMessage = new Substitution(resultMessage); }

	/**
	 * Returns a copy of the generic table only, as raw template text; later changes to the copy do
	 * not affect this formatter.
	 */
	public Map<String, String> getUserDefineHeaderValueTable() {
		if(userDefineHeaderValueTable == null) return null;
		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] keys = userDefineHeaderValueTable.keySet().toArray(new String[userDefineHeaderValueTable.size()]);
		for(String key : keys) {
			Substitution substitution = userDefineHeaderValueTable.get(key);
			map.put(key, substitution != null ? substitution.getOriginal() : null);
		}
		return map;
	}
	/**
	 * Replaces the generic table with templates built from the map; null clears it, and null
	 * values stay null entries.
	 */
	public void setUserDefineHeaderValueTable(Map<String, String> map) {
		if(map == null) {
			userDefineHeaderValueTable = null; return;
		}
		String[] keys = map.keySet().toArray(new String[map.size()]);
		userDefineHeaderValueTable = new LinkedHashMap<String, Substitution>();
		for(String key : keys) {
			String str = map.get(key);
			userDefineHeaderValueTable.put(key, str != null ? new Substitution(str) : null);
		}
	}
	public String getVersion() { return version==null ? null  : version.getOriginal(); }
	public void setVersion(String version) { this.version = new Substitution(version); }
	public String getProtocol() { return protocol==null ? null  : protocol.getOriginal(); }
	public void setProtocol(String protocol) { this.protocol = new Substitution(protocol); }
	/**
	 * Adds or replaces a header template in the generic table and returns the previous raw text,
	 * or null if there was none.
	 */
	public String setHeader(String name, String value) {
		if(userDefineHeaderValueTable == null) userDefineHeaderValueTable = new LinkedHashMap<String, Substitution>();
		Substitution substitution = userDefineHeaderValueTable.put(name, new Substitution(value));
		if(substitution == null) return null;
		return substitution.getOriginal();
	}
	public String getHeader(String name) {
		if(userDefineHeaderValueTable == null) return null;
		Substitution substitution = userDefineHeaderValueTable.get(name);
		if(substitution == null) return null;
		return substitution.getOriginal();
	}

	public boolean isCompress() { return compress; }
	public void setCompress(boolean compress) { this.compress = compress; }
	public int getCompressMinimumLength() { return compressMinimumLength; }
	/**
	 * Bodies of this length or less are sent uncompressed.
	 */
	public void setCompressMinimumLength(int compressMinimumLength) {
		this.compressMinimumLength = compressMinimumLength;
	}
}
