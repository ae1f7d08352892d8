/*
 * Checks the cipher package by round trips. Each listed block algorithm goes through
 * EncryptManager.encryptionProcess in both modes, and PKCS5Padding.unpad is run on a slice inside
 * a larger array. EnCipher's reversible, one-way and prefixed password forms are covered, as is an
 * RSA key pair on a 300-byte message. The tests share nothing but the PLAIN constant.
 */
package kr.obnetec.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kr.obnetec.cipher.kisa.PKCS5Padding;

class EncryptManagerTest {
	/**
	 * UTF-8 Korean characters add multibyte sequences, so the round trips cover bytes outside
	 * ASCII.
	 */
	static final byte[] PLAIN = "1111111122222222233333 round trip 한글 4444".getBytes(StandardCharsets.UTF_8);

	@Test
	void everyAlgorithmRoundTrips() {
		String[] algorithms = { EncryptManager.ALGORITHM_DES56, EncryptManager.ALGORITHM_AES128, EncryptManager.ALGORITHM_AES192,
				EncryptManager.ALGORITHM_AES256, EncryptManager.ALGORITHM_SEED128, EncryptManager.ALGORITHM_HIGHT128,
				EncryptManager.ALGORITHM_ARIA128, EncryptManager.ALGORITHM_ARIA192, EncryptManager.ALGORITHM_ARIA256 };
		for (String algorithm : algorithms) {
			// A clone goes in so PLAIN stays untouched for the following algorithms, whatever
			// encryptionProcess does with its array.
			byte[] cipher = EncryptManager.encryptionProcess(PLAIN.clone(), algorithm, EncryptManager.MODE_ENCRYPT, 0);
			// Only the first PLAIN.length bytes are compared because the ciphertext may be longer;
			// equal bytes here would mean no transformation took place.
			assertFalse(Arrays.equals(PLAIN, Arrays.copyOf(cipher, PLAIN.length)), algorithm);
			assertArrayEquals(PLAIN, EncryptManager.encryptionProcess(cipher, algorithm, EncryptManager.MODE_DECRYPT, 0), algorithm);
		}
	}

	@Test
	void unpadHonoursOffset() {
		byte[] in = { 9, 'a', 'b', 6, 6, 6, 6, 6, 6, 7 };
		// The slice starts at offset 1 and spans eight bytes: 'a', 'b', then six 6s, so six pad
		// bytes go and two remain; the 9 before and the 7 after lie outside the slice.
		assertArrayEquals(new byte[] { 'a', 'b' }, PKCS5Padding.unpad(in, 1, 8, 8));
	}

	@Test
	void passwordForms() throws Exception {
		String enc = EnCipher.encryptPasswd("s3cret!");
		assertTrue(enc.startsWith(EnCipher.PASSWORD_PREFIX2));
		assertNotEquals(EnCipher.PASSWORD_PREFIX2 + "s3cret!", enc);
		assertEquals("s3cret!", EnCipher.decryptPasswd(enc));
		assertEquals("plain", EnCipher.decryptPasswd("plain"));

		String oneWay = EnCipher.encryptPasswdUnidirectional("s3cret!");
		assertTrue(oneWay.startsWith(EnCipher.PASSWORD_PREFIX3));
		assertEquals(oneWay, EnCipher.decryptPasswdUnidirectional(enc));
		assertEquals(oneWay, EnCipher.encryptPasswdUnidirectional(oneWay));

		String user = EnCipher.encryptAES128("admin", "_USERID_");
		assertTrue(user.startsWith("_USERID_"));
		assertEquals("admin", EnCipher.decryptAES128(user, "_USERID_"));
	}

	@Test
	void rsaKeyPairRoundTrip() throws Exception {
		KeyPair pair = EnCipher.makeKeyPair();
		// (byte) i wraps after 255, so all 256 byte values occur in the message.
		byte[] plain = new byte[300];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) i;
		byte[] cipher = EnCipher.encrypt(plain, pair.getPublic(), EnCipher.getProvider());
		assertArrayEquals(plain, EnCipher.decrypt(cipher, pair.getPrivate(), EnCipher.getProvider()));
	}
}
