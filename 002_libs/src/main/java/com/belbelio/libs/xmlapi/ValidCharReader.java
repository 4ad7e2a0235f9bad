package com.belbelio.libs.xmlapi;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads characters from a character-input stream and removes all characters which are not allowed in
 * a XML document. Thus the resulting character stream gives to a valid XML document (maybe some
 * things were discarded, but at least it contains a XML document). When skipping characters this
 * Reader writes logging output (warn).
 *
 * @see org.xml.sax.XMLReader
 */
public class ValidCharReader extends FilterReader {

    /** my logger */
    private static Log _log = LogFactory.getLog(ValidCharReader.class);

    /** a string containing all allowed control characters. */
    private static final String ALLOWED_CHARS = "\n\t";

    /**
     * Creates a new ValidCharReader connected to <code>r</code>.
     *
     * @param r Reader to use as input
     */
    public ValidCharReader(Reader r) {
        super(r);
    }

    /**
     * Reads characters from the stream and stripes all illegal characters out.
     * @see java.io.FilterReader#read(char[], int, int)
     */
    @Override
    public int read(char[] cbuf, final int offset, final int length) throws IOException {
        // read as much characters as possible into cbuf
        int bytesRead = in.read(cbuf, offset, length);
        // A count of zero from the wrapped reader is passed through unchanged, while -1 signals
        // the end of the stream.
        if (bytesRead == -1)
            return -1; // end of stream

        // Kept characters are compacted toward offset in place, so countOut never passes i -
        // offset and no unread character is overwritten.
        int countOut = 0;
        // remove all illegal characters (inline)
        for (int i = offset; i < offset + bytesRead; i++) {
            char c = cbuf[i];

            // Only characters below 0x20 are checked; tab and newline are kept, carriage return is
            // dropped without a warning, and every other control character is dropped with a
            // warning.
            if (c < 0x20 && ALLOWED_CHARS.indexOf(c) < 0) {
                // strip this character out of here
                if (c != (char)0x0D) {
                    // logging: only show the regarded illegal chars
                    // don't show #13 (removed always)
                    _log.warn("stream contains invalid character: 0x" + Integer.toHexString(c));
                }
            }
            else {
                cbuf[offset + countOut] = c;
                countOut++;
            }
        }
        // May be 0 although bytesRead was positive, when every character in the chunk was removed.
        return countOut;
    }

    /**
     * Reads a single character from the stream and skips all illegal characters.
     * @see java.io.FilterReader#read()
     */
    @Override
    public int read() throws IOException {
        char[] c = new char[1];
        int count;
        // A removed character gives a count of 0, so reading goes on until one is kept.
        do {
            count = read(c, 0, 1);
        } while (count == 0);
        return count == -1 ? -1 : c[0];
    }
}
