/*
 * A stand-in for KISA_HIGHT_ECB (KISA's HIGHT reference code, outside code that no registry
 * serves): the two calls the project makes, written from the published HIGHT specification
 * (64-bit block, 128-bit key, 32 rounds), in ECB mode with PKCS5Padding.
 * Byte i of the key is MK_i, byte i of a block is P_i / C_i.
 */
package kr.obnetec.cipher.kisa;

public final class KISA_HIGHT_ECB {
  private static final int BLOCK_SIZE = 8;

  /** the 128 constants delta_0..delta_127 of the key schedule */
  private static final int[] DELTA = new int[128];

  static {
    // s_0..s_6 = 0,1,0,1,1,0,1 and s_{i+6} = s_{i+2} ^ s_{i-1}; delta_i = (s_{i+6} .. s_i)
    int[] s = new int[134];
    int[] init = {0, 1, 0, 1, 1, 0, 1};
    System.arraycopy(init, 0, s, 0, 7);
    for (int i = 1; i < 128; i++) {
      s[i + 6] = s[i + 2] ^ s[i - 1];
    }
    for (int i = 0; i < 128; i++) {
      int d = 0;
      for (int j = 6; j >= 0; j--) {
        d = (d << 1) | s[i + j];
      }
      DELTA[i] = d;
    }
  }

  /**
   * Pads length bytes of in from offset and encrypts them block by block with the 16-byte key.
   */
  public static byte[] HIGHT_ECB_Encrypt(byte[] key, byte[] in, int offset, int length) {
    if (in == null) return null;
    byte[] data = PKCS5Padding.pad(in, offset, length, BLOCK_SIZE);
    int[] wk = whiteningKeys(key);
    int[] sk = subKeys(key);
    for (int i = 0; i < data.length; i += BLOCK_SIZE) {
      encryptBlock(wk, sk, data, i);
    }
    return data;
  }

  /**
   * Decrypts length bytes of in from offset and removes the padding. Returns null when the
   * length is not whole blocks or the padding is malformed.
   */
  public static byte[] HIGHT_ECB_Decrypt(byte[] key, byte[] in, int offset, int length) {
    if (in == null) return null;
    if (length % BLOCK_SIZE != 0) return null;
    byte[] data = new byte[length];
    System.arraycopy(in, offset, data, 0, length);
    int[] wk = whiteningKeys(key);
    int[] sk = subKeys(key);
    for (int i = 0; i < data.length; i += BLOCK_SIZE) {
      decryptBlock(wk, sk, data, i);
    }
    return PKCS5Padding.unpad(data, 0, data.length, BLOCK_SIZE);
  }

  /** WK_i = MK_{i+12} (i = 0..3), WK_i = MK_{i-4} (i = 4..7) */
  private static int[] whiteningKeys(byte[] mk) {
    int[] wk = new int[8];
    for (int i = 0; i < 4; i++) {
      wk[i] = mk[i + 12] & 0xFF;
      wk[i + 4] = mk[i] & 0xFF;
    }
    return wk;
  }

  /** SK_{16i+j} = MK_{(j-i) mod 8} + delta_{16i+j}, SK_{16i+j+8} = MK_{(j-i) mod 8 + 8} + delta_{16i+j+8} */
  private static int[] subKeys(byte[] mk) {
    int[] sk = new int[128];
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
        int m = (j - i + 8) & 7;
        sk[16 * i + j] = ((mk[m] & 0xFF) + DELTA[16 * i + j]) & 0xFF;
        sk[16 * i + j + 8] = ((mk[m + 8] & 0xFF) + DELTA[16 * i + j + 8]) & 0xFF;
      }
    }
    return sk;
  }

  private static int rol(int x, int n) {
    return ((x << n) | (x >>> (8 - n))) & 0xFF;
  }

  private static int f0(int x) {
    return rol(x, 1) ^ rol(x, 2) ^ rol(x, 7);
  }

  private static int f1(int x) {
    return rol(x, 3) ^ rol(x, 4) ^ rol(x, 6);
  }

  private static void encryptBlock(int[] wk, int[] sk, byte[] data, int off) {
    int[] x = new int[8];
    for (int i = 0; i < 8; i++) {
      x[i] = data[off + i] & 0xFF;
    }
    // initial transformation
    x[0] = (x[0] + wk[0]) & 0xFF;
    x[2] = x[2] ^ wk[1];
    x[4] = (x[4] + wk[2]) & 0xFF;
    x[6] = x[6] ^ wk[3];
    for (int r = 0; r < 32; r++) {
      int t1 = (x[1] + (f1(x[0]) ^ sk[4 * r])) & 0xFF;
      int t3 = x[3] ^ ((f0(x[2]) + sk[4 * r + 1]) & 0xFF);
      int t5 = (x[5] + (f1(x[4]) ^ sk[4 * r + 2])) & 0xFF;
      int t7 = x[7] ^ ((f0(x[6]) + sk[4 * r + 3]) & 0xFF);
      if (r < 31) {
        // rotate the bytes one place
        int[] n = {t7, x[0], t1, x[2], t3, x[4], t5, x[6]};
        x = n;
      } else {
        x[1] = t1;
        x[3] = t3;
        x[5] = t5;
        x[7] = t7;
      }
    }
    // final transformation
    x[0] = (x[0] + wk[4]) & 0xFF;
    x[2] = x[2] ^ wk[5];
    x[4] = (x[4] + wk[6]) & 0xFF;
    x[6] = x[6] ^ wk[7];
    for (int i = 0; i < 8; i++) {
      data[off + i] = (byte) x[i];
    }
  }

  private static void decryptBlock(int[] wk, int[] sk, byte[] data, int off) {
    int[] x = new int[8];
    for (int i = 0; i < 8; i++) {
      x[i] = data[off + i] & 0xFF;
    }
    // undo the final transformation
    x[0] = (x[0] - wk[4]) & 0xFF;
    x[2] = x[2] ^ wk[5];
    x[4] = (x[4] - wk[6]) & 0xFF;
    x[6] = x[6] ^ wk[7];
    for (int r = 31; r >= 0; r--) {
      if (r < 31) {
        // undo the rotation
        int[] p = {x[1], x[2], x[3], x[4], x[5], x[6], x[7], x[0]};
        x = p;
      }
      x[1] = (x[1] - (f1(x[0]) ^ sk[4 * r])) & 0xFF;
      x[3] = x[3] ^ ((f0(x[2]) + sk[4 * r + 1]) & 0xFF);
      x[5] = (x[5] - (f1(x[4]) ^ sk[4 * r + 2])) & 0xFF;
      x[7] = x[7] ^ ((f0(x[6]) + sk[4 * r + 3]) & 0xFF);
    }
    // undo the initial transformation
    x[0] = (x[0] - wk[0]) & 0xFF;
    x[2] = x[2] ^ wk[1];
    x[4] = (x[4] - wk[2]) & 0xFF;
    x[6] = x[6] ^ wk[3];
    for (int i = 0; i < 8; i++) {
      data[off + i] = (byte) x[i];
    }
  }
}
