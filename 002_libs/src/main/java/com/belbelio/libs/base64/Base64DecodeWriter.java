package com.belbelio.libs.base64;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * <p>
 * Decodes a base64-encoded character stream into bytes. The {@link #flush()}
 * ensures that everything written so far has been written to the underlying
 * output stream. A byte is written to the underlying stream as soon as it is
 * available. If this writer is closed before four letters that represent three
 * bytes have been written, the last bytes are not decoded.
 * 
 */
public class Base64DecodeWriter extends Writer {

	/**
	 * The output stream that keeps the decoded bytes.
	 */
	private final OutputStream out;

	/**
	 * Bit scratchpad to collect 24 bits of data, i.e. four 6-bit entries.
	 */
	private final DecodeAtom atom;

	/**
	 * Create a new decoder that stores bytes to the given stream.
	 * 
	 * @param out
	 *            where the data goes.
	 */
	public Base64DecodeWriter(OutputStream out) {
		this.out = out;
		atom = new DecodeAtom();
	}

	/**
	 * {@inheritDoc}
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
        int lastIndex = off + len;
        for(int i = off; i < lastIndex; i++) {
            atom.write(cbuf[i]);
            // Drain after every character, because the atom refuses new input while decoded bytes
            // remain unread.
            flushAtom();
        }
	}

	/**
	 * {@inheritDoc}
	 */
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * {@inheritDoc} Closing this writer also closes the underlying output
	 * stream.  If the underlying writer contains less than three bytes, this
	 * incomplete group of four characters is ignored.
	 */
	public void close() throws IOException {
		// Any partial group still in the atom is discarded, not padded out.
		out.close();
	}

	/**
	 * Write bytes from the atom to the output stream.
	 * 
	 * @throws IOException
	 *             in case the underlying stream throws one at us.
	 */
	protected void flushAtom() throws IOException {
		int data;
		while (true) {
			data = atom.read();
			if (data >= 0) {
                // Only the low 8 bits of the decoded value, which lies in 0..255, are written.
                out.write((byte) data);
			} else {
				// no bytes to flush to underlying writer
				break;
			}
		}
	}

}
