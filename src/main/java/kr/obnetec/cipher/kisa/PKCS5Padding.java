/*
 * Adds and strips block padding in which every pad byte holds the pad count; pad and unpad undo
 * each other for the same block size.
 */
package kr.obnetec.cipher.kisa;

public final class PKCS5Padding {
  public static byte[] pad(byte[] in, int offset, int length, int blockSize) {
    if (in == null) return null;
    // A whole extra block is added when the length is already a multiple: length 16 with blockSize
    // 16 gives 16 bytes of value 16.
    int len = blockSize - (length % blockSize);
    byte paddingOctet = (byte) (len & 0xFF);
    byte[] out = new byte[length + len];
    System.arraycopy(in, offset, out, 0, length);
    for (int i = length; i < out.length; i++) {
      out[i] = paddingOctet;
    }
    return out;
  }

  public static byte[] unpad(byte[] in, int offset, int length, int blockSize) {
    if (in == null) return null;
    byte lastByte = in[offset + length - 1];
    int padValue = (lastByte & 0xFF);
    if(padValue < 1 || padValue > blockSize) return null;
    int newLength = length - padValue;
    for (int i = newLength; i < length; i++) {
      if(in[offset + i] != padValue) return null;
    }
    byte[] out = new byte[newLength];
    System.arraycopy(in, offset, out, 0, newLength);
    return out;
  }
}
