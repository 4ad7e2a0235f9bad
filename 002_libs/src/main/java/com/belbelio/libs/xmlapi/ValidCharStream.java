package com.belbelio.libs.xmlapi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filters the bytes written to an output stream and removes all control characters which are not
 * allowed in a XML document. When skipping characters this stream writes logging output (warn).
 *
 * @see org.xml.sax.XMLReader
 */
public class ValidCharStream extends FilterOutputStream {

    /** my logger */
    private static Log _log = LogFactory.getLog(ValidCharStream.class);

    // allowed control characters are: 0x09, 0x0A, 0x0D

    /**
     * Creates a new ValidCharStream connected to <code>out</code>.
     *
     * @param out OutputStream to write to
     */
    public ValidCharStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // Goes through the array write so that single bytes are filtered the same way.
        write(new byte[] { (byte)b }, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] cbuf, final int offset, final int length) throws IOException {
        // Marks the start of the pending run of accepted bytes that has not yet been forwarded.
        int written = offset;
        int end = offset + length;

        for (int i = written; i < end; i++) {
            byte c = cbuf[i];
            // Bytes are signed, so bytes of 0x80 and above (such as parts of multi-byte UTF-8
            // sequences) are negative and always pass.
            if (c >= 0 && c < 32) {
                if (c != 0x0a && c != 0x09 && c != 0x0d)
                {
                    _log.warn("stream contains invalid character: 0x"
                            + Integer.toHexString(c & 0xff));
                    // Forwards the accepted run before the bad byte, then resumes just after it,
                    // so a whole clean buffer reaches out in one write call.
                    out.write(cbuf, written, i - written);
                    written = i + 1;        // skip one character
                }
            }
        }
        // Flushes the final run; this may be a zero-length write.
        out.write(cbuf, written, end - written);
    }
}
