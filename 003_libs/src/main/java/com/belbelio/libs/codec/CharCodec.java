package com.belbelio.libs.codec;

/**
 * Abstract implementation of a char-by-char coder/decoder.
 * Implement the methods <code>encodeChar</code> and <code>decodeChar</code> and the string
 * transformation is done for you.
 */
public abstract class CharCodec implements Codec {

    public final String encodeString(String s) {
        return transform(s, true);
    }

    public final String decodeString(String s) {
        return transform(s, false);
    }

    protected abstract char encodeChar(char c);

    protected abstract char decodeChar(char c);

    /**
     * Works one char at a time, so surrogate pairs are passed to encodeChar and decodeChar as two
     * separate chars; output length always equals input length, and null yields null.
     */
    private final String transform(String s, boolean encodeFlag) {
        if (s == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(s.length());
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            buffer.append(encodeFlag ? encodeChar(c[i]) : decodeChar(c[i]));
        }
        return buffer.toString();
    }

}
