package com.belbelio.libs.auth;

import com.belbelio.example.ExampleServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * NtlmFilter's own rules in Jetty. The NTLM exchange itself is jcifs's and needs a domain
 * controller; without one, jcifs asks for NTLM with a 401.
 */
public class NtlmFilterTest extends TestCase {

    private ExampleServer _server;

    protected void setUp() throws Exception {
        _server = new ExampleServer();
    }

    protected void tearDown() throws Exception {
        _server.stop();
    }

    private GetMethod get(String path, String cookie) throws Exception {
        return get(path, cookie, false);
    }

    private GetMethod get(String path, String cookie, boolean ipv6) throws Exception {
        String url = _server.url(path);
        GetMethod get = new GetMethod(ipv6 ? url.replaceFirst("localhost", "[::1]") : url);
        if (cookie != null) {
            get.setRequestHeader("Cookie", cookie);
        }
        new HttpClient().executeMethod(get);
        get.getResponseBodyAsString();
        get.releaseConnection();
        return get;
    }

    public void testExclusionsCookieAndErrorDocument() throws Exception {
        GetMethod negotiate = get("/ntlm/page", null);
        assertEquals(401, negotiate.getStatusCode());
        assertEquals("NTLM", negotiate.getResponseHeader("WWW-Authenticate").getValue());
        // excluded url prefix
        assertEquals(200, get("/ntlm/public/page", null).getStatusCode());
        // the authenticated cookie as NtlmFilter signs it; a made-up value is no login
        Cookie made = NtlmFilter.createAuthenticatedCookie();
        GetMethod cookie = get("/ntlm/page", made.getName() + "=\"" + made.getValue() + "\"");
        assertEquals(200, cookie.getStatusCode());
        assertEquals(401, get("/ntlm/page", made.getName() + "=today").getStatusCode());
        // 127.0.0.1 is in the intranet filter's excluded ip range 127.0.0.0/8, not in 192.0.2.0/24
        assertEquals(200, get("/intranet/page", null).getStatusCode());
        // an IPv6 client is outside the IPv4 range: asked for NTLM, not a server error
        assertEquals(401, get("/intranet/page", null, true).getStatusCode());
        String error = get("/ntlm-fail/page", null).getResponseBodyAsString();
        assertTrue(error, error.indexOf("<h1>Login failed</h1>") > 0);
    }

    public void testAnonymousModeHidesTheUser() throws Exception {
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getRemoteUser".equals(method.getName()) ? "EXAMPLE\\Alice" : null;
                    }
                });
        final String[] user = new String[1];
        FilterChain page = new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res) {
                user[0] = ((HttpServletRequest) req).getRemoteUser();
            }
        };
        new NtlmFilter.NtlmChain(page, true).doFilter(request, null);
        assertNull(user[0]);
        // otherwise the login without its domain, in lower case
        new NtlmFilter.NtlmChain(page, false).doFilter(request, null);
        assertEquals("alice", user[0]);
    }
}
