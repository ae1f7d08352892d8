/*
 * A stand-in for KISA_SEED_ECB (KISA's SEED reference code, outside code that no registry serves):
 * the two calls the project makes, done by Bouncy Castle's SEEDEngine in ECB mode with
 * PKCS5Padding.
 */
package kr.obnetec.cipher.kisa;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public final class KISA_SEED_ECB {
  private static final int BLOCK_SIZE = 16;

  /**
   * Pads length bytes of in from offset and encrypts them block by block with the 16-byte key.
   */
  public static byte[] SEED_ECB_Encrypt(byte[] key, byte[] in, int offset, int length) {
    if (in == null) return null;
    byte[] data = PKCS5Padding.pad(in, offset, length, BLOCK_SIZE);
    process(true, key, data);
    return data;
  }

  /**
   * Decrypts length bytes of in from offset and removes the padding. Returns null when the
   * length is not whole blocks or the padding is malformed.
   */
  public static byte[] SEED_ECB_Decrypt(byte[] key, byte[] in, int offset, int length) {
    if (in == null) return null;
    if (length % BLOCK_SIZE != 0) return null;
    byte[] data = new byte[length];
    System.arraycopy(in, offset, data, 0, length);
    process(false, key, data);
    return PKCS5Padding.unpad(data, 0, data.length, BLOCK_SIZE);
  }

  private static void process(boolean encrypt, byte[] key, byte[] data) {
    BlockCipher engine = new SEEDEngine();
    engine.init(encrypt, new KeyParameter(key));
    for (int i = 0; i < data.length; i += BLOCK_SIZE) {
      engine.processBlock(data, i, data, i);
    }
  }
}
