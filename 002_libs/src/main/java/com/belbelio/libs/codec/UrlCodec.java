package com.belbelio.libs.codec;

import com.belbelio.libs.util.MissingDefaultImplementationError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * This codec uses java.net.URLEncoder and java.net.URLDecoder to encode
 * and decode characters in URLs. The classic way of url encoding keeps huge
 * parts of a string untouched and makes it readable. The basic recipe is
 * 1. Encode the string in its correct (non-"%" characters) and readable (in
 * latin1) form using %HH characters where HH is the hex ASCII code.
 * 2. Change spaces to '+' characters.
 * This procedure doesn't respect the fact that URLs are defined to be ASCII, so
 * strings in UTF-8 will not be encoded consequently and will not be readable.
 * <br>
 * Furthermore this procedure is used for URLs as well as for the query string
 * and for descriptive parts of URLs (static path names). To handle this
 * situation gracefully, you shouldn't use an UrlCodec to handle whole URLs.
 *
 */
public class UrlCodec implements Codec {
    /**
     * Shared instance using UTF-8, so non-ASCII characters become several %HH sequences.
     */
    public static final Codec INSTANCE = new UrlCodec(Charset.UTF8);

    public static String encode(String input) {
        return INSTANCE.encodeString(input);
    }

    public static String decode(String input) {
        return INSTANCE.decodeString(input);
    }

    private String _encoding;

    /**
     * Create a standard URLCodec that converts between URLs in a non
     * ASCII representation and their ASCII representation in URLs. Characters
     * that are specially treated in URLs are encoded using %HH. Please note
     * that this procedure is not entirely consequent and therefore wrong.
     */
    private UrlCodec(String charsetName) {
        _encoding = charsetName;
    }

    public String encodeString(String str) {
        try {
            // URLEncoder turns spaces into '+', which suits query strings rather than path
            // segments.
            return ((str == null) ? null : URLEncoder.encode(str, _encoding));
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding not supported: " + _encoding);
        }
    }

    public String decodeString(String str) {
        try {
            // URLDecoder turns '+' back into a space and throws IllegalArgumentException on
            // malformed % sequences.
            return ((str == null) ? null : URLDecoder.decode(str, _encoding));
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding not supported: " + _encoding);
        }
    }

}
