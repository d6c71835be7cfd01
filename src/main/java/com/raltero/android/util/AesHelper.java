/*
 * Encrypts and decrypts strings with AES under one static key that is built lazily from
 * ChartLibrary.getAESKey(). encrypt always writes AES/GCM output with a fresh random 12-byte nonce
 * stored before the ciphertext, and Base64-encodes the result. decrypt tries that layout first,
 * then two further formats in a fixed order, and returns the first that succeeds or null.
 */
package com.raltero.android.util;

import com.raltero.android.ChartLibrary;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {
  static final byte[] keyPrefix = new byte[] {0x00, 0x00, 0x00, 0x00};
  static byte[] aesKey;
  static final SecureRandom random;

  static {
    random = new SecureRandom();
  }

  /**
   * Builds the key once and caches it in aesKey, so later calls return at once. The joined bytes
   * are cut or zero-padded to exactly 16, which gives an AES-128 key whatever the joined length.
   */
  private static void initKey() {
    if (null != aesKey) {
      return;
    }

    final String strKey = new String(keyPrefix) + new String(ChartLibrary.getAESKey());

    aesKey = Arrays.copyOf(strKey.getBytes(), 16);
  }

  /**
   * Last fallback of decrypt. It uses the bare "AES" transformation, so the provider picks its
   * default mode and padding and no IV is passed. Exceptions are thrown rather than caught, so
   * decrypt can log the final failure.
   */
  private static String decryptRaw(String value)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    initKey();
    value = value.trim();
    final SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
    Cipher cipher;
    cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, key);
    final String decryptedString =
        new String(cipher.doFinal(Base64Util.decode(value.trim(), 0)));

    return decryptedString;
  }

  /**
   * The text is trimmed first, so surrounding whitespace is not kept. The output is the nonce,
   * then the ciphertext with a 16-byte tag: a 5-byte text gives 12 + 5 + 16 = 33 bytes before
   * Base64. Any failure, including a null value, returns null.
   */
  public static String encrypt(String value) {
    try {
      initKey();
      value = value.trim();

      final SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
      final Cipher cipher;

      cipher = Cipher.getInstance("AES/GCM/NoPadding");

      // A new nonce for each text, stored before it.
      final byte[] nonce = new byte[12];
      random.nextBytes(nonce);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
      final byte[] encrypted = cipher.doFinal(value.getBytes());
      final byte[] stored = Arrays.copyOf(nonce, nonce.length + encrypted.length);
      System.arraycopy(encrypted, 0, stored, nonce.length, encrypted.length);
      return Base64Util.encode(stored, 0);
    } catch (final Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static String decrypt(final String value) {
    try {
      initKey();
      final byte[] stored = Base64Util.decode(value.trim(), 0);
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The nonce is read from the first 12 bytes and the rest is decrypted. A different layout or
      // an input shorter than 12 bytes fails the tag check or throws, which moves on to the next
      // format.
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, stored, 0, 12));
      return new String(cipher.doFinal(stored, 12, stored.length - 12));
    } catch (final Exception e) {
      // not a text with its own nonce: one written with the old fixed nonce, or older
    }
    try {
      initKey();
      final String valueTrim = value.trim();
      final SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
      final Cipher cipher;

      cipher = Cipher.getInstance("AES/GCM/NoPadding");

      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec("12345678".getBytes()));
      final byte[] decValue = Base64Util.decode(valueTrim, 0);
      final String decryptedString = new String(cipher.doFinal(decValue));
      return decryptedString;
    } catch (final Exception e) {
      // ignore exception, try with other algorithm
    }
    try {
      return decryptRaw(value);
    } catch (final Exception e) {
      e.printStackTrace();
    }

    return null;
  }
}
