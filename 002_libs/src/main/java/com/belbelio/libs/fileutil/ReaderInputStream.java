package com.belbelio.libs.fileutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;

/**
 * Convert a {@link java.io.Reader} into an {@link java.io.InputStream 
 * InputStream}. This will return encoded characters for the entire 
 * character range (unicode 0x0000..0xffff).
 * 
 */
public class ReaderInputStream extends InputStream {


	/**
	 * the paired input stream 
	 */
	private PipedInputStream _inputStream;

	/**
	 * the paired output stream
	 */
	private PipedOutputStream _outputStream;

	/**
	 * the output stream writer
	 */
	private OutputStreamWriter _writer;

	/**
	 * the underlying reader
	 */
	private Reader _reader;

	/**
	 * Creates a stream that encodes the characters as UTF-8.
	 * @param reader the reader to convert
	 * @throws IOException if a problem occurs
	 */
	public ReaderInputStream(Reader reader) throws IOException {
        // The default encoding is UTF-8, where one character may become up to three bytes here.
        this(reader, "UTF-8");
	}
    
	/**
	 * Creates a stream that encodes the characters with the given encoding.
	 * @param reader the reader to convert
	 * @param encoding the encoding scheme
	 * @throws IOException if a problem occurs
	 */
	public ReaderInputStream(Reader reader, String encoding) throws IOException {
		this._reader = reader;
		_outputStream = new PipedOutputStream();
		_inputStream = new PipedInputStream(_outputStream);
		// An unknown encoding name throws UnsupportedEncodingException, an IOException.
		_writer = new OutputStreamWriter(_outputStream, encoding);
	}

	/**
	 * Reads from the internal input stream, encoding the next character of
	 * the reader when no bytes are left.
	 * 
	 * @return the next byte
	 * @throws IOException if a problem occurs
	 */
	public int read() throws IOException {
		// Bytes left from the previously encoded character are returned before another character
		// is read.
		if (_inputStream.available() > 0) {
			return _inputStream.read();
        }
		int c = _reader.read();
		if (c == -1) {
			return c;
        }
		// One character, or one surrogate pair, is encoded at a time; the flush moves its bytes into
		// the pipe so the read below can return the first of them.
		_writer.write(c);
		while (Character.isHighSurrogate((char) c)) {
			c = _reader.read();
			if (c == -1) {
				// Closing the writer encodes the unpaired high surrogate left at the end.
				_writer.close();
				return _inputStream.read();
			}
			_writer.write(c);
		}
		_writer.flush();
		return _inputStream.read();
	}
	
	/**
	 * @see java.io.InputStream#skip(long)
	 * simply delegates to the underlying reader
	 */
	public long skip (long n) throws IOException {
		// n is passed to the reader as a character count; bytes already waiting in the pipe are
		// not skipped.
		return _reader.skip(n); 
	}
	
	/**
	 * The number of bytes available
	 * is only a guess, we might be able to read less than this.
	 * 
	 * @return the guessed available number of bytes to read
	 */	
	public int available() {
		// Always 0, even when encoded bytes are waiting in the pipe.
		return 0;
	}
	
	/**
	 * calls close on the reader, the writer and the input pipe.
     * @throws IOException if a problem occurs
	 *
	 */
	public void close() throws IOException {
		_reader.close();
		_writer.close();
		_inputStream.close(); 
	}
	
}
