package com.belbelio.libs.licensekey;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode on the JDK's cipher. Data that doesn't fill the last block of 8 bytes is
 * padded with zeros.
 */
class BlowFish {

  private static final String ALGORITHM = "Blowfish";

  private BlowFish() {
  }

  static byte[] encrypt(byte[] data, byte[] key) {
    return crypt(Cipher.ENCRYPT_MODE, data, key);
  }

  static byte[] decrypt(byte[] data, byte[] key) {
    return crypt(Cipher.DECRYPT_MODE, data, key);
  }

  private static byte[] crypt(int mode, byte[] data, byte[] key) {
    try {
      Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/NoPadding");
      cipher.init(mode, new SecretKeySpec(key, ALGORITHM));
      // Rounds up to whole 8-byte blocks with zero bytes, as NoPadding needs: 13 bytes become 16,
      // 16 stay 16, 0 stay 0.
      return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
    } catch (GeneralSecurityException ex) {
      // Turned into an unchecked exception, so callers need no throws clause.
      throw new IllegalArgumentException("Blowfish failed: " + ex.getMessage(), ex);
    }
  }
}
