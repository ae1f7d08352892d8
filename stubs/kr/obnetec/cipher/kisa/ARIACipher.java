/*
 * A stand-in for ARIACipher (the ARIA reference code, outside code that no registry serves): the
 * calls the project makes, done by Bouncy Castle's ARIAEngine in ECB mode with PKCS5Padding.
 */
package kr.obnetec.cipher.kisa;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public final class ARIACipher {
  private static final int BLOCK_SIZE = 16;

  private final byte[] key;

  /**
   * @param key 16, 24 or 32 bytes (ARIA-128, -192 or -256)
   */
  public ARIACipher(byte[] key) {
    this.key = key;
  }

  /**
   * Pads length bytes of in from offset and encrypts them block by block.
   */
  public byte[] encrypt(byte[] in, int offset, int length) {
    if (in == null) return null;
    byte[] data = PKCS5Padding.pad(in, offset, length, BLOCK_SIZE);
    process(true, data);
    return data;
  }

  /**
   * Decrypts length bytes of in from offset and removes the padding. Returns null when the
   * length is not whole blocks or the padding is malformed.
   */
  public byte[] decrypt(byte[] in, int offset, int length) {
    if (in == null) return null;
    if (length % BLOCK_SIZE != 0) return null;
    byte[] data = new byte[length];
    System.arraycopy(in, offset, data, 0, length);
    process(false, data);
    return PKCS5Padding.unpad(data, 0, data.length, BLOCK_SIZE);
  }

  private void process(boolean encrypt, byte[] data) {
    BlockCipher engine = new ARIAEngine();
    engine.init(encrypt, new KeyParameter(key));
    for (int i = 0; i < data.length; i += BLOCK_SIZE) {
      engine.processBlock(data, i, data, i);
    }
  }
}
