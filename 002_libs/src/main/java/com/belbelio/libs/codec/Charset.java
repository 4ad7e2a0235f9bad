package com.belbelio.libs.codec;

/**
 * Provides String constants for some well known character sets
 */
public interface Charset {
    /**
     * Names accepted by Java charset lookups such as String.getBytes.
     */
    public static final String LATIN1 = "ISO-8859-1";
    public static final String UTF8 = "UTF-8";
    public static final String ASCII = "US-ASCII";
}
