/*
 * Computes SHA-256 digests and runs AES in CBC mode with PKCS5 padding on strings that hold one
 * byte per char. Bytes and text convert both ways through ISO-8859-1, so every value from 0 to 255
 * round-trips unchanged.
 */
package lib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
  * Digest and cipher helpers on raw text (one char per byte).
  */
public class Encrypt {

  public static String generateSha256(String raw) throws Exception {
    return text(MessageDigest.getInstance("SHA-256").digest(bytes(raw)));
  }

  /** AES-256-CBC with PKCS5 padding. */
  public static String encodeAes(String key, String iv, String raw) throws Exception {
    return aes(Cipher.ENCRYPT_MODE, key, iv, raw);
  }

  public static String decodeAes(String key, String iv, String raw) throws Exception {
    return aes(Cipher.DECRYPT_MODE, key, iv, raw);
  }

  private static String aes(int mode, String key, String iv, String raw) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The key's byte length (16, 24 or 32) sets the AES key size. The IV must be 16 bytes, or init
    // throws.
    cipher.init(mode, new SecretKeySpec(bytes(key), "AES"), new IvParameterSpec(bytes(iv)));
    return text(cipher.doFinal(bytes(raw)));
  }

  private static byte[] bytes(String raw) {
    return raw.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static String text(byte[] bs) {
    return new String(bs, StandardCharsets.ISO_8859_1);
  }
}
