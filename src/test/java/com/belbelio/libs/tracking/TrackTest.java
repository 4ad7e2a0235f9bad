/*
 * Checks that Track and QueryLog survive being written to text and read back. Requests are faked
 * with a dynamic proxy over HttpServletRequest. A Track is built from one request, given a login
 * and two requests, and parsed back from toString. A QueryLog is parsed from header-style lines,
 * written with toExternalForm and read again, and its timestamp handling is checked for a missing
 * and an unparseable value.
 */
package com.belbelio.libs.tracking;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

public class TrackTest extends TestCase {

    /**
     * The proxy answers only remote host, method, request URL and the Referer header; every other
     * call, including getHeader for other names, returns null, so a caller of any method returning
     * a primitive would get a NullPointerException on unboxing.
     */
    private static HttpServletRequest request(final String url, final String referer) {
        return (HttpServletRequest) Proxy.newProxyInstance(TrackTest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    return name.equals("getRemoteHost") ? "client.local"
                        : name.equals("getMethod") ? "GET"
                        : name.equals("getRequestURL") ? new StringBuffer(url)
                        : name.equals("getHeader") && "Referer".equals(args[0]) ? referer : null;
                }
            });
    }

    public void testTrackRoundTripsThroughItsExternalForm() throws Exception {
        Track track = new Track(request("http://localhost/a", null));
        track.setLogin("alice");
        track.addRequest(request("http://localhost/a", null));
        track.addRequest(request("http://localhost/b?q=1", "http://localhost/a"));

        Track reread = new Track(new StringReader(track.toString()));
        assertEquals("client.local", reread.getAttribute("Remote-Host"));
        assertEquals("alice", reread.getAttribute("Login"));
        List requests = reread.getRequests();
        assertEquals(2, requests.size());
        Request second = (Request) requests.get(1);
        assertEquals("GET", second.getMethod());
        assertEquals("http://localhost/b?q=1", second.getUrl());
        assertEquals("http://localhost/a", second.getReferrerUrl());
        // Comparing external forms checks that a re-read request writes exactly the text of the
        // request it came from.
        assertEquals(((Request) track.getRequests().get(1)).toExternalForm(), second.toExternalForm());
        assertNull(((Request) requests.get(0)).getReferrerUrl());
    }

    public void testQueryLogRoundTripAndBadTimestamp() throws Exception {
        QueryLog log = new QueryLog(new StringReader(
            "Context: web\nTimestamp: 2010-02-23 18:02:09\nQuery: a: b \nLogin: bob\nResultCount: 7\n"));
        // The trailing space after the query value is trimmed on reading, while the colon inside
        // the value stays part of it.
        assertEquals("a: b", log.getQuery());
        assertEquals(new Integer(7), log.getResultCount());
        StringWriter out = new StringWriter();
        log.toExternalForm(out);
        QueryLog reread = new QueryLog(new StringReader(out.toString()));
        assertEquals(log.toString(), reread.toString());
        assertEquals(QueryLog.TIMESTAMP_FORMAT.parse("2010-02-23 18:02:09"), reread.getTimestamp());
        assertNull(new QueryLog(new StringReader("Query: x")).getTimestamp());
        try {
            new QueryLog(new StringReader("Timestamp: yesterday"));
            fail();
        } catch (IOException e) {
            assertEquals("Illegal Timestamp: yesterday", e.getMessage());
        }
    }
}
