/*
 * Wraps a servlet output stream and forwards every write, print and println call to it unchanged,
 * while adding to a single running total that getContentLength returns. Each override adds to the
 * total before it delegates, so a call that then throws has already been counted. The total is
 * never reset, so one instance covers one stream's whole output.
 */
package com.belbelio.libs.http;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class CountBytesServletOutputStream extends ServletOutputStream {

    private final ServletOutputStream _stream;
    private final int _lineBreakSize;
    private int _writtenBytes;

    public CountBytesServletOutputStream(ServletOutputStream stream) {
        _stream = stream;
        _writtenBytes = 0;
        // String.getBytes() uses the platform default charset, and each println adds the byte
        // length of a newline in that encoding.
        _lineBreakSize = "\n".getBytes().length;
    }

    @Override
    public void write(final int b) throws IOException {
        // a single byte is written
        _writtenBytes += 1;
        _stream.write(b);
    }

    @Override
    public void print(final boolean value) throws IOException {
        // The count is the length of the value's text form; for example, false adds 5 and -42 adds
        // 3.
        _writtenBytes += String.valueOf(value).length();
        _stream.print(value);
    }

    @Override
    public void print(final char value) throws IOException {
        _writtenBytes += String.valueOf(value).length();
        _stream.print(value);
    }

    @Override
    public void print(final double value) throws IOException {
        _writtenBytes += String.valueOf(value).length();
        _stream.print(value);
    }

    @Override
    public void print(final float value) throws IOException {
        _writtenBytes += String.valueOf(value).length();
        _stream.print(value);
    }

    @Override
    public void print(final int value) throws IOException {
        _writtenBytes += String.valueOf(value).length();
        _stream.print(value);
    }

    @Override
    public void print(final long value) throws IOException {
        _writtenBytes += String.valueOf(value).length();
        _stream.print(value);
    }

    @Override
    public void print(final String value) throws IOException {
        // Adds the String's char count rather than an encoded byte count; a null value throws
        // NullPointerException here, before anything is forwarded.
        _writtenBytes += value.length();
        _stream.print(value);
    }

    @Override
    public void println() throws IOException {
        _writtenBytes += _lineBreakSize;
        _stream.println();
    }

    @Override
    public void println(final boolean value) throws IOException {
        // For example, println(true) adds 4 plus the line break size.
        _writtenBytes += String.valueOf(value).length() + _lineBreakSize;
        _stream.println(value);
    }

    @Override
    public void println(final char value) throws IOException {
        _writtenBytes += String.valueOf(value).length() + _lineBreakSize;
        _stream.println(value);
    }

    @Override
    public void println(final double value) throws IOException {
        _writtenBytes += String.valueOf(value).length() + _lineBreakSize;
        _stream.println(value);
    }

    @Override
    public void println(final float value) throws IOException {
        _writtenBytes += String.valueOf(value).length() + _lineBreakSize;
        _stream.println(value);
    }

    @Override
    public void println(final int value) throws IOException {
        _writtenBytes += String.valueOf(value).length() + _lineBreakSize;
        _stream.println(value);
    }

    @Override
    public void println(final long value) throws IOException {
        _writtenBytes += String.valueOf(value).length() + _lineBreakSize;
        _stream.println(value);
    }

    @Override
    public void println(final String value) throws IOException {
        _writtenBytes += value.length() + _lineBreakSize;
        _stream.println(value);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // Caps the count at the bytes left after off; for example, b.length 10, off 4 and len 8
        // adds 6, not 8, while the full arguments are still passed on.
        if (off + len > b.length) {
            _writtenBytes += b.length - off;
        } else {
            _writtenBytes += len;
        }
        _stream.write(b, off, len);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        _writtenBytes += b.length;
        _stream.write(b);
    }

    public int getContentLength() {
        return _writtenBytes;
    }
}
