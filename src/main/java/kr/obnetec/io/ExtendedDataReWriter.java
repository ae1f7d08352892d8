/*
 * Builds the length-prefixed and fixed-width encodings of DataReWriter on top of primitive get and
 * put methods supplied by subclasses. Variable data is an int length followed by the bytes, with
 * -1 marking null; readers return null for -1 and reject any other negative length. Fixed-width
 * forms write no prefix and rely on EnUtility helpers to pad or cut strings. The text-cache
 * methods write strings normally and only resolve strings that start with "__TP:" through a
 * TextCache when reading.
 */
package kr.obnetec.io;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import kr.obnetec.util.EnUtility;

public abstract class ExtendedDataReWriter implements PacketConst, DataReWriter {
	/**
	 * bytes를 length 길이만큼 put한다. 길이는 기록하지 않으며, 부족한 부분은 0으로 채운다.
	 */
	public void putFixedBytes(byte[] bytes, int length) {
		// A null array is written as length zero bytes, e.g. length 4 puts four zeros.
		if (bytes == null)
			bytes = new byte[length];

		/*
		 * bytes ⊂ tmp
		 * [bytes..<length..]
		 */
		if (bytes.length < length) {
			// A short array is copied into a zeroed array, e.g. {1,2} with length 4 puts
			// {1,2,0,0}; a longer array has only its first length bytes put.
			byte[] temp = new byte[length];
			System.arraycopy(bytes, 0, temp, 0, bytes.length);
			bytes = temp;
		}

		put(bytes, 0, length);
	}
	
	public void putBytes(byte[] bytes, int offset, int length) {
		if (bytes == null)
			putInt(-1);
		else {
			// The prefix is the given length, not the array length, so the offset bytes are not
			// counted.
			putInt(length);
			put(bytes, offset, length);
		}
	}
	
	/**
	 * <pre>
	 * ([길이]byte[])과 동일
	 * </pre>
	 */
	public void putBytes(byte[] bytes) {
		if (bytes == null)
			putInt(-1);
		else {
			putInt(bytes.length);
			put(bytes);
		}
	}
	
	/**
	 * Uses the platform default charset; the prefix counts encoded bytes, not characters.
	 */
	public void putString(String str) {
		if (str == null)
			putInt(-1);
		else
			putBytes(str.getBytes());
	}
	
	/**
	 * A null encoding falls back to the platform default charset.
	 */
	public void putString(String str, String encoding) throws UnsupportedEncodingException {
		if (str == null)
			putInt(-1);
		else
			putBytes((encoding == null) ? str.getBytes() : str.getBytes(encoding));
	}

	public void putASCIIString(String str) {
		if (str == null)
			putInt(-1);
		else
			putBytes(PacketData.toBytesASCIIString(str));
	}

	public void putMap(Map map, String encoding) throws UnsupportedEncodingException {
		putString(PacketData.mapToString(map), encoding);
	}

	public void putFixedString(String str, int length) {
		str = EnUtility.fixLengthStringNull(str, length);

		put(str.getBytes());
	}
	
	public void putFixedASCIIString(String str, int length) {
		str = EnUtility.fixLengthStringNull(str, length);

		put(PacketData.toBytesASCIIString(str));
	}
	
	public void putFixedStringSpace(String str, int length) {
		str = EnUtility.fixLengthString(str, length);

		put(str.getBytes());
	}

	public void putFixedASCIIStringSpace(String str, int length) {
		str = EnUtility.fixLengthString(str, length);

		put(PacketData.toBytesASCIIString(str));
	}
	
	public void putFixedNumber(String str, int length) {
		str = EnUtility.fixLengthNumber(str, length);
		
		put(PacketData.toBytesASCIIString(str));
	}
	
	public byte[] getFixedBytes(int length) {
		// Zero reads nothing and returns an empty array.
		if (length < 0)
			throw new NegativeArraySizeException();

		byte[] bytes = new byte[length];

		get(bytes);

		return bytes;
	}
	
	public byte[] getBytes() {
		int length = getInt();

		// -1 is the null marker written by putBytes and putString.
		if (length == -1)
			return null;

		if (length < 0)
			throw new NegativeArraySizeException("Invalid length " + length + "!"); //$NON-NLS-1$ //$NON-NLS-2$

		byte[] bytes = new byte[length];

		get(bytes);

		return bytes;
	}
	
	
	private byte[] getStringBytes() {
		int length = getInt();

		if (length == -1)
			return null;

		if (length < 0)
			throw new NegativeArraySizeException("Invalid length " + length + "!"); //$NON-NLS-1$ //$NON-NLS-2$

		byte[] bytes = new byte[length];

		get(bytes);

		return bytes;
	}

	public String getASCIIString() {
		byte[] strData = getStringBytes();

		if (strData == null)
			return null;

		// Decoded with the platform default charset, the same as getString().
		return new String(strData);
	}

	public String getString() {
		byte[] strData = getStringBytes();

		if (strData == null)
			return null;

		return new String(strData);
	}
	
	public String getString(String encoding) {
		byte[] strData = getStringBytes();

		if (strData == null)
			return null;

		if (encoding == null)
			return new String(strData);
		else {
			try {
				return new String(strData, encoding);
			} catch (UnsupportedEncodingException e) {
				// An unknown charset name falls back to the platform default instead of raising an
				// error.
				return new String(strData);
			}
		}
	}
	
	public Map getMap(String encoding) {
		String str = getString(encoding);

		if (str == null)
			return null;

		return PacketData.stringToMap(str);
	}

	public String getFixedString(int length) {
		if (length < 0)
			throw new NegativeArraySizeException();

		byte[] data = new byte[length];

		get(data);

		return new String(data);
	}
	
	/**
	 * Writes the whole string and leaves both caches untouched; false reports that newTextCache
	 * was not added to.
	 */
	public boolean putString(String src, String encoding, Map textCache, Map newTextCache) throws UnsupportedEncodingException {
		putString(src, encoding);
		return false;
	}
	
	public String getString(String encoding, TextCache textCache) {
		String text = getString(encoding);
		
		if (textCache != null) {
			// Only strings carrying the prefix are looked up; without a cache they are returned
			// raw.
			if ((text != null) && (text.startsWith("__TP:")))
				text = textCache.getText(text, encoding);
		}
		
		return text;
	}
}
