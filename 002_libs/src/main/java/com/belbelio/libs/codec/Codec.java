package com.belbelio.libs.codec;

/**
 * A codec ecncodes or decodes unicode strings into other representations. The
 * encoded representation is different from a classical text encoding (e.g. byte
 * stream with UTF-8 encoding) in that normal printable ASCII characters will
 * (often) appear as many different characters in the encoded representation. A
 * later encoding into a classic encoding will scramble those characters.<br>
 * These codecs are intended for representing character data in URLs, HTML or
 * XML.
 */
public interface Codec {

    /**
     * Encodes the given string using this codec.
     */
    public String encodeString(String str);

    /**
     * Decodes the given string using this codec.
     */
    public String decodeString(String str);

}
