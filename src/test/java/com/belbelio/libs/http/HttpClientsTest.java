package com.belbelio.libs.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.servlet.http.Cookie;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * HttpClient and ApacheHttpHelper against a small HTTP server on localhost, which answers
 * with what it was sent.
 */
public class HttpClientsTest extends TestCase {

    private HttpServer _server;
    private String _base;

    protected void setUp() throws Exception {
        _server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        _server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/slow")) {
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        // answer at once
                    }
                } else if (path.equals("/moved")) {
                    exchange.getResponseHeaders().add("Location", _base + "/echo");
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                IOUtils.copy(exchange.getRequestBody(), body);
                String answer = exchange.getRequestMethod() + " " + path
                    + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                    + " x-test=" + exchange.getRequestHeaders().getFirst("X-Test")
                    + " chunked=" + "chunked".equals(exchange.getRequestHeaders().getFirst("Transfer-Encoding"))
                    + " body=" + body.toString("UTF-8");
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
                exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
                exchange.getResponseHeaders().add("X-Served-By", "test");
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.start();
        _base = "http://localhost:" + _server.getAddress().getPort();
    }

    protected void tearDown() {
        _server.stop(0);
    }

    public void testHttpClientPostsChunkedAndKeepsCookies() throws Exception {
        HttpClient client = new HttpClient(new URL(_base + "/echo"), 2);
        try {
            client.getResponseCode();
            fail("no request yet");
        } catch (NoConnectionException expected) {
        }
        client.doPost(new StringReader("h\u00e4llo"), null);
        assertEquals("POST /echo cookie=null x-test=null chunked=true body=h\u00e4llo",
            client.getHttpOkResponseBodyAsString());
        assertEquals("text/plain; charset=UTF-8", client.getHttpOkResponseContentType());
        client.releaseRequest();
        client.doPost(new StringReader("smile \uD83D\uDE00"), null);
        assertTrue(client.getHttpOkResponseBodyAsString().endsWith("body=smile \uD83D\uDE00"));
        client.releaseRequest();
        client.doPost(Collections.EMPTY_MAP, Collections.singletonMap("a", "1"));
        client.getHttpOkResponseBodyAsString();
        client.doPost(Collections.EMPTY_MAP, Collections.singletonMap("b", "2"));
        assertTrue(client.getHttpOkResponseBodyAsString().endsWith("body=b=2"));
        client.releaseRequest();

        client.doPost("second", null);
        String answer = client.getHttpOkResponseBodyAsString();
        assertTrue(answer, answer.indexOf("session=s1") > 0);
        client.releaseRequest();
    }

    public void testHttpClientRefusesNonOkAnswers() throws Exception {
        HttpClient client = new HttpClient("localhost", _server.getAddress().getPort(), "/missing", 2);
        client.doGet();
        assertEquals(404, client.getResponseCode());
        try {
            client.getHttpOkResponseBodyAsString();
            fail("404 is not ok");
        } catch (InvalidHttpStatusException expected) {
        }
        assertTrue(client.getResponseBodyAsString().startsWith("GET /missing"));
        client.releaseRequest();
        try {
            new HttpClient(new URL("ftp://localhost/"), 1);
            fail("only http");
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testApacheHttpHelperSendsHeadersCookiesAndForms() throws Exception {
        ApacheHttpHelper helper = new ApacheHttpHelper();
        helper.afterPropertiesSet();
        Map headers = Collections.singletonMap("X-Test", new String[] { "a", "b" });
        Cookie[] cookies = { new Cookie("id", "42") };

        HttpResponse response = helper.get(new URL(_base + "/echo"), cookies, headers, false);
        try {
            assertEquals(200, response.getState());
            assertEquals("GET /echo cookie=id=42 x-test=a, b chunked=false body=",
                IOUtils.toString(response.getReader()));
            assertEquals("session", response.getCookies()[0].getName());
            assertEquals("/", response.getCookies()[0].getPath());
            assertEquals("test", ((String[]) response.getHeaders().get("X-served-by"))[0]);
            assertNull(response.getHeaders().get("Content-type"));
        } finally {
            response.close();
        }

        Map form = new HashMap();
        form.put("q", new String[] { "\u00fc" });
        response = helper.post(new URL(_base + "/form"), form, "ISO-8859-1",
            HttpHelper.NO_COOKIES, Collections.EMPTY_MAP);
        try {
            assertEquals("POST /form cookie=null x-test=null chunked=false body=q=%FC",
                IOUtils.toString(response.getInputStream(), "UTF-8"));
        } finally {
            response.close();
        }
    }

    public void testApacheHttpHelperRedirectsAndTimeouts() throws Exception {
        ApacheHttpHelper helper = new ApacheHttpHelper();
        helper.setDefaultSocketTimeout(1);
        helper.afterPropertiesSet();
        HttpResponse response = helper.get(new URL(_base + "/moved"), HttpHelper.NO_COOKIES,
            Collections.EMPTY_MAP, false);
        assertEquals(302, response.getState());
        response.close();
        response = helper.get(new URL(_base + "/moved"), HttpHelper.NO_COOKIES,
            Collections.EMPTY_MAP, true);
        assertEquals(200, response.getState());
        response.close();
        try {
            helper.get(new URL(_base + "/slow"), HttpHelper.NO_COOKIES, Collections.EMPTY_MAP, false);
            fail("read timeout of 1 s");
        } catch (SocketTimeoutException expected) {
        }
        // a timeout given with the request wins over the default
        helper.post(new URL(_base + "/slow"), new ByteArrayInputStream(new byte[1]),
            "application/octet-stream", HttpHelper.NO_COOKIES, Collections.EMPTY_MAP, 4).close();
    }
}
