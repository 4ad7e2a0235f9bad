/*
 * Decodes the entities for quote, ampersand, less-than and greater-than while reading; any other
 * '&' passes through unchanged.
 */
package com.belbelio.libs.page;

import com.belbelio.libs.util.LookAheadReader;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that decodes the HTML entities &amp;quot;, &amp;amp;,
 * &amp;lt; and &amp;gt; while reading.
 */
public class HtmlReader extends LookAheadReader {
    private static final int MAX_ENTITY_LENGTH = 6;
    
    public HtmlReader(Reader in) {
        super(in, MAX_ENTITY_LENGTH);
    }
    
	public int read(char cbuf[], int off, int len) throws IOException {
	    char[] buf = new char[1];
	    int result = 0;
		for(result = 0; (result < len) && (super.read(buf, 0, 1) == 1); ++result) {
			if(buf[0] == '&') {
			    String next = readAhead();
			    if(next.startsWith("quot;")) {
			        skip(5);
			        buf[0] = '"';
			    } else if(next.startsWith("amp;")) {
			        skip(4);
			        buf[0] = '&';
			    } else if(next.startsWith("lt;")) {
			        // Example: for "&lt;x" the '&' is read, the look-ahead starts with "lt;",
			        // skip(3) drops those three characters and '<' is stored in their place.
			        skip(3);
			        buf[0] = '<';
			    } else if(next.startsWith("gt;")) {
			        skip(3);
			        buf[0] = '>';
			    }
			}
			cbuf[off + result] = buf[0];
		}
		// Returns -1 whenever no character was copied, including a call with len 0.
		return result != 0 ? result : -1;
	}
}
