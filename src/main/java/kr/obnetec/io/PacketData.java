package kr.obnetec.io;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import kr.obnetec.util.EnUtility;

/**
 * Data which writes itself to and reads itself from a DataReWriter.
 */
public abstract class PacketData {
	public abstract void serialize(DataReWriter buffer) throws UnsupportedEncodingException;

	public abstract void deserialize(DataReWriter buffer) throws UnsupportedEncodingException;

	/**
	 * Keeps only the low byte of each char, so characters beyond Latin-1 are not preserved.
	 */
	public static byte[] toBytesASCIIString(String str) {
		byte[] bytes = new byte[str.length()];

		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) str.charAt(i);

		return bytes;
	}

	/**
	 * "name=value" pairs joined by ','. A null map gives null.
	 */
	public static String mapToString(Map map) {
		return EnUtility.mapToString(map);
	}

	/**
	 * The counterpart of mapToString.
	 */
	public static Map stringToMap(String str) {
		return EnUtility.stringToMap(str);
	}
}
