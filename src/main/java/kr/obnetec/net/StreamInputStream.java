/*
 * Exposes a channel body of known size as an input stream whose available() reports the declared
 * content length. readContent reads the whole body into one array, or returns null when the length
 * is negative. deserialize stores the given bytes, type, encoding and byte count in a NetData,
 * creating one when none is passed.
 */
package kr.obnetec.net;

import java.io.IOException;

/*
 * IOChannel(Network I/O, File I/O 등) 입력을 위한 InputStream 클래스
 */

public class StreamInputStream extends IOChannelInputStream implements ContentReader
{
	private int contentLength;

	public StreamInputStream(IOChannel channel, int contentLength)
	{
		super(channel);
		this.contentLength = contentLength;
	}

	public byte[] readContent() throws IOException
	{
		if(contentLength<0) return null;
		byte[] buffer = new byte[contentLength];
		getChannel().read(buffer);
		return buffer;
	}

	public NetData deserialize(byte[] binary, NetData netData, String contentType,
		String contentEncoding) throws Exception
	{
		netData = netData!=null ? netData : new NetData();
		netData.content = binary;
		netData.contentType = contentType;
		netData.contentEncoding = contentEncoding;
		netData.contentLength = binary!=null ? binary.length : 0;
		return netData;
	}

	/**
	 * @see kr.obnetec.net.IOChannelInputStream#available()
	 */
	public int available() throws IOException
	{
		return contentLength;
	}
}
