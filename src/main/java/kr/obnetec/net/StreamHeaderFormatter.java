/*
 * Reads and writes messages whose header is a row of fixed-width named fields, each described by
 * its own property. setProperties turns each name in fieldNames into a HeaderField parsed from its
 * _HEADER_ property, and the header size is the sum of the field widths. packetRead reads the
 * header and splits it into a trimmed name-to-value map. It then takes body length, type and
 * encoding from the configured field names and either reads the body at once or hands back a
 * stream when it is larger than the buffer size. packetWrite fills each field from its
 * substitution or, when blank, from the computed length, type or encoding, then writes the body
 * from bytes or a stream.
 */
package kr.obnetec.net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.util.EnUtility;

/*
 * 헤더를 여러 필드로 구성하는 데이터 포맷을 위한 포맷 클래스
 */

public class StreamHeaderFormatter extends HeaderFormatter
{
	/**
	 * Charset for header text; when it has tags, its text is resolved per message from the header
	 * map.
	 */
	private Substitution encoding;

	private String[] fieldNames;
	private HeaderField[] headerField;
	private String lengthFieldName;
	private String typeFieldName;
	private String encodingFieldName;
	/**
	 * When true, the length field counts the header bytes as well as the body.
	 */
	private boolean include;

	public void setProperties(Map<String,String> property) throws Exception
	{
		super.setProperties(property);

		String str = property.get("encoding");
		if( !EnUtility.isBlank(str) ) this.encoding = new Substitution(str);

		str = property.get("fieldNames");
		// Names are split on '^'; a name without a non-blank _HEADER_ property is skipped, so
		// field order follows fieldNames minus those names.
		if( !EnUtility.isBlank(str) ) fieldNames = EnUtility.splitString3(str, '^');

		if( fieldNames!=null )
		{
			List<HeaderField> list = null;
			for( int i=0; i<fieldNames.length; i++ )
			{
				String pValue = property.get("_HEADER_"+fieldNames[i]);
				if( !EnUtility.isBlank(pValue) )
				{
					if( list==null ) list = new ArrayList<HeaderField>();
					list.add(new HeaderField(pValue));
				}
			}

			if( list!=null )
			{
				this.headerField = list.toArray(new HeaderField[list.size()]);
			}
			else
			{
				this.headerField = null;
			}
		}
		lengthFieldName = property.get("lengthFieldName");
		typeFieldName = property.get("typeFieldName");
		encodingFieldName = property.get("encodingFieldName");
		String text = property.get("include");
		if(text!=null) this.include = "true".equals(text);
	}

	private int getHeaderLength()
	{
		// -1 marks an unconfigured header, which packetRead rejects.
		if( this.headerField==null ) return -1;
		int length = 0;
		for( int i=0; i<headerField.length; i++ )
		{
			length += headerField[i].length;
		}
		return length;
	}

