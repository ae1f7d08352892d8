/*
 * Converts between raw byte payloads and structured content (an XML DOM Document, JSON through
 * Gson, form data through URLEncodeObject) according to a content type string, where "STREAM"
 * means bytes pass through unchanged. The content type, encoding and indenting flag are loaded by
 * setProperties or the setters and act as defaults. deserialize fills a NetData with the parsed
 * content plus the original bytes. serialize turns a NetData or plain object back into bytes, and
 * a NetData carrying its own valid content type overrides those defaults. readData requires one
 * read from an IOChannel to fill a whole buffer.
 */
package kr.obnetec.net;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.channels.ClosedChannelException;
import java.util.Map;

import kr.obnetec.google.gson.Gson;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.net.http.URLEncodeObject;
import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.EnDOMParser;
import kr.obnetec.xml.XMLUtility;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 데이터 해석 및 출력 유틸리티.
 * 
 */
public abstract class BaseFormatter implements Formatter {
	/**
	 * The default "STREAM" means no parsing, and setProperties restores it whenever the property
	 * is blank.
	 */
	private String contentType = "STREAM";
	/**
	 * Null until set. A blank encoding makes XML decoding use the platform charset, and makes
	 * serialize(Object) use XMLUtility's default encoding.
	 */
	private String contentEncoding;
	
	/** 내장형 IOFormatter 인스턴스 여부를 체크한다. */
	public static boolean isInternal(final Formatter ioFormat) {
		// A null formatter is never internal.
		if (ioFormat == null)
			return false;
		return isInternalFormatterClass(ioFormat.getClass());
	}
	
	/** 내장형 IOFormatter 클래스인지 확인한다. */
	public static boolean isInternalFormatterClass(final Class clazz) {
		if (clazz == null)
			return false;
		// isAssignableFrom is used, so subclasses of any INTERNAL_FORMATTER class also count as
		// internal.
		for (int i = 0; i < INTERNAL_FORMATTER.length; i++) {
			if (INTERNAL_FORMATTER[i].isAssignableFrom(clazz))
				return true;
		}
		return false;
	}
	
	/**
	 * Only the exact property value "true" enables indenting; any other value or a missing key
	 * leaves it false.
	 */
	private boolean contentIndenting;
	
	@Override
	public void setProperties(Map<String, String> property) throws Exception {
		// The map must be non-null. A missing contentType falls back to "STREAM", and a missing
		// contentEncoding overwrites any earlier encoding with null.
		this.contentType = property.get("contentType");
		if (EnUtility.isBlank(this.contentType))
			this.contentType = "STREAM";
		this.contentEncoding = property.get("contentEncoding");
		this.contentIndenting = "true".equals(property.get("contentIndenting"));
	}
	
	/**
	 * Null arguments fall back to a new NetData and the instance type and encoding. For null
	 * input, content and contentBinary become null and contentLength and contentType are left
	 * unchanged.
	 */
	protected NetData deserialize(byte[] binary, NetData netData,
			String contentType, String contentEncoding) throws Exception {
		netData = netData != null ? netData : new NetData();
		contentType = contentType != null ? contentType : getContentType();
		contentEncoding = contentEncoding != null ? contentEncoding : getContentEncoding();
		ILogger logger = BaseLogger.getContextLogger();
		Object result = binary;
		if (binary != null) {
			try {
				// An empty XML payload skips parsing, so content stays the empty array while
				// contentType is still recorded as XML.
				if ("XML".equals(contentType)) {
					if (binary.length > 0) {
						ByteArrayInputStream bais = new ByteArrayInputStream(binary);
						Reader reader = EnUtility.isBlank(contentEncoding) ?
								new InputStreamReader(bais) :
								new InputStreamReader(bais, contentEncoding);
						BufferedReader br = new BufferedReader(reader);
						EnDOMParser dom = new EnDOMParser(new InputSource(br), null);
						dom.parse(false, false);
						result = dom.getDocument();
						br.close();
					}
				} else if ("JSON".equals(contentType)) {
					// For JSON and FORM_DATA the bytes are first decoded as text with
					// contentEncoding; any other type, such as "STREAM", keeps the raw array as
					// content.
					result = new Gson().fromJson(NetData.toString(binary, contentEncoding));
				} else if ("FORM_DATA".equals(contentType)) {
					result = new URLEncodeObject().parse(NetData.toString(binary, contentEncoding));
				}
				// Reached only when parsing did not throw.
				netData.contentType = contentType;
			} catch (Exception e) {
				// On a parse failure the data is downgraded to STREAM with the raw bytes as
				// content. The warning shows a preview: for 250 bytes, the first 100 are decoded
				// and "..." is appended.
				netData.contentType = "STREAM";
				if (logger != null && logger.isWarn()) {
					String dataText = NetData.toString(binary, 0, Math.min(100, binary.length), contentEncoding);
					if (binary.length > 100)
						dataText = dataText + "...";
					logger.warn(Messages.getString("BaseFormat.contentConvertError", contentType, dataText), e);
				}
			}
			// The length is recorded even when parsing failed.
			netData.contentLength = binary.length;
		}
		netData.contentEncoding = contentEncoding;
		netData.content = result;
		netData.contentBinary = binary;
		return netData;
	}
	
