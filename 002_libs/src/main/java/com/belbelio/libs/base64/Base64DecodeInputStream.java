package com.belbelio.libs.base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * <p>
 * Decodes a base64-encoded character stream into bytes. This does not support
 * {@link #mark(int)} or {@link #reset()}.
 * 
 * <p>
 * Note that this class does not check if the stream ends in a valid state: If
 * the last group of four encoded characters is incomplete they are ignored and
 * no exception is thrown.
 * 
 */
public class Base64DecodeInputStream extends InputStream {

	/**
	 * The input stream.
	 */
	protected final Reader _source;

	/**
	 * The atom to do all the work.
	 */
	protected final DecodeAtom _atom;

	/**
	 * Create a new decoder that wraps the given stream.
	 * 
	 * @param source
	 *            the stream to read encoded bytes from.
	 */
	public Base64DecodeInputStream(Reader source) {
		_source = source;
		_atom = new DecodeAtom();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Only counts the bytes that have already been decoded; characters still
	 * waiting in the source are not taken into account.
	 */
	public int available() {
		return _atom.available();
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws IOException {
		_source.close();
	}

	/**
	 * Not supported.
	 * 
	 * @param readlimit
	 *            not supported.
	 */
	public void mark(int readlimit) {
		// Not supported
	}

	/**
	 * Not supported.
	 */
	public void reset() throws IOException {
		throw new IOException("Mark and reset are not supported by this implementation.");
	}

	/**
	 * Does not support {@link #mark(int)} or {@link #reset()}
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public int read() throws IOException {
        int resultByte;
        int characterRead;

		// Drain decoded bytes before reading another character, because DecodeAtom.write throws
		// IllegalStateException while decoded bytes are still unread. Characters outside the
		// alphabet, such as newlines, yield no byte, so the loop keeps reading until a byte
		// appears or the source ends.
		while (true) {
			resultByte = _atom.read();
			if (resultByte < 0) {
				characterRead = _source.read();
				if (characterRead >= 0) {
					_atom.write((char) characterRead);
				} else {
					// At end of source, any incomplete group still held in the atom is dropped.
					break; // resultByte holds -1
				}
			} else {
				break;
			}
		}

		return resultByte;
	}
}
