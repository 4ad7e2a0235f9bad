package com.belbelio.libs.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/** FilterReader that supports looking ahead in the input stream.
    @see java.io.FilterReader
*/
public class LookAheadReader extends FilterReader {

    // ********** constructors ***************************************

    /** Creates a new LookAheadReader object.

     @param <code>in</code> input stream to read chars from
     @param <code>lookAhead</code> the maximal number of characters to look ahead
     */
    public LookAheadReader(Reader in, int lookAhead) {
        super(in);
        this._lookAhead = lookAhead;
        // A lookAhead of 0 gives an empty buffer, so readAhead then always returns "".
        this._buf = new char[lookAhead];
    }

    // ********** public methods *************************************

    /** Reads a single character.
     */
    public int read() throws IOException {
        char[] c = new char[1];
        return read(c, 0, 1) == -1 ? -1 : c[0];
    }

    /** Reads characters into an array.
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        int bytesToCopy = 0;

        if (len > 0 && _bytesInBuf > 0) {
            // Buffered characters are served first so that looked-ahead input is not lost and
            // keeps its order.
            bytesToCopy = (len > _bytesInBuf) ? _bytesInBuf : len;

            // copy look ahead buffer to buffer
            for (int i = 0; i < bytesToCopy; i++) {
                cbuf[i + off] = _buf[i];
            }

            len -= bytesToCopy;
            off += bytesToCopy;

            // shift buffer
            shiftBuffer(bytesToCopy);
        }

        // If the buffer already satisfied the whole request, len is 0 here, and the wrapped reader
        // is still called with a length of 0.
        int bytesRead = super.read(cbuf, off, len);
        if (bytesRead == -1) {
            // end of stream: report the buffered characters, if any
            return bytesToCopy > 0 ? bytesToCopy : -1;
        }
        return bytesToCopy + bytesRead;
    }

    /** Marking not supported, always returns <code>false</code>
     */
    public boolean markSupported() {
        return false;
    }

    /** Skips characters.
     */
    public long skip(long n) throws IOException {
        // first skip bytes from look ahead buffer
        int bytesToShift = (int)(n > _bytesInBuf ? _bytesInBuf : n);
        // Example: with 3 characters buffered, skip(5) drops those 3 and asks the wrapped reader
        // to skip 2.
        n -= bytesToShift;

        // shift buffer
        shiftBuffer(bytesToShift);

        // skip exceeding bytes from input
        return bytesToShift + super.skip(n);
    }

    /** Renews the Reader. The look ahead history is dropped.
     */
    public void reset() throws IOException {
        // Clear look-ahead buffer
        _bytesInBuf = 0;

        // Marking is reported as unsupported, yet the buffer is cleared before the call; if the
        // wrapped reader throws, the buffered characters are gone anyway.
        super.reset();
    }

    /** Reads the next characters from the stream and appends them to the look-ahead buffer.
     @return the look-ahead buffer
     */
    public String readAhead() throws IOException {
        // fill buffer
        if (_bytesInBuf < _lookAhead) {
            // A single read may fill less than the requested space; repeated calls keep filling
            // the buffer up to lookAhead.
            int bytesRead = super.read(_buf, _bytesInBuf, _lookAhead - _bytesInBuf);

            if (bytesRead > -1) {
                _bytesInBuf += bytesRead;
            }
        }

        // The characters stay in the buffer, so the next read or skip returns them first.
        return new String(_buf, 0, _bytesInBuf);
    }

    /** Drops the first <code>count</code> characters from the look-ahead buffer.
     */
    private void shiftBuffer(int count) {
        // shift buffer
        _bytesInBuf -= count;

        // shift bytes in buffer
        for (int i = 0; i < _bytesInBuf; i++) {
            // Characters move toward the front one by one; the copy runs from low to high index,
            // which is correct for a left shift even when the ranges overlap.
            _buf[i] = _buf[count + i];
        }
    }

    // member variables
    private int _lookAhead;
    private char[] _buf;
    private int _bytesInBuf;

} // LookAheadReader
