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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {
  static final byte[] keyPrefix = new byte[] {0x00, 0x00, 0x00, 0x00};
  static byte[] aesKey;

  static {
    new SecureRandom();
  }

  private static void initKey() {
    if (null != aesKey) {
      return;
    }

    final String strKey = new String(keyPrefix) + new String(ChartLibrary.getAESKey());

    aesKey = Arrays.copyOf(strKey.getBytes(), 16);
  }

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

  public static String encrypt(String value) {
    try {
      initKey();
      value = value.trim();

      final SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
      final Cipher cipher;

      cipher = Cipher.getInstance("AES/GCM/NoPadding");

      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec("12345678".getBytes()));
      return Base64Util.encode(cipher.doFinal(value.getBytes()), 0);
    } catch (final Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static String decrypt(final String value) {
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
