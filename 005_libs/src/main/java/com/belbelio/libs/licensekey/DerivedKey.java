/*
 * Derives a 16-byte key and an 8-byte IV from a password and an optional 8-byte salt by chained
 * MD5 digests, and reads input framed as an 8-byte "SALTED__" marker plus 8 salt bytes ahead of
 * its payload. extractSalt and getUnsalted read that header, and the constructor consumes the
 * salt.
 */
package com.belbelio.libs.licensekey;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DerivedKey {

    private byte[] _key;
    private byte[] _iv;

    static byte[] extractSalt(byte[] salted) throws UnsupportedEncodingException {
        // ISO-8859-1 maps each byte to one char, so the eight marker bytes compare exactly; inputs
        // of 16 bytes or fewer yield null.
        String prefix = salted.length > 16 ? new String(salted, 0, 8, "ISO-8859-1") : null;
        if (prefix != null && prefix.equalsIgnoreCase("SALTED__")) {
            byte[] salt = new byte[8];
            System.arraycopy(salted, 8, salt, 0, 8);
            return salt;
        }
        return null;
    }

    static byte[] getUnsalted(byte[] salted) {
        // Assumes the 16-byte header is present; shorter input makes the size negative and throws.
        byte[] unsalted = new byte[salted.length - 16];
        System.arraycopy(salted, 16, unsalted, 0, unsalted.length);
        return unsalted;
    }

    DerivedKey(final byte[] password, byte[] salt) throws NoSuchAlgorithmException {
        // key and iv are derived by chained MD5 digests of password and salt

        int keySize = 128; // blowfish key size in bits
        int ivSize = 64; // blowfish iv size in bits
       
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] pwdAsBytes = new byte[password.length];
        for (int i = 0; i < password.length; i++) {
            byte b = password[i];
            pwdAsBytes[i] = b;
        }
       
        md.reset();
       
        byte[] keyAndIv = new byte[keySize / 8 + ivSize / 8];
       
        // An empty salt counts as no salt; a non-null salt needs at least 8 bytes, since only the
        // first 8 are hashed.
        if (salt != null && salt.length == 0) {
            salt = null;
        }
       
        int currentPos = 0;
        while (currentPos < keyAndIv.length) {
            md.update(pwdAsBytes);
            if (salt != null) {
                md.update(salt, 0, 8);
            }
            byte[] result = md.digest();
           
            int stillNeed = keyAndIv.length - currentPos;
            if (result.length > stillNeed) {
                byte[] truncated = new byte[stillNeed];
                System.arraycopy(result, 0, truncated, 0, truncated.length);
                result = truncated;
            }
            System.arraycopy(result, 0, keyAndIv, currentPos, result.length);
            currentPos += result.length;
           
            // Each later digest hashes the previous digest, then password and salt: the first
            // 16-byte MD5 fills the key, the second is cut to 8 bytes for the IV.
            if (currentPos < keyAndIv.length) {
                md.reset();
                md.update(result);
            }
        }
       
        _key = new byte[keySize / 8];
        _iv = new byte[ivSize / 8];
       
       
        System.arraycopy(keyAndIv, 0, _key, 0, _key.length);
        System.arraycopy(keyAndIv, _key.length, _iv, 0, _iv.length);
    }

    public byte[] getKey() {
        return _key;
    }

    public byte[] getIv() {
        return _iv;
    }
}
