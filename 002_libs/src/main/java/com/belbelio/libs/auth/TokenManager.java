package com.belbelio.libs.auth;

import com.belbelio.libs.bytearrayutil.ByteArrayUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Tokens are deterministic for a given login and secret. Validation recomputes the token and
 * compares, and nothing is stored per token.
 */
public class TokenManager {

    private String _secret;
    
    /**
     * Must be called before createToken or isValid, which otherwise throw IllegalStateException.
     */
    public void setSecret(String secret) {
        _secret = secret;
    }
    
    public Token createToken(String login) {
        assertInitialized();
        if (login == null) {
            throw new IllegalArgumentException("Login is null.");
        }
        return new Token(computeTokenString(login));
    }
    
    public boolean isValid(String login, String tokenString) {
        assertInitialized();
        if (login == null) {
            throw new IllegalArgumentException("Login is null.");
        }
        if (tokenString == null) {
            throw new IllegalArgumentException("Token string is null.");
        }
        // A token stays valid for its login for as long as the secret is unchanged. Changing the
        // secret invalidates every issued token.
        return tokenString.equals(computeTokenString(login));
    }
    
    private void assertInitialized() {
        if (_secret == null) {
            throw new IllegalStateException("The secret is not set.");
        }
    }
    
    // Hex-encoded MD5 digest of the login followed by the secret.
    private String computeTokenString(String login) {
        final String MD5 = "MD5";
        final String UTF8 = "UTF-8";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            // Login and secret are joined with no separator before hashing.
            byte[] bytes = digest.digest((login + _secret).getBytes(UTF8));
            return ByteArrayUtil.byteArrayToHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Algorithm not supported: " + MD5);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + UTF8);
        }
    }
}
