package com.belbelio.libs.http;

import com.belbelio.example.ExampleServer;

import junit.framework.TestCase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * The remote user filters and the example's HelpFilter subclass in Jetty.
 */
public class FiltersTest extends TestCase {

    private ExampleServer _server;

    protected void setUp() throws Exception {
        _server = new ExampleServer();
    }

    protected void tearDown() throws Exception {
        _server.stop();
    }

    private GetMethod get(String path, String remoteUserHeader) throws Exception {
        GetMethod get = new GetMethod(_server.url(path));
        get.setFollowRedirects(false);
        if (remoteUserHeader != null) {
            get.setRequestHeader("X-Remote-User", remoteUserHeader);
        }
        new HttpClient().executeMethod(get);
        get.getResponseBodyAsString();
        get.releaseConnection();
        return get;
    }

    public void testRemoteUserFromHeaderOrStatic() throws Exception {
        assertEquals("remote user: carol", get("/user/header", "carol").getResponseBodyAsString().trim());
        // no header, and the container's user as fallback is none
        assertEquals("remote user: null", get("/user/header", null).getResponseBodyAsString().trim());
        assertEquals("remote user: guest", get("/user/static", "carol").getResponseBodyAsString().trim());
    }

    public void testHelpContextRedirects() throws Exception {
        GetMethod known = get("/doc?context=webdav", null);
        assertEquals(302, known.getStatusCode());
        assertEquals(_server.url("/help/webdav.html"), known.getResponseHeader("Location").getValue());
        assertEquals(_server.url("/help/index.html"), get("/doc?context=nosuch", null).getResponseHeader("Location").getValue());
        assertEquals(_server.url("/help/index.html"), get("/doc", null).getResponseHeader("Location").getValue());
    }
}
