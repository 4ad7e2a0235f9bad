package com.belbelio.libs.page;

import com.belbelio.libs.xml.XmlUtil;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writer the pages render their HTML into. Markup is written as it is with
 * <code>write</code>; text is written with {@link #writeEncoded}.
 */
public class HtmlWriter extends FilterWriter {

    public HtmlWriter(Writer out) {
        super(out);
    }

    /**
     * Writes the text with the HTML special characters escaped as
     * {@link XmlUtil#writeEncoded} does.
     */
    public void writeEncoded(String text) throws IOException {
        // Goes to the wrapped writer directly, past this filter's own write methods.
        XmlUtil.writeEncoded(out, text);
    }
}
