/*
 * Reads and writes packets of one fixed byte length, taken from the "length" or "SIZE.LENGTH"
 * property. packetRead settles the length first: when the channel wraps a file, the length is
 * capped at the file size. It then reads that many bytes under the channel's read lock and
 * deserializes them. packetWrite serializes the data, zero-pads short output up to the length and
 * writes exactly that many bytes under the write lock.
 */
package kr.obnetec.net;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.util.EnUtility;

/*
 * 고정길이만큼 데이터를 읽어내는 포맷
 */

public class StreamFixedFormatter extends BaseFormatter
{
	protected int length;

	public void setProperties(Map<String,String> property) throws Exception
	{
		super.setProperties(property);
		String text;
		text = property.get("length");
		if( text==null )
			text = property.get("SIZE.LENGTH");
		if( !EnUtility.isBlank(text) )
			length = Integer.parseInt(text);
	}

	public NetData packetRead(IOChannel ioc, NetData netData) throws Exception
	{
		ILogger logger = BaseLogger.getContextLogger();
		File file = ioc instanceof FileWrapper ? ((FileWrapper)ioc).getFile() : null;
		int length = this.length;
		if( file!=null )
		{
			long fileLength = file.length();
			if( logger!=null && logger.isDebug() ) logger.debug(
				Messages.getString("FIleFormatter.length",
					file.getAbsolutePath(), length, fileLength
				)
			);
			// For a file, a missing length or one past the end falls back to the file size; e.g.
			// length 100 on a 40-byte file reads 40.
			if( length<=0 || fileLength<length ) length = (int)fileLength;
		}
		else
		{
			// A channel that is not a file gives no size to fall back on, so a length of zero or
			// less is rejected.
			if( length<=0 ) throw new IOException(
				Messages.getString("StreamFixedFormatter.invalidLength", length)
			);
		}
		return packetRead(length, ioc, netData);
	}

	protected NetData packetRead(int length, IOChannel ioc, NetData netData) throws Exception
	{
		byte[] stream = new byte[length];
		synchronized( ioc.getReadLock() )
		{
			readData(ioc, stream);
		}
		NetData ioData = deserialize(stream, netData);
		ioData.readLength = length;
		return ioData;
	}


	public int packetWrite(IOChannel ioc, Object data) throws Exception
	{
		if( data==null ) return 0;
		int length = this.length;
		byte[] stream = serialize(data);
		int dataLength = stream!=null ? stream.length : 0;

		// With no configured length the whole serialized output is written; with 10 configured, 6
		// bytes of output are padded to 10 with zero bytes, while 14 bytes are cut to their first
		// 10 by the write call.
		if( length<=0 ) length = dataLength;
		if( length>dataLength ) stream = Arrays.copyOf(stream!=null ? stream : new byte[0], length);
		if( length>0 )
			synchronized( ioc.getWriteLock() )
			{
				ioc.write(stream, 0, length);
			}
		return length;
	}

	//GETTER & SETTER
	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}
