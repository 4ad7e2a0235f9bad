package com.belbelio.libs.codec;

import junit.framework.TestCase;

public class CodecTest extends TestCase {

    public void testHexAndUrlRoundTrip() {
        assertEquals("41c3a4", HexCodec.encode("A\u00e4"));
        assertEquals("A\u00e4", HexCodec.decode("41C3A4"));
        assertEquals("a+b%26c%2F%C3%BC", UrlCodec.encode("a b&c/\u00fc"));
        assertEquals("a b&c/\u00fc", UrlCodec.decode("a+b%26c%2F%C3%BC"));
        assertNull(HexCodec.encode(null));
        assertNull(UrlCodec.decode(null));
    }

    public void testMalformedInputIsRefused() {
        String[] bad = { "abc", "zz" };
        for (int i = 0; i < bad.length; i++) {
            try {
                HexCodec.decode(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException e) {
                assertEquals("invalid hex string: " + bad[i], e.getMessage());
            }
        }
        try {
            UrlCodec.decode("100%");
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
