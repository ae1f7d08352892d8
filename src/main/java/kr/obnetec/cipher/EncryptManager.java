/*
 * Maps an algorithm name to a cipher and a Base64-held key, then encrypts or decrypts a byte
 * range. It uses the KISA SEED and HIGHT helpers, an ARIA class, or the JCE Cipher for DES and
 * AES. getAlgorithms checks which names work in the running JVM, so callers can offer only usable
 * choices. encryptionProcess does the actual work; its array overload covers the whole array.
 * SEED, HIGHT, ARIA and LEA reuse the AES key strings of matching size, and both workers
 * synchronize on the class.
 */
package kr.obnetec.cipher;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kr.obnetec.cipher.kisa.ARIACipher;
import kr.obnetec.cipher.kisa.KISA_HIGHT_ECB;
import kr.obnetec.cipher.kisa.KISA_SEED_ECB;
import kr.obnetec.common.CriticalRuntimeException;
import kr.obnetec.util.Base64Coder;
import kr.obnetec.util.EnUtility;

public class EncryptManager {

    // 암호화
    public static final int MODE_ENCRYPT = 1;
    // 복호화
    public static final int MODE_DECRYPT = 2;

    // XOR 양방향 암호화
    public static final String ALGORITHM_XOR = "XOR";

    // DES
    public static final String ALGORITHM_DES56 = "DES56";
    /**
     * Stored as Base64 text and decoded on every use; the decoded length must match the key size
     * the named cipher accepts.
     */
    private static final String DES56 = "/rAxs9Y7vOw=";

    // AES 대칭키 블럭 암호화
    public static final String ALGORITHM_AES128 = "AES128";
    private static final String AES128 = "ItQOBGCZkvVLFlYNESDq9Q==";
    public static final String ALGORITHM_AES192 = "AES192";
    private static final String AES192 = "ZHLy0ezeFkqWN+CWGtpl7sJeH4TO7P55";
    public static final String ALGORITHM_AES256 = "AES256";
    private static final String AES256 = "hfuPa1Q0VdKKDthdefj+/ebRiKi+JclM0+lvVC1U+Ts=";

    // SEED (AES128 키 사용)
    public static final String ALGORITHM_SEED128 = "SEED128";

    // HIGHT (AES128 키 사용)
    public static final String ALGORITHM_HIGHT128 = "HIGHT128";

    // ARIA (같은 길이의 AES 키 사용)
    public static final String ALGORITHM_ARIA128 = "ARIA128";
    public static final String ALGORITHM_ARIA192 = "ARIA192";
    public static final String ALGORITHM_ARIA256 = "ARIA256";

    // LEA (암복호화 처리 없이 원본 데이터를 반환)
    public static final String ALGORITHM_LEA128 = "LEA128";
    public static final String ALGORITHM_LEA192 = "LEA192";
    public static final String ALGORITHM_LEA256 = "LEA256";

    /**
     * getAlgorithms keeps this order, and it always keeps the leading blank entry because its
     * first branch adds blank names without any check.
     */
    public static final String[] ALGORITHMS = {
            "",
            ALGORITHM_XOR,
            ALGORITHM_DES56,
            ALGORITHM_AES128,
            ALGORITHM_AES192,
            ALGORITHM_AES256,
            ALGORITHM_SEED128,
            ALGORITHM_HIGHT128,
            ALGORITHM_ARIA128,
            ALGORITHM_ARIA192,
            ALGORITHM_ARIA256,
    };

