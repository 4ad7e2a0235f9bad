package com.belbelio.libs.fileutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

/**
 * Copies streams. Neither stream is closed.
 */
public class CopyShop {

	/**
	 * Copies everything from <code>in</code> to <code>out</code>.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies until the end of the input and leaves both streams open, so the caller still
		// closes them; the byte count is dropped.
		IOUtils.copy(in, out);
	}

	/**
	 * Copies everything from <code>in</code> to <code>out</code>.
	 */
	public static void copy(Reader in, Writer out) throws IOException {
		// Same as the byte copy, for characters; neither reader nor writer is closed.
		IOUtils.copy(in, out);
	}
}
