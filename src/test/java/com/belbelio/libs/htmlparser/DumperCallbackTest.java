package com.belbelio.libs.htmlparser;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import junit.framework.TestCase;

public class DumperCallbackTest extends TestCase {

    public void testWritesEventsBackAsMarkup() throws Exception {
        StringWriter out = new StringWriter();
        Callback dumper = new DumperCallback(out);
        Map attributes = new LinkedHashMap();
        attributes.put("href", "/x");
        attributes.put("selected", null);
        dumper.handleDeclaration("DOCTYPE html");
        dumper.handleTag("a", attributes, false);
        dumper.handleText("t");
        dumper.handleEndTag("a");
        dumper.handleTag("br", null, true);
        dumper.handleComment(" c ");
        assertEquals("<!DOCTYPE html><a href=/x selected>t</a><br /><!-- c -->", out.toString());
    }

    public void testWriterFailureBecomesCallbackException() {
        Writer broken = new Writer() {
            public void write(char[] cbuf, int off, int len) throws IOException {
                throw new IOException("disk full");
            }
            public void flush() {
            }
            public void close() {
            }
        };
        try {
            new DumperCallback(broken).handleText("t");
            fail();
        } catch (CallbackException e) {
            assertTrue(e.getMessage().endsWith("disk full"));
            assertEquals(-1, e.getLineNumber());
        }
    }
}