    /**
     * Builds a filtered copy of ALGORITHMS. DES and AES names survive only if a JCE cipher
     * initialises with their key. SEED, HIGHT and ARIA leave cipherAlgorithm null and are added
     * untested. Any exception is swallowed, so the name is simply dropped.
     */
    public static final synchronized String[] getAlgorithms(boolean containsXor) {
        ArrayList algorithmList = new ArrayList();

        int javaVersion = EnUtility.getJavaVersion();

        for (int i = 0; i < ALGORITHMS.length; i++) {
            String algorithm = ALGORITHMS[i];
            if (EnUtility.isBlank(algorithm)) {
                algorithmList.add(algorithm);
            } else if (ALGORITHM_XOR == algorithm) {
                if (containsXor) algorithmList.add(algorithm);
            }
            else {
                if (algorithm.startsWith("LEA") && javaVersion < 5) continue;

                try {
                    String cipherAlgorithm = null;
                    String key = null;
                    if (algorithm.equals(ALGORITHM_DES56)) {
                        cipherAlgorithm = "DES";
                        key = DES56;
                    } else {
                        if (algorithm.equals(ALGORITHM_AES128)) {
                            cipherAlgorithm = "AES";
                            key = AES128;
                        } else if (algorithm.equals(ALGORITHM_AES192)) {
                            cipherAlgorithm = "AES";
                            key = AES192;
                        } else if (algorithm.equals(ALGORITHM_AES256)) {
                            cipherAlgorithm = "AES";
                            key = AES256;
                        }
                    }


                    // JCE에서 해당 키 길이를 지원하는지 초기화로 확인
                    if (cipherAlgorithm != null) {
                        // Only init is needed to detect support: it throws when the provider
                        // rejects the algorithm or the key length, which skips the add below.
                        byte[] keyData = Base64Coder.decodeLines(key);
                        Cipher cipher = Cipher.getInstance(cipherAlgorithm);
                        SecretKeySpec keySpec = new SecretKeySpec(keyData, cipherAlgorithm);
                        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    }

                    algorithmList.add(algorithm);

                } catch (Exception e) {
                }
            }
        }

        // The typed array argument makes toArray return a String[], so the cast on the raw list
        // succeeds.
        return (String[]) algorithmList.toArray(new String[algorithmList.size()]);
    }

    public static final String[] getAlgorithms() {
        return getAlgorithms(true);
    }

    /**
     * Null stays null; otherwise the whole array is processed, from offset 0 to its full length.
     */
    public static final byte[] encryptionProcess(byte[] source, String algorithm, int mode, int keyCount) {
        if (source == null) return null;
        return encryptionProcess(source, 0, source.length, algorithm, mode, keyCount);
    }

