/*
 * Serves lines from a fixed string, encoded with the platform default charset, through EnUtility's
 * line readers; a null string creates no stream, so every read passes null to EnUtility.
 */
package kr.obnetec.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kr.obnetec.util.EnUtility;

public class StringLineProvider implements LineProvider
{
	private ByteArrayInputStream bais;

	public StringLineProvider(String string)
	{
		if(string!=null) bais = new ByteArrayInputStream(string.getBytes());
	}

	/**
	 * @see kr.obnetec.net.LineProvider#readLine(String)
	 */
	public String readLine(String encoding) throws IOException
	{
		return EnUtility.readLine(bais, encoding);
	}

	/**
	 * @see kr.obnetec.net.LineProvider#readLine(boolean)
	 */
	public byte[] readLine(boolean includeSepa) throws IOException
	{
		return EnUtility.readLineData(bais, includeSepa);
	}
}
