/*
 * Boots the example server for each test and sends raw WebDAV requests with commons-httpclient.
 * One test checks the OPTIONS headers and the 207 multistatus bodies that PROPFIND returns at
 * depth 1 and depth 0. The other test checks Basic authentication and the realm, and how missing
 * resources and unsupported methods map to status codes.
 */
package com.belbelio.libs.webdav.server;

import com.belbelio.example.ExampleServer;

import junit.framework.TestCase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * The example's WebDavServlet subclass in Jetty, answering PROPFIND through its listener.
 */
public class WebDavServletTest extends TestCase {

    private ExampleServer _server;

    protected void setUp() throws Exception {
        _server = new ExampleServer();
    }

    protected void tearDown() throws Exception {
        _server.stop();
    }

    /**
     * Sends any HTTP method by overriding getName on an anonymous HttpMethodBase, which lets the
     * test issue PROPFIND and OPTIONS. With a password, Basic credentials for the dav login are
     * sent preemptively, and setDoAuthentication(false) hands a 401 back to the test as is instead
     * of having the client retry.
     */
    private HttpMethodBase call(final String method, String path, String password, String depth)
            throws Exception {
        HttpClient client = new HttpClient();
        if (password != null) {
            client.getParams().setAuthenticationPreemptive(true);
            client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("dav", password));
        }
        HttpMethodBase call = new HttpMethodBase(_server.url("/webdav" + path)) {
            public String getName() {
                return method;
            }
        };
        call.setDoAuthentication(false);
        if (depth != null) {
            call.setRequestHeader("Depth", depth);
        }
        client.executeMethod(call);
        // The body is read before releaseConnection so it stays available on the returned method
        // after the connection is released.
        call.getResponseBodyAsString();
        call.releaseConnection();
        return call;
    }

    public void testPropfindAnswersMultistatus() throws Exception {
        HttpMethodBase options = call("OPTIONS", "/", null, null);
        assertEquals("OPTIONS, TRACE, PROPFIND", options.getResponseHeader("Allow").getValue());
        assertEquals("1,2", options.getResponseHeader("DAV").getValue());

        HttpMethodBase propfind = call("PROPFIND", "/", "secret", "1");
        assertEquals(207, propfind.getStatusCode());
        String body = propfind.getResponseBodyAsString();
        // The collection itself comes first in the multistatus, under the webapp's context path.
        assertTrue(body, body.startsWith("<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/example/webdav/</D:href>"));
        assertTrue(body, body.indexOf("<D:href>/example/webdav/readme.txt</D:href>") > 0);
        assertTrue(body, body.indexOf("<D:getcontentlength>43</D:getcontentlength>") > 0);
        assertTrue(body, body.indexOf("<D:href>/example/webdav/docs</D:href>") > 0);

        body = call("PROPFIND", "/docs/notes.txt", "secret", "0").getResponseBodyAsString();
        // Splitting on the response tag and subtracting one counts the responses; depth 0 must
        // list only the file itself.
        assertEquals(1, body.split("<D:response>").length - 1);
        assertTrue(body, body.indexOf("<D:displayname>notes.txt</D:displayname>") > 0);
    }

    public void testLoginRealmAndErrors() throws Exception {
        HttpMethodBase anonymous = call("PROPFIND", "/", null, null);
        assertEquals(401, anonymous.getStatusCode());
        assertEquals("Basic realm=\"example WebDAV\"", anonymous.getResponseHeader("WWW-Authenticate").getValue());
        assertEquals(401, call("PROPFIND", "/", "wrong", null).getStatusCode());
        // the password is everything after the first ':', so "secret:x" is not "secret"
        assertEquals(401, call("PROPFIND", "/", "secret:x", null).getStatusCode());
        // the listener's WebDavException becomes the answer's status
        assertEquals(404, call("PROPFIND", "/nothing.txt", "secret", null).getStatusCode());
        // GET has no listener and WebDAV forbids it
        assertEquals(500, call("GET", "/readme.txt", "secret", null).getStatusCode());
    }
}