    /**
     * The offset and length are honoured by every cipher branch. But when the input comes back
     * untouched (blank or unmatched name, or LEA), the whole original array is returned, not the
     * slice. For JCE ciphers, mode goes straight to Cipher.init, which works because MODE_ENCRYPT
     * 1 and MODE_DECRYPT 2 equal Cipher.ENCRYPT_MODE and DECRYPT_MODE.
     */
    public static final synchronized byte[] encryptionProcess(byte[] source, int offset, int length, String algorithm, int mode, int keyCount) {
        if (source == null || EnUtility.isBlank(algorithm)) return source;


        String cipherAlgorithm = null;
        String password = null;
        if (algorithm.equals(ALGORITHM_DES56)) {
            cipherAlgorithm = "DES";
            password = DES56;
        } else if (algorithm.equals(ALGORITHM_AES128)) {
            cipherAlgorithm = "AES";
            password = AES128;
        } else if (algorithm.equals(ALGORITHM_AES192)) {
            cipherAlgorithm = "AES";
            password = AES192;
        } else if (algorithm.equals(ALGORITHM_AES256)) {
            cipherAlgorithm = "AES";
            password = AES256;
        } else if (algorithm.equals(ALGORITHM_LEA128)) {
            cipherAlgorithm = "LEA";
            password = AES128;
        } else if (algorithm.equals(ALGORITHM_LEA192)) {
            cipherAlgorithm = "LEA";
            password = AES192;
        } else if (algorithm.equals(ALGORITHM_LEA256)) {
            cipherAlgorithm = "LEA";
            password = AES256;
        } else if (algorithm.equals(ALGORITHM_SEED128)) {
            cipherAlgorithm = "SEED";
            password = AES128;
        } else if (algorithm.equals(ALGORITHM_HIGHT128)) {
            cipherAlgorithm = "HIGHT";
            password = AES128;
        } else if (algorithm.equals(ALGORITHM_ARIA128)) {
            cipherAlgorithm = "ARIA";
            password = AES128;
        } else if (algorithm.equals(ALGORITHM_ARIA192)) {
            cipherAlgorithm = "ARIA";
            password = AES192;
        } else if (algorithm.equals(ALGORITHM_ARIA256)) {
            cipherAlgorithm = "ARIA";
            password = AES256;
        }
        //그외에 경우, 예를들면 (XOR 계열) 에 경우
        else {
            // Unmatched names, XOR included, return the input array itself, so the caller gets no
            // copy.
            return source;
        }

        try {
            byte[] keyData = Base64Coder.decodeLines(password);

            if ("LEA".equals(cipherAlgorithm)) {
                // LEA는 처리하지 않고 원본 데이터를 그대로 반환

            } else if ("SEED".equals(cipherAlgorithm)) {
                // For SEED and HIGHT, a mode other than 1 or 2 falls through and returns source
                // unchanged. ARIA below instead treats every non-encrypt mode as decrypt.
                if (mode == MODE_ENCRYPT) {
                    source = KISA_SEED_ECB.SEED_ECB_Encrypt(keyData, source, offset, length);
                } else if (mode == MODE_DECRYPT) {
                    source = KISA_SEED_ECB.SEED_ECB_Decrypt(keyData, source, offset, length);
                }
            } else if ("HIGHT".equals(cipherAlgorithm)) {
                if (mode == MODE_ENCRYPT) {
                    source = KISA_HIGHT_ECB.HIGHT_ECB_Encrypt(keyData, source, offset, length);
                } else if (mode == MODE_DECRYPT) {
                    source = KISA_HIGHT_ECB.HIGHT_ECB_Decrypt(keyData, source, offset, length);
                }
            } else if ("ARIA".equals(cipherAlgorithm)) {
                ARIACipher cipher = new ARIACipher(keyData);
                if (mode == MODE_ENCRYPT) {
                    source = cipher.encrypt(source, offset, length);
                } else {
                    source = cipher.decrypt(source, offset, length);
                }
            } else {
                // A bare algorithm name makes the provider choose its default mode and padding.
                // With SunJCE this is ECB/PKCS5Padding, so a 13-byte AES input encrypts to 16
                // bytes and a 16-byte input to 32.
                Cipher cipher = Cipher.getInstance(cipherAlgorithm);
                SecretKeySpec keySpec = new SecretKeySpec(keyData, cipherAlgorithm);
                cipher.init(mode, keySpec);
                source = cipher.doFinal(source, offset, length);
            }
        } catch (GeneralSecurityException e) {
            // Key, padding or block-size failures, such as decrypting bytes that were never
            // encrypted with this key, surface as CriticalRuntimeException, so callers declare no
            // checked exception.
            throw new CriticalRuntimeException(e);
        }

        return source;
    }

    /**
     * Self-check that round-trips a long ASCII sample through AES256. It encrypts, hex-dumps,
     * Base64-encodes and decodes, decrypts and dumps again, so the first and last dumps can be
     * compared by eye along with their printed lengths.
     */
    public static void main(String[] args) {
        try {
            String method = ALGORITHM_AES256;
            System.out.println("Type: " + method);
            byte[] source = "111111112222222222233333333333333333333333333333333333333333333333333444456666666666666666666666666666666666666667777777777777777777777777777777777777777777777777788888888888888888888".getBytes();
            byte[] ciper = encryptionProcess(source, method, MODE_ENCRYPT, 0);
            System.out.println(EnUtility.hexaDump(ciper, ciper.length + ""));

            String s = Base64Coder.encodeString(ciper);
            System.out.println(s.getBytes().length + "[" + s + "]");
            ciper = Base64Coder.decode(s);
            byte[] result = encryptionProcess(ciper, method, MODE_DECRYPT, 0);
            System.out.println(EnUtility.hexaDump(result, result.length + ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
