package com.belbelio.libs.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Class to handle base64-encoded values.  The actual logic is implemented
 * in {@link Base64EncodeOutputStream} and {@link Base64DecodeWriter}.
 */
public class Base64Util {

    /**
     * Encode a byte array into a base64 representation. This is just a
     * convenience method over {@link Base64EncodeOutputStream}.
     * 
     * @param value
     *            the value to encode.
     * @param withNewlines if the encoded string should contain newlines
     * @return the encoded representation.
     */
    public static String encode(byte[] value, boolean withNewlines) {
        try {
            StringWriter stringWriter = new StringWriter();
            Base64EncodeOutputStream encodeOutputStream =
                new Base64EncodeOutputStream(stringWriter, withNewlines);
            // value must not be null, since write dereferences its length.
            encodeOutputStream.write(value);
            // close is required because it writes the final partial group and its padding; closing
            // a StringWriter has no effect.
            encodeOutputStream.close();
            return stringWriter.toString();
        }
        catch (IOException exception) {
            // Only the exception text is kept; the original exception is not attached as the
            // cause.
            throw new RuntimeException(exception.toString());
        }
    }

    /**
     * Decode a string of base64-encoded octets into a byte array. This is just
     * a convenience method over {@link Base64DecodeWriter}.
     * 
     * @param string
     *            the base64 representation.
     * @return the underlying octets.
     */
    public static byte[] decode(String string) {
        try {
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            Base64DecodeWriter decodeWriter = new Base64DecodeWriter(byteArrayStream);
            // Non-alphabet characters are skipped, decoding stops at the first '=', and a trailing
            // incomplete group without '=' is dropped.
            decodeWriter.write(string);
            decodeWriter.close();
            return byteArrayStream.toByteArray();
        } catch (final IOException exception) {
            throw new RuntimeException(exception.toString());
        }
    }
}
