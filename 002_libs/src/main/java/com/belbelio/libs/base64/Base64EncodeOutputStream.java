package com.belbelio.libs.base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * This is a stream that encodes Base-64 data to an other stream.
 * 
 */
public class Base64EncodeOutputStream extends OutputStream {

	/**
	 * Maximum number of characters the encoder may allow in a line.
	 */
	public static final int LINEWIDTH = 76;

	/**
	 * The current state of the bit buffer used for encoding - 24bit maximux.
	 */
	protected int _bitBuffer;

	/**
	 * Number of actual bits currently stored in the bit buffer.
	 */
	protected int _bitBufferLength;

	/**
	 * The underlying destination stream to which the bytes are written.
	 */
	private final Writer _out;

	/**
	 * Flag whether or not newlines are generated
	 */
	private boolean _withNewlines;
	
	/**
	 * Convenience variable to keep track of the line width. Maximum number is
	 * {@link #LINEWIDTH}
	 */
	protected int _charsInLine;

	/**
	 * Adds the eight bits of a raw byte to the buffer.
	 * 
	 * @param b
	 *            the byte to encode.
	 */
	protected void addToBuffer(byte b) {
		// Masking with 0xff stops sign extension; without it, a negative byte such as 0x80 would
		// set every higher bit of the buffer.
		_bitBuffer = _bitBuffer << 8 | b & 0x00ff;
		_bitBufferLength += 8;
	}

	/**
	 * Write a 6-bit number to the underlying stream in human readable form.
	 * 
	 * @param b
	 *            the encoded byte (0..63)
	 * @throws IOException
	 *             in case the underlying stream throws one at us.
	 */
	protected void writeSixBits(byte b) throws IOException {
        // Expects 0..63, which flushBuffer guarantees by masking with 0x3F. Any other value writes
        // nothing but is still counted in _charsInLine.
        if (b >= 0 && b < 26) {
            _out.write(b + 'A');
        } else if (b >= 26 && b < 52) {
            _out.write(b + 'a' - 26);
        } else if (b >= 52 && b < 62) {
            _out.write(b - 52 + '0');
        } else if (b == 62) {
            _out.write('+');
        } else if (b == 63) {
            _out.write('/');
        }
		_charsInLine++;
	}

    /**
	 * Write the contents of the bit buffer to the underlying stream.
	 * 
	 * @throws IOException
	 *             in case the underlying stream throws one at us.
	 */
	protected void flushBuffer() throws IOException {
		// number of bits left over after the last full 6-bit group
		int rest = _bitBufferLength % 6;

		// If the buffer is not a multiple of 6 bits long, fill it up if
		// possible
		if (rest != 0) {
			// Pad with zero bits to a multiple of 6. One byte (8 bits, rest 2) becomes 12 bits,
			// giving two characters and "=="; two bytes (16 bits, rest 4) become 18 bits, giving
			// three characters and "=".
			_bitBuffer <<= 6 - rest;
			_bitBufferLength += 6 - rest;
		}

		// Write the buffer in 6-bit chunks
		for (int i = _bitBufferLength - 6; i >= 0; i -= 6) {
			byte b = (byte) (_bitBuffer >>> i & 0x3F);
			writeSixBits(b);
			// The counter is reset even without newlines, so it stays within LINEWIDTH.
			if (_charsInLine >= LINEWIDTH) {
				if (_withNewlines) {
					_out.write('\n');
				}
				_charsInLine = 0;
			}
		}

		// Padding is written after the line-width check and is not counted in _charsInLine.
		if (rest == 2) {
            _out.write("==");
		} else if (rest == 4) {
            _out.write("=");
		}
		// Only the length is reset; old bits left in _bitBuffer are ignored by later masks.
		_bitBufferLength = 0;
	}

	/**
	 * Create a new encoding stream that encodes to the underlying stream.
	 * 
	 * @param out
	 *            the underlying stream to which encoded bytes are written.
     * @param withNewlines
     *            write newlines on occasion
	 */
	public Base64EncodeOutputStream(Writer out, boolean withNewlines) {
		_out = out;
        _withNewlines = withNewlines;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void write(byte[] b, int off, int len) throws IOException {
        int lastIndex = off + len - 1;
        for(int i = off; i <= lastIndex; i++) {
            addToBuffer(b[i]);
            // Flushing each full 3-byte group keeps the buffer at 24 bits or fewer; a partial
            // group waits for close or closeThisStream.
            if (_bitBufferLength >= 24)
                flushBuffer();
        }
	}

	/**
	 * {@inheritDoc}
	 */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * {@inheritDoc}
	 */
	public void write(int b) throws IOException {
		addToBuffer((byte) b);
		if (_bitBufferLength >= 24) {
			flushBuffer();
        }
	}

	/**
	 * {@inheritDoc}
	 */
	public void flush() throws IOException {
		// Does not emit a pending partial group; only close or closeThisStream do that.
		_out.flush();
	}

	/**
	 * Only close this stream, but not the underlying stream.
	 * 
	 * @throws IOException
	 *             in case the underlying stream throws one at us.
	 */
	public void closeThisStream() throws IOException {
		// Pads and writes the final group but leaves the writer open. A second call on an empty
		// buffer writes nothing.
		flushBuffer();
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws IOException {
		flushBuffer();
		_out.close();
	}

	/**
	 * Shortcut method - reads the given stream to its end and encodes
	 * everything read from it.
	 * 
	 * @param in
	 *            the stream to consume
	 * @throws IOException
	 *             in case the underlying stream throws in our face.
	 */
	public void write(InputStream in) throws IOException {
        int bufferLength = 512;
		byte[] buffer = new byte[bufferLength];
		int bytesRead;
		// Reads until -1, but does not close the given stream.
		while ((bytesRead = in.read(buffer)) >= 0) {
			write(buffer, 0, bytesRead);
		}
	}
}