	public NetData packetRead(IOChannel ioc, NetData netData) throws Exception
	{
		netData = netData!=null ? netData : new NetData();

		ILogger logger = BaseLogger.getContextLogger();
		Map<String,Object> dataMap = netData.header;
		// A tagged encoding is resolved against the header map carried in by netData, before that
		// map is replaced below.
		String encoding = this.encoding==null ? null : this.encoding.getOriginal();
		if( this.encoding!=null && this.encoding.getTagCount()>0 )
		{
			encoding = this.encoding.getText(dataMap);
			if( logger!=null && logger.isDebug() )
				printRefinedMessage(logger, "encoding", this.encoding, encoding);
		}
		int headerlength = getHeaderLength();
		if( headerlength<0 )
		{
			throw new IOException(Messages.getString("StreamHeaderFormatter.invalidHeaderLength"));
		}

		byte[] headerBuffer = new byte[headerlength];
		readData(ioc, headerBuffer);

		Map<String,Object> map = new LinkedHashMap<String,Object>();
		HeaderField[] headerField = this.headerField;
		if( headerField!=null )
		{
			int offset = 0;
			for( int i=0; i<headerField.length; i++ )
			{
				int length = headerField[i].length;
				// Fields are cut one after another from the buffer; e.g. widths 4, 10 and 6 take
				// bytes 0-3, 4-13 and 14-19.
				String value = NetData.toString(headerBuffer, offset, length, encoding);
				if( value!=null ) value = value.trim();
				map.put(headerField[i].name, value);
				offset += length;
			}
		}
		netData.header = map;
		netData.readLength = headerlength;
		netData.headerText = NetData.toString(headerBuffer, encoding);

		int contentLength = 0;
		String contentType = null;
		String contentEncoding = null;
		if( !EnUtility.isBlank(lengthFieldName) )
		{
			String lengthStr = (String)map.get(lengthFieldName);
			try
			{
				// A missing or non-numeric length field ends the read with an exception; with
				// include the header size is subtracted, e.g. 0120 with a 20-byte header leaves
				// 100.
				contentLength = Integer.parseInt(lengthStr);
				if( include ) contentLength -= headerlength;
			}
			catch(NumberFormatException e)
			{
				throw new Exception(Messages.getString(
					"StreamHeaderFormatter.invalidLengthFieldValue", lengthFieldName, lengthStr));
			}
		}
		if( !EnUtility.isBlank(typeFieldName) ) contentType = (String)map.get(typeFieldName);
		if( !EnUtility.isBlank(encodingFieldName) ) contentEncoding = (String)map.get(encodingFieldName);

		if( logger!=null && logger.isDebug() ) logger.debug(Messages.getString(
			"StreamHeaderFormatter.contentType",
			contentType, contentEncoding, contentLength));
		// Bodies larger than the buffer size are left on the channel; a StreamInputStream of that
		// length becomes the content, and its deserialize is routed back to this formatter.
		if( contentLength>getBufferSize() )
		{
			IOChannelInputStream stream = new StreamInputStream(ioc, contentLength)
			{
				public NetData deserialize(byte[] binary, NetData netData,
					String contentType, String contentEncoding) throws Exception
				{
					return StreamHeaderFormatter.this.deserialize(binary, netData,
						contentType, contentEncoding);
				}
			};
			netData.contentType = contentType;
			netData.contentEncoding = contentEncoding;
			netData.content = stream;
		}
		else
		{
			byte[] data = new byte[contentLength];
			ioc.read(data);
			netData.readLength += data.length;
			netData = deserialize(data, netData, contentType, contentEncoding);
		}
		// The parsed field map is also kept as extra data under "header".
		netData.putEtcData("header", map);
		return netData;
	}

	public int packetWrite(IOChannel ioc, Object data) throws Exception
	{
		ILogger logger = BaseLogger.getContextLogger();
		HeaderField[] headerField = this.headerField;
		String headerEncoding = encoding==null ? null : encoding.getOriginal();
		Map<String,String> headerValueTable = null;
		NetData netData = data instanceof NetData ? (NetData)data : null;
		if( data instanceof NetData )
		{
			Map<String,Object> dataMap = netData.header;
			// Each field value comes from its substitution: none gives null, an untagged one its
			// literal text, and a tagged one text resolved from the outgoing header map. Only
			// NetData input builds this table, so other data leave every field to the defaults
			// below.
			if( encoding!=null && encoding.getTagCount()>0 )
			{
				headerEncoding = encoding.getText(dataMap);
				if( logger!=null && logger.isDebug() )
					printRefinedMessage(logger, "encoding", encoding, headerEncoding);
			}
			if( headerField!=null )
			{
				headerValueTable = new LinkedHashMap<String,String>();
				for( int i=0; i<headerField.length; i++ )
				{
					String key = headerField[i].name;
					Substitution substitution = headerField[i].value;
					if( substitution==null )
						headerValueTable.put(key, null);
					else if( substitution.getTagCount()==0 )
						headerValueTable.put(key, substitution.getOriginal());
					else
						headerValueTable.put(key, substitution.getText(dataMap));
				}
			}
		}

		int contentLength = 0;
		String contentType = getContentType();
		String contentEncoding = getContentEncoding();
		boolean contentIndenting = isContentIndenting();
		if(netData!=null)
		{
			if(NetData.isValidContentType(netData.contentType)) contentType = netData.contentType;
			if(!EnUtility.isBlank(netData.contentEncoding)) contentEncoding = netData.contentEncoding;
			if(netData.contentIndenting!=null) contentIndenting = netData.contentIndenting.booleanValue();
		}
		// Content type starts from the formatter's settings, is overridden by a valid NetData
		// value, and becomes "STREAM" if it is still invalid.
		if(!NetData.isValidContentType(contentType)) contentType = "STREAM";

		byte[] binary = null;
		InputStream stream = null;
		if( data instanceof InputStream )
		{
			stream = (InputStream)data;
		}
		else if( data instanceof NetData )
		{
			if( ((NetData)data).isStreamData() ) stream = (InputStream)((NetData)data).content;
		}
		if( stream==null )
		{
			binary = serialize(data, contentType, contentEncoding, contentIndenting);
			if( binary!=null ) contentLength = binary.length;
		}
		else
		{
			// For streamed content the declared length is what available() reports, which for a
			// StreamInputStream is its full content length.
			contentLength = stream.available();
		}

		int headerLength = getHeaderLength();
		if( headerField!=null && headerLength>0 )
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(headerLength);
			for( int i=0; i<headerField.length; i++ )
			{
				String value = null;
				String fieldName = headerField[i].name;
				if( !EnUtility.isBlank(fieldName) )
				{
					value = headerValueTable!=null ? (String)headerValueTable.get(fieldName) : null;
					// A blank value is filled when the field is the length, type or encoding
					// field; e.g. with include, a 20-byte header and a 100-byte body put 120 in
					// the length field.
					if( EnUtility.isBlank(value) )
					{
						if( fieldName.equals(this.lengthFieldName) )
							value = (include ? (headerLength+contentLength) : contentLength)+"";
						else if( fieldName.equals(this.typeFieldName) )
							value = contentType==null ? "" : contentType;
						else if( fieldName.equals(this.encodingFieldName) )
							value = contentEncoding==null ? "" : contentEncoding;
					}
				}
				int fieldLength = headerField[i].length;
				// The value is fitted to the field width with the field's padding and alignment,
				// and exactly fieldLength bytes of its encoded form are written.
				value = EnUtility.fixLength(value==null ? "" : value, fieldLength,
					headerField[i].padding, !headerField[i].isRightAlign());
				baos.write(NetData.toBinary(value, headerEncoding), 0, fieldLength);
			}
			byte[] headerValue = baos.toByteArray();
			ioc.write(headerValue);
			if( logger!=null && logger.isDebug() )
				logger.debug(Messages.getString("StreamHeaderFormatter.headerWrite",
					headerLength, NetData.toString(headerValue, headerEncoding)));
			if( netData!=null ) netData.headerText = NetData.toString(headerValue, headerEncoding);
		}

