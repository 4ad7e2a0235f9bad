/*
 * Checks that LoggingFilter writes exactly one access line per HTTP request the example server
 * handles. An anonymous log4j appender collects the rendered messages while three GET requests
 * run: a normal page with Referer and User-Agent, a missing page and an unfollowed redirect. The
 * server and the appender are both removed in the finally block. The collected lines are then
 * checked for the access-log format, status and body length.
 */
package com.belbelio.libs.log;

import com.belbelio.example.ExampleServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The example's access log, LoggingFilter on every request in Jetty.
 */
public class LoggingFilterTest extends TestCase {

    public void testOneAccessLineWithStatusAndLength() throws Exception {
        // The appender is called on the server's request threads while the test thread reads the
        // size, so the list is synchronized.
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                lines.add(event.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        // The appender is attached to the filter's own logger, so only lines from LoggingFilter
        // are collected.
        Logger.getLogger(LoggingFilter.class).addAppender(appender);
        ExampleServer server = new ExampleServer();
        int length;
        try {
            GetMethod get = new GetMethod(server.url("/help/index.html?x=1"));
            get.setRequestHeader("Referer", "http://localhost/start");
            get.setRequestHeader("User-Agent", "test-agent");
            new HttpClient().executeMethod(get);
            // The body length is read here so the logged length field can be checked against the
            // real byte count.
            length = get.getResponseBody().length;
            get.releaseConnection();
            // This request should log a 404 line; the test never reads its response.
            new HttpClient().executeMethod(new GetMethod(server.url("/missing.html")));
            GetMethod help = new GetMethod(server.url("/doc"));
            // Redirects are not followed, so the 302 for /doc is logged and the third line is not
            // replaced by a line for the redirect target.
            help.setFollowRedirects(false);
            new HttpClient().executeMethod(help);
            // the line is written once the request is done, which may be after the answer came
            for (int i = 0; i < 50 && lines.size() < 3; i++) {
                Thread.sleep(100);
            }
        } finally {
            server.stop();
            // Detaching the appender keeps later tests from adding to this list.
            Logger.getLogger(LoggingFilter.class).removeAppender(appender);
        }
        assertEquals(lines.toString(), 3, lines.size());
        String line = (String) lines.get(0);
        // The line must show the client address, a bracketed timestamp with zone offset, the
        // request line with the /example prefix and without the ?x=1 query, status 200, the byte
        // count from above, the referer and the agent.
        assertTrue(line, line.matches("127\\.0\\.0\\.1 - - \\[\\d\\d/\\w{3}/\\d{4}:\\d\\d:\\d\\d:\\d\\d [-+]\\d{4}\\] "
                + "\"GET /example/help/index.html HTTP/1.1\" 200 " + length + " \"http://localhost/start\" \"test-agent\""));
        line = (String) lines.get(1);
        assertTrue(line, line.indexOf("\"GET /example/missing.html HTTP/1.1\" 404 ") > 0);
        assertTrue(lines.get(2), lines.get(2).indexOf("\"GET /example/doc HTTP/1.1\" 302 ") > 0);
    }
}
