/*
 * Frames messages as a decimal length field followed by a body. The length text sits at
 * offset..offset+length inside a header of headerLength bytes, or of offset+length bytes when
 * headerLength is unset. packetRead reads that header, parses the length, reads the body in chunks
 * through readBody, then keeps or drops the header before deserializing. packetWrite builds the
 * length text with getLengthStream and either prepends it to the serialized data (discardHeader)
 * or writes it into the header area the serialized data already holds. The include flag means the
 * field value counts the header bytes too.
 */
package kr.obnetec.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.util.EnUtility;

/*
 * User-Defined-Length 과 MessageBody로 구성된 포맷
 */

public class StreamFormatter extends BaseFormatter
{
	protected int headerLength;
	protected int offset;
	protected int length;
	protected char padding = '0';
	protected boolean alignRight = true;
	protected boolean include;
	protected boolean discardHeader;
	protected boolean sendOnce = true;

	public StreamFormatter()
	{
		super();
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public void setDiscardHeader(boolean discardHeader)
	{
		this.discardHeader = discardHeader;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public void setInclude(boolean include)
	{
		this.include = include;
	}

	public void setProperties(Map<String,String> property) throws Exception
	{
		super.setProperties(property);
		String text;
		text = property.get("headerLength");
		if( text==null ) text = property.get("HEADER.LENGTH");
		if( !EnUtility.isBlank(text) ) headerLength = Integer.parseInt(text);
		text = property.get("offset");
		if( !EnUtility.isBlank(text) ) offset = Integer.parseInt(text);
		text = property.get("length");
		if( text==null ) text = property.get("SIZE.LENGTH");
		if( !EnUtility.isBlank(text) ) length = Integer.parseInt(text);
		text = property.get("padding");
		if( text!=null && text.length()>0 ) padding = text.charAt(0);
		text = property.get("alignRight");
		if( text!=null ) alignRight = "true".equals(text);
		text = property.get("include");
		if( text==null ) text = property.get("HEADER.INCLUDE");
		if( text!=null ) include = "true".equals(text);
		text = property.get("discardHeader");
		if( text!=null ) discardHeader = "true".equals(text);
		text = property.get("sendOnce");
		if( text!=null ) sendOnce = "true".equals(text);
	}


	public NetData packetRead(IOChannel ioc, NetData netData) throws Exception
	{
		if( offset<0 )
		{
			throw new IOException(
				Messages.getString("PacketFormat.invalidOffset", offset)
			);
		}
		if( length<=0 )
		{
			throw new IOException(
				Messages.getString("PacketFormat.invalidLength", length)
			);
		}
		ILogger logger = BaseLogger.getContextLogger();

		byte[] data = null;

		// Without an explicit header size the header is just the length field, e.g. offset 2 and
		// length 4 give a 6-byte header.
		int headerLengthLocal = headerLength>0 ? headerLength : offset+length;
		int dataLength = 0;
		byte[] headerBuffer = new byte[headerLengthLocal];

		// Header and body are read under one lock, so other readers of the same channel cannot
		// take bytes between them.
		synchronized( ioc.getReadLock() )
		{
			readData(ioc, headerBuffer);
			dataLength = getLengthValue(headerBuffer);
			if( logger!=null && logger.isDebug() ) logger.debug(
				Messages.getString("PacketFormat.dataLength", dataLength, ioc));

			// When the field counts the header itself it is subtracted: a field of 0106 with a
			// 6-byte header leaves a 100-byte body.
			if( include ) dataLength -= headerLengthLocal;
			if( dataLength==0 )
			{
				data = new byte[0];
			}
			else if( dataLength<0 )
			{
				throw new IOException(Messages.getString("PacketFormat.dataOverflow2",
					offset, (long)length, (long)dataLength));
			}
			else
			{
				data = readBody(ioc, dataLength);
			}
		}

		byte[] stream = null;
		// With discardHeader only the body is deserialized; otherwise header and body are joined
		// so the deserializer sees the whole frame, and readLength counts both either way.
		if( discardHeader )
		{
			stream = data;
		}
		else
		{
			stream = new byte[headerLengthLocal+dataLength];
			System.arraycopy(headerBuffer, 0, stream, 0,                 headerLengthLocal);
			System.arraycopy(data,         0, stream, headerLengthLocal, dataLength);
		}
		NetData ioData = deserialize(stream, netData);
		ioData.readLength = headerLengthLocal+dataLength;
		return ioData;
	}


	public int packetWrite(IOChannel ioc, Object data) throws Exception
	{
		if( data==null ) return 0;
		if( offset<0 )
		{
			throw new IOException(
				Messages.getString("PacketFormat.invalidOffset", offset)
			);
		}
		if( length<=0 )
		{
			throw new IOException(
				Messages.getString("PacketFormat.invalidLength", length)
			);
		}
		// Left alignment with '0' padding is refused because trailing zeros change the parsed
		// number, e.g. 12 in a 4-byte field would read back as 1200.
		if( !alignRight && this.padding=='0' )
		{
			throw new IOException(
				Messages.getString("PacketFormat.invalidPaddingChar", this.padding)
			);
		}

		byte[] stream = serialize(data);
		int dataLength = stream.length;
		int headerLengthLocal = headerLength>0 ? headerLength : offset+length;
		// dataLength becomes the field value: when the serialized data already contains the header
		// area, that area is subtracted, and with include it is added back; e.g. 106 serialized
		// bytes with a 6-byte header give 100, or 106 with include.
		if( !discardHeader ) dataLength -= headerLengthLocal;
		if( include ) dataLength += headerLengthLocal;
		if( dataLength<0 )
		{
			throw new IOException(Messages.getString("PacketFormat.dataOverflow",
				(long)length, (long)dataLength));
		}

		int writeLength = 0;
		byte[] lengthStream = getLengthStream(dataLength);
		if( discardHeader )
		{
			writeLength = lengthStream.length + stream.length;
			// sendOnce joins length and body into one buffer for a single write; otherwise two
			// writes are made under the same lock.
			if( sendOnce )
			{
				byte[] sendData = new byte[writeLength];
				System.arraycopy(lengthStream, 0, sendData, 0, lengthStream.length);
				System.arraycopy(stream, 0, sendData, lengthStream.length, stream.length);
				synchronized( ioc.getWriteLock() )
				{
					ioc.write(sendData);
				}
			}
			else
			{
				synchronized( ioc.getWriteLock() )
				{
					ioc.write(lengthStream);
					ioc.write(stream);
				}
			}
		}
		else
		{
			// The length text overwrites bytes offset..offset+length of the serialized data, so
			// that output must be at least that long.
			System.arraycopy(lengthStream, 0, stream, offset, length);
			synchronized( ioc.getWriteLock() )
			{
				ioc.write(stream);
			}
			writeLength = stream.length;
		}
		return writeLength;
	}


	private byte[] readBody(IOChannel ioc, int dataLength) throws Exception
	{
		// Reads the body in pieces of at most 8192 bytes, reusing one buffer for full pieces; e.g.
		// 20000 bytes are read as 8192, 8192 and 3616.
		int chunkSize = Math.min(dataLength, 8192);
		ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = dataLength;
		while( remaining>0 )
		{
			int size = Math.min(remaining, chunkSize);
			byte[] part = size==chunkSize ? chunk : new byte[size];
			readData(ioc, part);
			received.write(part, 0, size);
			remaining -= size;
		}
		return received.toByteArray();
	}

	protected int getLengthValue(byte[] data) throws IOException
	{
		// Takes the field bytes from offset, trims surrounding spaces and parses a decimal;
		// non-numeric text raises NumberFormatException.
		return Integer.parseInt(new String(data, offset, length).trim());
	}

	protected byte[] getLengthStream(int value) throws IOException
	{
		String lengthStr = value+"";
		// Pads the decimal text to exactly length characters with the padding character, on the
		// left when alignRight; e.g. 42 in a 5-wide field with '0' gives 00042, while a 7-digit
		// value is rejected.
		int gap = length-lengthStr.length();
		if( gap<0 )
		{
			throw new IOException(
				Messages.getString("PacketFormat.lengthFieldOverflow",
					length, lengthStr)
			);
		}
		if( gap>0 )
		{
			StringBuffer buffer = new StringBuffer(gap);
			for( int i=0; i<gap; i++ ) buffer.append(padding);
			if( alignRight )
				lengthStr = buffer.toString()+lengthStr;
			else
				lengthStr = lengthStr+buffer.toString();
		}
		return lengthStr.getBytes();
	}

	// GETTER AND SETTER
	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

}
