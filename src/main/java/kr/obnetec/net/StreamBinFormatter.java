package kr.obnetec.net;

import java.io.IOException;

/*
 * 길이 필드가 length 바이트의 binary 정수(big-endian)인 포맷
 */

public class StreamBinFormatter extends StreamFormatter
{
	/**
	 * Reads the length bytes at offset as an unsigned big-endian integer.
	 */
	protected int getLengthValue(byte[] data) throws IOException
	{
		int value = 0;
		for( int i=0; i<length; i++ )
		{
			value = (value<<8) | (data[offset+i] & 0xFF);
		}
		return value;
	}

	/**
	 * Writes value as a big-endian integer of length bytes, zero-filled on the left.
	 */
	protected byte[] getLengthStream(int value) throws IOException
	{
		byte[] stream = new byte[length];
		int rest = value;
		for( int i=length-1; i>=0; i-- )
		{
			stream[i] = (byte)rest;
			rest >>>= 8;
		}
		if( rest!=0 )
		{
			throw new IOException(
				Messages.getString("PacketFormat.lengthFieldOverflow",
					length, value+"")
			);
		}
		return stream;
	}

}
