package com.belbelio.libs.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * En- and decodes strings using the <code>URLEncoder</code> and <code>URLDecoder</code> classes
 * in java.net.
 *
 */
public class UrlCodec implements Codec {

	/**
	 * a static instance of this coder using the UTF-8 encoding.
	 */
	public static final Codec INSTANCE = new UrlCodec("UTF-8");

	/**
	 * Delegates encoding to the static {@link #INSTANCE} of this coder.
	 */
	public static String encode(String s) {
		return INSTANCE.encodeString(s);
	}

	/**
	 * Delegates decoding to the static {@link #INSTANCE} of this coder.
	 */
	public static String decode(String s) {
		return INSTANCE.decodeString(s);
	}

	private String _encoding;

	private UrlCodec(String encoding) {
		_encoding = encoding;
	}

	public String encodeString(String s) {
		try {
			// URLEncoder uses form encoding, so a space becomes "+" rather than "%20"; null passes
			// through as null.
			return (s == null) ? null : URLEncoder.encode(s, _encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("encoding not supported: " + _encoding);
		}
	}

	public String decodeString(String s) {
		try {
			// Decoding also turns "+" back into a space, and a malformed percent sequence throws
			// IllegalArgumentException from URLDecoder.
			return (s == null) ? null : URLDecoder.decode(s, _encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("encoding not supported: " + _encoding);
		}
	}
}
