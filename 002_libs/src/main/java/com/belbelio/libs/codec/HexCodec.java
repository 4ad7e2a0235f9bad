package com.belbelio.libs.codec;

import com.belbelio.libs.util.ByteArrayUtil;
import com.belbelio.libs.util.MissingDefaultImplementationError;

import java.io.UnsupportedEncodingException;

/**
 * HexCodec converts strings in such a way that the octets in the binary 8 bit
 * encoding of a string are encoded to hexadecimal in the 7 bit character set.
 */
public class HexCodec implements Codec {
    public static final Codec INSTANCE = new HexCodec(Charset.UTF8);

    public static String encode(String input) {
        return INSTANCE.encodeString(input);
    }

    public static String decode(String input) {
        return INSTANCE.decodeString(input);
    }

    private String _encoding;

    /**
     * Create a HexCodec with the given encoding charset
     */
    private HexCodec(String encoding) {
        _encoding = encoding;
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.codec.Codec#encodeString(java.lang.String)
     */
    public String encodeString(String str) {
        // Null passes through unchanged in both directions.
        if (str == null)
            return null;
        try {
            // Each byte of the UTF-8 form becomes hex digits, so non-ASCII characters produce
            // several byte pairs.
            return ByteArrayUtil.byteArrayToHexString(str.getBytes(_encoding));
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding not supported: " + _encoding);
        }
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.codec.Codec#decodeString(java.lang.String)
     */
    public String decodeString(String str) {
        if (str == null)
            return null;
        try {
            return new String(ByteArrayUtil.hexStringToByteArray(str), _encoding);
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding not supported: " + _encoding);
        } catch (IllegalArgumentException e) {
            // The original exception is replaced by one naming the input; its cause is not kept.
            throw new IllegalArgumentException("invalid hex string: " + str);
        }
    }
}