	/**
	 * Always uses the instance settings, never per-call overrides.
	 */
	protected NetData deserialize(byte[] binary, NetData netData) throws Exception {
		String contentType = getContentType();
		String contentEncoding = getContentEncoding();
		return deserialize(binary, netData, contentType, contentEncoding);
	}
	
	@Deprecated
	protected NetData deserialize(final byte[] stream) throws Exception {
		// Unlike the other overloads, this one returns null for null input instead of an empty
		// NetData.
		if (stream == null)
			return null;
		return deserialize(stream, new NetData());
	}
	
	@Override
	public byte[] serialize(final Object object) throws Exception {
		if (object == null)
			return null;
		String contentType = getContentType();
		String contentEncoding = getContentEncoding();
		boolean contentIndenting = isContentIndenting();
		if (object instanceof NetData) {
			NetData netData = (NetData)object;
			if (NetData.isValidContentType(netData.contentType)) {
				contentType = netData.contentType;
				if (EnUtility.isBlank(netData.contentEncoding) == false)
					contentEncoding = netData.contentEncoding;
				if (netData.contentIndenting != null)
					contentIndenting = netData.contentIndenting;
			}
		}
		if (EnUtility.isBlank(contentType))
			contentType = "STREAM";
		if (EnUtility.isBlank(contentEncoding))
			contentEncoding = XMLUtility.getDefaultEncoding();
		return serialize(object, contentType, contentEncoding, contentIndenting);
	}
	
	public byte[] serialize(Object object, String contentType,
			String contentEncoding, boolean contentIndenting) throws Exception {
		if (object == null)
			return null;
		if (object instanceof NetData) {
			NetData netdata = (NetData)object;
			// A NetData is unwrapped to its content, and empty content yields null.
			object = netdata.content;
			if (object == null)
				return null;
		}
		byte[] result = null;
		// Strings, byte arrays and streams are handled before the content type is checked, so they
		// pass through for every type. A byte array is returned as the same reference, and a
		// stream is read to its end but not closed here.
		if (object instanceof CharSequence) {
			String str = object.toString();
			result = NetData.toBinary(str, contentEncoding);
		} else if (object instanceof byte[]) {
			result = (byte[])object;
		} else if (object instanceof InputStream) {
			result = ((InputStream)object).readAllBytes();
		} else if ("XML".equals(contentType)) {
			// XML content must be a Document. The formatter passes 0 when indenting and -1
			// otherwise.
			if (object instanceof Document == false)
				throw new Exception(Messages.getString("BaseFormat.invalidContent", object.getClass().getName(), contentType));
			Document document = (Document)object;
			String xml = null;
			if ( EnUtility.isBlank(contentEncoding) ) {
				xml = XMLUtility.toStringElement( (contentIndenting ? 0 : -1), document );
			} else {
				xml = XMLUtility.toStringElement( (contentIndenting ? 0 : -1), document, contentEncoding );
			}
			result = NetData.toBinary(xml, contentEncoding);
		} else if ("JSON".equals(contentType)) {
			// JSON content must be a Map, so a List or bean at the top level throws.
			if (object instanceof Map == false)
				throw new Exception(Messages.getString("BaseFormat.invalidContent", object.getClass().getName(), contentType));
			String json = new Gson(contentIndenting).toJson(object);
			result = NetData.toBinary(json, contentEncoding);
		} else if ("FORM_DATA".equals(contentType)) {
			URLEncodeObject encodeObject = null;
			// A URLEncodeObject is used as is; a plain Map is copied into a new one.
			if (object instanceof URLEncodeObject) {
				encodeObject = (URLEncodeObject)object;
			} else if (object instanceof Map) {
				encodeObject = new URLEncodeObject();
				encodeObject.putAll( (Map)object );
			} else {
				throw new Exception(Messages.getString("BaseFormat.invalidContent", object.getClass().getName(), contentType));
			}
			String text = encodeObject.format();
			result = NetData.toBinary(text, contentEncoding);
		} else {
			// Any other object with any other type, including "STREAM", is rejected.
			throw new Exception(Messages.getString("BaseFormat.invalidContent", object.getClass().getName(), contentType));
		}
		return result;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public String getContentEncoding() {
		return contentEncoding;
	}
	
	public boolean isContentIndenting() {
		return contentIndenting;
	}
	
	public void setContentIndenting(boolean contentIndenting) {
		this.contentIndenting = contentIndenting;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}
	
	public NetData packetRead(IOChannel ioc) throws Exception {
		// Delegates to the two-argument packetRead with a fresh NetData.
		return packetRead(ioc, new NetData());
	}
	
	/** stream을 읽어서 데이터를 채운다. */
	protected void readData(IOChannel ioc, byte[] buffer) throws IOException {
		int length = buffer.length;
		// A single read must fill the buffer. End of stream raises ClosedChannelException, and a
		// short read, such as 6 bytes into a 10-byte buffer, raises IOException.
		int readLength = ioc.read(buffer);
		if (readLength < 0)
			throw new ClosedChannelException();
		if (length != readLength)
			throw new IOException(Messages.getString("BaseFormat.invalidReadLength",	readLength, length));
	}
}
