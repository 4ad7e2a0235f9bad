/*
 * Hex-encodes a string by taking its UTF-8 bytes and passing them to ByteArrayUtil, and decoding
 * reverses this. For example, "AZ" encodes to "415a". A single shared INSTANCE backs the static
 * encode and decode shortcuts. An empty string encodes to null, because the byte-array helper
 * returns null for zero-length input.
 */
package com.belbelio.libs.codec;

import com.belbelio.libs.bytearrayutil.ByteArrayUtil;

import java.io.UnsupportedEncodingException;

/**
 * Encodes strings as hexadecimal character strings using the UTF-8 encoding.
 *
 * <p>Uses the {@link com.belbelio.libs.bytearrayutil.ByteArrayUtil} util class to encode strings as hexadecimal
 * character strings.
 */
public class HexCodec implements Codec {

	public static final Codec INSTANCE = new HexCodec("UTF-8");

	public static String encode(String s) {
		return INSTANCE.encodeString(s);
	}

	public static String decode(String s) {
		return INSTANCE.decodeString(s);
	}

	private String _encoding;

	private HexCodec(String encoding) {
		_encoding = encoding;
	}

	public String encodeString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return ByteArrayUtil.byteArrayToHexString(s.getBytes(_encoding));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("encoding not supported: " + _encoding);
		}
	}

	public String decodeString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new String(ByteArrayUtil.hexStringToByteArray(s), _encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("encoding not supported: " + _encoding);
		} catch (IllegalArgumentException e) {
			// Odd length and non-hex digits both land here, and the new message names only the
			// input.
			throw new IllegalArgumentException("invalid hex string: " + s);
		}
	}

}
