package com.belbelio.libs.http;

import com.belbelio.example.ExampleServer;
import com.belbelio.example.proxy.ExampleProxyController;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;

import junit.framework.TestCase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The example's proxy controller in Spring's DispatcherServlet in Jetty, in front of a small
 * HTTP server on localhost that answers with what it was sent.
 */
public class ProxyTest extends TestCase {

    private HttpServer _target;
    private ExampleServer _server;

    protected void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not collide; backlog 0
        // takes the default.
        _target = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        _target.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The target echoes method, URI, Host, X-Test and body, so the assertions see
                // exactly what the proxy forwarded.
                byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " host=" + exchange.getRequestHeaders().getFirst("Host")
                        + " x-test=" + exchange.getRequestHeaders().getFirst("X-Test")
                        + " body=" + IOUtils.toString(exchange.getRequestBody(), "UTF-8")).getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
                exchange.getResponseHeaders().add("X-Served-By", "target");
                // POST gets 201 rather than 200, so a passed-back status can be told apart from
                // one the proxy made up.
                exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        _target.start();
        // Set before ExampleServer is created, so it is in place whenever the server reads it. The
        // trailing /app/ is where /proxy/... is mapped: /proxy/a/b?q=1 arrives as /app/a/b?q=1.
        System.setProperty("proxy.target", "http://localhost:" + _target.getAddress().getPort() + "/app/");
        _server = new ExampleServer();
    }

    protected void tearDown() throws Exception {
        _server.stop();
        _target.stop(0);
        // Cleared so the target URL does not leak into later tests in the same JVM.
        System.clearProperty("proxy.target");
    }

    /**
     * Every call sends X-Test, so the echo shows whether request headers pass the proxy.
     */
    private HttpMethodBase call(HttpMethodBase method) throws IOException {
        method.setRequestHeader("X-Test", "passed on");
        new HttpClient().executeMethod(method);
        // The body is read before the connection is released; HttpClient keeps it, so callers can
        // still ask for it afterwards.
        method.getResponseBodyAsString();
        method.releaseConnection();
        return method;
    }

    public void testGetAndPostThroughTheProxy() throws Exception {
        StringWriter errors = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), errors);
        // Only ERROR and above end up in the writer.
        appender.setThreshold(Level.ERROR);
        Logger.getLogger(ExampleProxyController.class).addAppender(appender);
        HttpMethodBase get = call(new GetMethod(_server.url("/proxy/a/b?q=1")));
        // Removed right after the GET, so the errors expected later from the stopped target are
        // not caught.
        Logger.getLogger(ExampleProxyController.class).removeAppender(appender);
        // no error on the way, e.g. from the last-modified lookup of the handler "get"
        assertEquals("", errors.toString());
        assertEquals(200, get.getStatusCode());
        assertEquals("target", get.getResponseHeader("X-Served-By").getValue());
        // the Host header is suppressed: the helper names the target
        assertEquals("GET /app/a/b?q=1 host=localhost:" + _target.getAddress().getPort() + " x-test=passed on body=",
                get.getResponseBodyAsString());

        PostMethod post = new PostMethod(_server.url("/proxy/form"));
        // A non-ASCII character checks that UTF-8 survives the proxy in both directions.
        post.setRequestEntity(new StringRequestEntity("h\u00e4llo", "text/plain", "UTF-8"));
        call(post);
        assertEquals(201, post.getStatusCode());
        assertTrue(post.getResponseBodyAsString(), post.getResponseBodyAsString().endsWith(" x-test=passed on body=h\u00e4llo"));

        // With the target down, the proxy cannot connect and must answer 500 instead of hanging or
        // passing on nothing.
        _target.stop(0);
        assertEquals(500, call(new GetMethod(_server.url("/proxy/a"))).getStatusCode());
    }
}
