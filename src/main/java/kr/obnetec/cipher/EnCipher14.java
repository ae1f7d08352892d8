package kr.obnetec.cipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

import kr.obnetec.util.Base64Coder;
import kr.obnetec.util.EnUtility;

/**
 * <pre>
 * 암호화 관련 클래스
 * 
 */
public class EnCipher14 {
	private static final String PASSWORD_PREFIX = "_PSWD_";

	private final static char TYPE_E = 'E'; //암호화
	private final static char TYPE_D = 'D'; //복호화
	private final static int LENGTH_LENGTH = 10;

	/**
	 * RSA key pair 생성
	 * 
	 * @return 생성된 RSA key pair
	 */
	public static KeyPair makeKeyPair() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * RSA KeyFactory 생성
	 * 
	 * @return RSA KeyFactory
	 */
	public static KeyFactory makeKeyFactory() {
		try {
			return KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * 복호화
	 * 
	 * @param dec 암호화된 바이트 데이터
	 * @param key 키 객체
	 * @param provider RSA Provider
	 * @return 복호화된 바이트 데이터
	 * @throws Exception
	 */
	public static byte[] decrypt(byte[] dec, Key key, Provider provider) throws Exception {
		return encryptDecrypt(TYPE_D, dec, key, provider);
	}

	/**
	 * BouncyCastle Provider 생성
	 * 
	 * @return BouncyCastle Provider
	 */
	public static Provider getProvider() {
		try {
			return (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 암호화
	 * 
	 * @param orig 원본 바이트 데이터
	 * @param key 키 객체
	 * @param provider RSA Provider
	 * @return 암호화된 바이트 데이터
	 * @throws Exception
	 */
	public static byte[] encrypt(byte[] orig, Key key, Provider provider) throws Exception {
		return encryptDecrypt(TYPE_E, orig, key, provider);
	}

	/**
	 * 암호화/복호화
	 * 
	 * @param type 암호화/복호화 구분 (TYPE_E, TYPE_D)
	 * @param source 대상 바이트 데이터
	 * @param key 키 객체
	 * @param provider RSA Provider
	 * @return 처리된 바이트 데이터
	 * @throws Exception
	 */
	private static synchronized byte[] encryptDecrypt(char type, byte[] source, Key key, Provider provider) throws Exception {
		//지원하지 않는 type인 경우에 null return
		if (source == null || (type != TYPE_D && type != TYPE_E)) return null;

		//객체 생성
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
		int bufferSize = 0;
		byte[] buffer = null;

		//Cipher 객체 초기화
		if (type == TYPE_E) {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			bufferSize = 112;
			buffer = new byte[bufferSize];
		}
		else if (type == TYPE_D) {
			cipher.init(Cipher.DECRYPT_MODE, key);
			bufferSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
			buffer = new byte[bufferSize];
		}

		int dataLengt = 0;
		int offset = 0;
		//암호화된 데이터에 원본시작길이가 반드시 있어야 함(offset 0에).
		if (type == TYPE_D) {
			dataLengt = readInt(source, 0);
			offset += LENGTH_LENGTH;
		}
		else dataLengt = source.length;

		int cipherlength = cipher.getOutputSize(source.length);
		byte[] cryptedCipherText = new byte[cipherlength];

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//암호화된 데이터에 원본시작길이가 반드시 있어야 함(outputstream 의 최상단에).
		if (type == TYPE_E) {
			writeInt(baos, dataLengt);
		} 

		//대상 바이트 데이터를 암복호화 처리해서 outputstream에 write
		int copyLength = bufferSize;
		boolean flag = false;
		while (offset < source.length) {
			if (offset + bufferSize > source.length) {
				copyLength = source.length - offset;
				flag = true;
			}
			System.arraycopy(source, offset, buffer, 0, copyLength);
			cryptedCipherText = cipher.doFinal(buffer);
			baos.write(cryptedCipherText);
			offset += bufferSize;
			//초기화 안해주면 buffer에 이전 데이터가 섞임.
			buffer = new byte[bufferSize];
			if (flag) break;
		}

		//결과 데이터 리턴
		byte[] ret = baos.toByteArray();
		if (type == TYPE_D) {
			byte[] temp = new byte[dataLengt]; //마지막 buffer에 쓰레기 데이터가 남을 수 있으므로 원본 길이만큼 잘라낸다.
			System.arraycopy(ret, 0, temp, 0, dataLengt);
			ret = temp;
		}
		return ret;
	}

	/**
	 * length 만큼 길이를 맞춰서 숫자를 outputstream에 write
	 * 
	 * @param out
	 * @param value
	 * @throws IOException
	 */
	public static void writeInt(OutputStream out, int value) throws IOException {
		String s = EnUtility.fixLengthNumber(value + "", LENGTH_LENGTH);
		out.write(s.getBytes());
	}

	/**
	 * offset부터 길이로 잘라서 정수형 숫자로 변환
	 * 
	 * @param source 대상 바이트 데이터
	 * @param offset 길이값이 시작하는 위치
	 * @return 변환한 숫자값
	 */
	public static int readInt(byte[] source, int offset) {
		String val = new String(source, offset, LENGTH_LENGTH);
		return Integer.parseInt(val.trim());
	}

	/**
	 * 암호화
	 * 
	 * @param _string 대상 문자열 데이터
	 * @return 암호화된 문자열 데이터
	 */
	public static String encryptString(String _string) {

		if (EnUtility.isBlank(_string)) {
			return _string;
		}
		else {
			return Base64Coder.encodeString(_string);
		}

	}

	public static byte[] encrypt(String string) throws UnsupportedEncodingException {

		byte[] array = string.getBytes("utf-8");

		for (int i = 0; i < array.length; i++) {
			array[i] += 100;
		}

		return array;

	}

	/**
	 * 복호화
	 * 
	 * @param array 대상 바이트 데이터
	 * @return 복호화된 문자열 데이터
	 */
	public static String decrypt(byte[] array) throws UnsupportedEncodingException {

		if (array == null) return null;

		for (int i = 0; i < array.length; i++) {
			array[i] -= 100;
		}

		return new String(array, "utf-8");

	}

	public static String encryptPasswd(String string) throws UnsupportedEncodingException {

		if (string == null) return null;

		return new StringBuilder(PASSWORD_PREFIX).append(Base64Coder.encodeString(encrypt(string))).toString();

	}

	public static String decryptPasswd(String string) throws UnsupportedEncodingException {

		if (string == null) return null;

		if (string.startsWith(PASSWORD_PREFIX)) {
			return decrypt(Base64Coder.decode(string.substring(PASSWORD_PREFIX.length())));
		}
		else {
			throw new RuntimeException("Invalid cipher!");
		}

	}

	public static void main(String[] args) {
		try {
			System.out.println(decryptPasswd("lZWVlQ=="));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