		int bodyLength = 0;
		if( binary!=null )
		{
			ioc.write(binary);
			bodyLength += binary.length;
		}
		else if( stream!=null )
		{
			// Streamed bodies are copied with 8192-byte reads until read returns -1 or throws
			// EOFException; zero-byte reads are tried again.
			byte[] buffer = new byte[8192];
			int rc;
			try
			{
				while( true )
				{
					rc = stream.read(buffer);
					if( rc<0 ) break;
					if( rc==0 ) continue;
					ioc.write(buffer, 0, rc);
					bodyLength += rc;
				}
			}
			catch(EOFException e)
			{
				// end of stream
			}
		}
		if( logger!=null )
		{
			if( logger.isDebug() ) logger.debug(Messages.getString(
				"StreamHeaderFormatter.boadyWrite", bodyLength, ioc));
			// A written body size that differs from the declared length is only logged as an
			// error, and the actual size is still returned in the total.
			if( contentLength!=bodyLength && logger.isError() )
				logger.error(Messages.getString(
					"StreamHeaderFormatter.invalidContentLength",
					contentLength, bodyLength, ioc));
		}
		return headerLength+bodyLength;
	}

	/**
	 * One header field parsed from '^'-separated tokens in the order width, name, value, align,
	 * padding, description; tokens missing at the end leave defaults, and a blank align or padding
	 * token becomes 'L' or a space. E.g. "4^LEN" gives a 4-wide field named LEN with no value.
	 */
	private static class HeaderField
	{
		private int length;
		private String name;
		private Substitution value;
		private char align;
		private char padding;
		private String desc;

		private HeaderField(String str)
		{
			String[] tokens = EnUtility.splitString(str, '^');
			int idx = 0;
			if( tokens.length>0 )
				this.length = Integer.parseInt(tokens[idx++]);
			if( tokens.length>1 )
				this.name = tokens[idx++];
			if( tokens.length>2 )
			{
				String token = tokens[idx++];
				if( token!=null )
					this.value = new Substitution(token);
			}
			if( tokens.length>3 )
			{
				String token = tokens[idx++];
				if( !EnUtility.isBlank(token) ) this.align = token.charAt(0);
				else this.align = 'L';
			}
			if( tokens.length>4 )
			{
				String token = tokens[idx++];
				if( !EnUtility.isBlank(token) ) this.padding = token.charAt(0);
				else this.padding = ' ';
			}
			if( tokens.length>5 )
			{
				this.desc = tokens[idx++];
			}
		}

		/**
		 * Only 'R' means right alignment; any other or unset value counts as left.
		 */
		private boolean isRightAlign()
		{
			if( align=='R' ) return true;
			return false;
		}
	}

}
