/*
 * Tests Codec and the Base64 stream classes. Codec must pad to groups of four and round-trip all
 * 256 byte values on a single line, while Base64Util.decode tolerates stray input. The stream test
 * encodes 200 bytes with line breaks, then decodes the text both through an input stream and
 * through a writer and compares the bytes.
 */
package com.belbelio.libs.base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import junit.framework.TestCase;

public class Base64Test extends TestCase {

    public void testCodecPadsAndRoundTrips() {
        // One byte gives two characters plus "==", two bytes give three plus "=", and three bytes
        // give four with no padding.
        assertEquals("TQ==", Codec.encode("M".getBytes()));
        assertEquals("TWE=", Codec.encode("Ma".getBytes()));
        assertEquals("TWFu", Codec.encode("Man".getBytes()));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        String encoded = Codec.encode(all);
        assertEquals(-1, encoded.indexOf('\n'));
        // The hibyte String constructor maps each byte to one char, so all 256 values compare
        // without any charset decoding.
        assertEquals(new String(all, 0), new String(Codec.decode(encoded), 0));
        // skips characters outside the alphabet, stops at '=', drops an incomplete last group
        assertEquals("Ma", new String(Base64Util.decode("TW\r\nE=TWFu")));
        assertEquals("Man", new String(Base64Util.decode("TWFuTQ")));
    }

    public void testStreamsRoundTripWithNewlines() throws Exception {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        StringWriter text = new StringWriter();
        Base64EncodeOutputStream encoder = new Base64EncodeOutputStream(text, true);
        encoder.write(new ByteArrayInputStream(data));
        // This must come before the text is read, so that the last, padded group is in the writer.
        encoder.closeThisStream();
        text.write("\n");   // the writer is still open
        String[] lines = text.toString().split("\n");
        // 200 bytes are 67 groups, 268 characters; since 200 = 66 × 3 + 2, the last group ends in
        // one "=".
        assertEquals(4, lines.length);
        assertEquals(Base64EncodeOutputStream.LINEWIDTH, lines[0].length());
        assertTrue(lines[3].endsWith("="));

        Base64DecodeInputStream decoder = new Base64DecodeInputStream(new StringReader(text.toString()));
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        for (int b; (b = decoder.read()) >= 0;) {
            back.write(b);
        }
        assertEquals(new String(data, 0), new String(back.toByteArray(), 0));

        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Base64DecodeWriter writer = new Base64DecodeWriter(written);
        writer.write(text.toString());
        writer.close();
        assertEquals(new String(data, 0), new String(written.toByteArray(), 0));
    }
}
