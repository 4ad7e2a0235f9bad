/*
 * Keeps a running count of the bytes written through this PrintWriter by encoding each written
 * piece with the platform default charset and adding the result to a total that getWrittenBytes
 * returns.
 */
package com.belbelio.libs.fileutil;

import java.io.PrintWriter;
import java.io.Writer;

public class ByteCountingPrintWriter extends PrintWriter {
	/**
	 * Computed once per instance from the default charset's encoding of a newline.
	 */
	private final int _lineBreakSize = "\n".getBytes().length;
	private int _writtenBytes;

	public ByteCountingPrintWriter(Writer aWriter) {
		super(aWriter);
	}

	public void println() {
		super.println();
		_writtenBytes = _writtenBytes + _lineBreakSize;
	}

	public void write(char str[], int off, int len) {
		super.write(str, off, len);
		// Counts encoded bytes, not chars: under a UTF-8 default charset, writing "é" adds 2.
		_writtenBytes = _writtenBytes + (new String(str, off, len).getBytes().length);
	}

	public void write(int c) {
		super.write(c);
		_writtenBytes = _writtenBytes + (String.valueOf((char) c).getBytes().length);
	}

	public void write(String str, int off, int len) {
		super.write(str, off, len);
		_writtenBytes = _writtenBytes + (str.substring(off, off+len).getBytes().length);
	}

	public int getWrittenBytes() {
		return _writtenBytes;
	}
}
