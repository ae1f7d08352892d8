package kr.obnetec.io;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sequential binary reader/writer. Length-prefixed values store an int length before their bytes,
 * and -1 marks null.
 */
public interface DataReWriter {
	public void get(byte[] dst, int offset, int length);
	
	public void get(byte[] dst);
	
	public void put(byte[] src, int offset, int length);
	
	public void put(byte[] src);
	
	public byte get();
	
	public short getShort();
	
	public int getInt();
	
	public float getFloat();
	
	public long getLong();
	
	public double getDouble();
	
	public char getChar();
	
	public boolean getBoolean();
	
	public void put(byte b);

	public void putShort(short value);

	public void putInt(int value);

	public void putFloat(float value);

	public void putLong(long value);

	public void putDouble(double value);

	public void putChar(char value);

	public void putBoolean(boolean b);
	
	/**
	 * Buffer로 상수의 길이만큼 Copy한다.
	 * 상수의 길이가 array의 길이 즉, byte[]의 length보다 큰 경우 나머지는 0으로 채운다.
	 */
	public void putFixedBytes(byte[] array, int amount);
	
	/**
	 * <pre>
	 * ([길이]byte[], int, int)와 동일
	 * </pre>
	 */
	public void putBytes(byte[] src);

	/**
	 * <pre>
	 * byte[]의 길이를 int로 put하고, byte[]를 put한다.
	 * 
	 * src가 null일 경우, putInt(-1)으로 표기한다.
	 * </pre>
	 * 
	 * @param src 
	 * 		byte[] data
	 * @param offset 
	 * 		byte[]의 index(기준 offset)
	 * @param length 
	 * 		byte[]의 길이 
	 */
	public void putBytes(byte[] src, int offset, int length); 
	
	/**
	 * src가 null일 경우, putInt(-1)로 표기한다.
	 */
	public void putString(String src);
	
	/**
	 * A null encoding uses the platform default charset.
	 */
	public void putString(String src, String encoding) throws UnsupportedEncodingException;
	
	/**
	 * Text 정보가 Text cache에 담아두기에 적합한 정보인지 판별하여 해당 정보를 저장하는 method이다.
	 * @param textCache 사용하는 TextCache 
	 * @param newTextCache 생성되는 새로운 TextCache
	 * @return boolean 생성되는 새로운 TextCache가 사용되었는가 판단하는 값
	 */
	public boolean putString(String src, String encoding, Map textCache, Map newTextCache) throws UnsupportedEncodingException;

	/**
	 * Encodes via PacketData.toBytesASCIIString, with the same int-length prefix.
	 */
	public void putASCIIString(String src);
	
	/**
	 * String의 buffer를 통해 특정 길이만큼 앞으로 밀어넣는다.
	 * @param src 입력될 문자
	 * @param length src의 길이
	 */
	public void putFixedString(String src, int length);
	/**
	 * ASCII form of putFixedString, with no length prefix.
	 */
	public void putFixedASCIIString(String src, int length);
	
	/**
	 * String의 buffer를 통해 특정 길이만큼 앞으로 밀어넣는다.
	 * 길이가 짧을 경우 공백을 추가한다.
	 * @param src 입력될 문자
	 * @param length src의 길이
	 */
	public void putFixedStringSpace(String src, int length);
	/**
	 * ASCII form of putFixedStringSpace, with no length prefix.
	 */
	public void putFixedASCIIStringSpace(String src, int length);
	
	/**
	 * Map을 String으로 변환하여 put한다.
	 */
	public void putMap(Map map, String encoding) throws UnsupportedEncodingException;
	
	/**
	 * 숫자 길이만큼 입력한다.
	 * 길이가 작을 경우 Zero를 채운다.
	 */
	public void putFixedNumber(String src, int length);
	
	/**
	 * <pre>
	 * ([길이]byte[])과 동일
	 * </pre>
	 */
	public byte[] getFixedBytes(int length);
	
	/**
	 * <pre>
	 * [1] int로 나타낸 byte[]의 길이
	 * [2] [1]byte[]
	 * </pre>
	 */
	public byte[] getBytes();
	
	/**
	 * Reads an int length, then that many bytes. -1 returns null.
	 */
	public String getASCIIString();
	
	public String getString();
	
	public String getString(String encoding);
	
	/**
	 * Text cache를 사용하여 Table에 나열될 정도의 적은 String 정보인 경우 이를 이용하여 저장한다.
	 */
	public String getString(String encoding, TextCache textCache);
	
	/**
	 * Reads a length-prefixed string and converts it to a Map, or returns null for -1.
	 */
	public Map getMap(String encoding);
	
	/**
	 * Reads exactly length bytes with no prefix, the counterpart of the fixed puts.
	 */
	public String getFixedString(int length);
}
