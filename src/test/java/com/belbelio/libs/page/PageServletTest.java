package com.belbelio.libs.page;

import com.belbelio.example.ExampleWebApp;
import com.belbelio.example.ExampleWebApp.Browser;
import com.belbelio.example.ExampleWebApp.Response;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;

import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The page framework through the example's PageServlet (/pages/*) in Jetty.
 */
public class PageServletTest extends TestCase {

    /** A page that last changed at a fixed time, for the If-Modified-Since rule. */
    public static class DatedPage extends AuxillaryPage {
        public DatedPage(String name) {
            super(name);
        }

        public long getLastModification(RequestContext context) {
            return 1700000000789L;
        }

        public void render(RequestContext context, HtmlWriter out) throws IOException {
            out.write("dated");
        }
    }

    /** Serves {@link DatedPage} as /dated/dated. */
    public static class DatedServlet extends PageServlet {
        protected PageMap getMap() {
            SimplePageMap map = new SimplePageMap();
            map.add("dated", DatedPage.class);
            return map;
        }
    }

    private ExampleWebApp _app;
    private Browser _browser;

    protected void setUp() throws Exception {
        _app = ExampleWebApp.get();
        _browser = _app.new Browser();
    }

    /** By short name to the full name, login, the form twice, the subpage, the style sheet. */
    public void testDemoPage() throws Exception {
        Response r = _browser.get("/pages/demo");
        assertEquals(302, r.status);
        String page = r.location.replaceFirst(";.*", "");
        assertTrue(page, page.matches(".*/pages/demo_[0-9a-f]+"));
        r = _browser.logIn(page, "root", "secret");
        assertTrue(r.body, r.body.contains("Logged in as root."));

        r = _browser.post(page, "action", "form", "form.name", "Ada", "form.ok", "OK");
        assertEquals(page, r.location);
        assertTrue(_browser.get(page).body.contains("Hello, Ada!"));
        r = _browser.post(page, "action", "form", "form.name", " ", "form.ok", "OK");
        assertEquals(200, r.status);
        assertTrue(r.body.contains("<p class=\"error\">Please enter a name.</p>"));

        r = _browser.follow(_browser.get(page + "?action=pick"));
        assertTrue(r.body, r.body.contains("Pick a colour for Ada"));
        String green = r.find("href=\"([^\"]*action=green)\"");
        r = _browser.get(green);
        assertEquals(page, r.location);
        r = _browser.get(page);
        assertTrue(r.body.contains("<span class=\"colour\">green</span>"));
        String styleSheet = r.find("href=\"([^\"]*/pages/style[^\"]*)\"").replace("&amp;", "&");
        // a subpage is entered once: its address does not work again
        assertEquals(500, _browser.follow(_browser.get(green)).status);

        r = _browser.get(styleSheet);
        assertEquals("text/css;charset=UTF-8", r.header("Content-Type"));
        assertTrue(r.body, r.body.contains("h1 { color: #2a5db0; }"));
    }

    /** Only GET is redirected to the full name, and the query is kept; no page name is an error. */
    public void testRedirectAndDispatchRules() throws Exception {
        Response r = _browser.get("/pages/demo?action=pick");
        assertTrue(r.location, r.location.matches(".*/pages/demo_[0-9a-f]+;jsessionid=.*\\?action=pick"));
        // an empty segment before the page name is skipped, and the redirect leaves it out
        r = _browser.get("/pages//demo");
        assertTrue(r.location, r.location.matches(".*/pages/demo_[0-9a-f]+(;.*)?"));
        assertEquals(500, _browser.get("/pages/").status);
        assertEquals(500, _browser.get("/pages/nosuchpage").status);
        // without a login the page sends to the login servlet
        String page = r.location.replaceFirst(";.*", "");
        r = _browser.get(page);
        assertTrue(r.location, r.location.endsWith("/example/DummyAuthPageServlet"));
        // a refused login is no login for the page servlet either
        r = _browser.logIn(r.location, "root", "wrong");
        assertTrue(r.body, r.body.contains("<div class=\"error\">authentication failed"));
        assertTrue(_browser.get(page).location.endsWith("/DummyAuthPageServlet"));
    }

    /** A parameter value with a space, '&' or '#' stays one value in a page address. */
    public void testParametersAreEncodedInPageUris() {
        assertEquals("/example/pages/style?theme=dark+blue%26%23", Util.addToUri("/example/pages/style", null,
            Collections.singletonMap("theme", "dark blue&#"), null).toString());
    }

    /** Always modified: no-cache; never modified: expires in 5 days; else 304 when not newer. */
    public void testCachingHeaders() throws Exception {
        synchronized (PageServletTest.class) {
            if (_app.getContext().getServletHandler().getServlet("dated") == null) {
                ServletHolder holder = new ServletHolder("dated", DatedServlet.class);
                _app.getContext().getServletHandler().addServletWithMapping(holder, "/dated/*");
            }
        }
        Response r = _browser.logIn("/pages/demo", "root", "secret");
        assertEquals("no-cache", r.header("Cache-Control"));
        assertEquals("0", r.header("Expires"));
        r = _browser.get("/pages/style?theme=default");
        long expires = r.connection.getHeaderFieldDate("Expires", 0) - System.currentTimeMillis();
        assertTrue(String.valueOf(expires), Math.abs(expires - 5 * 24 * 3600 * 1000L) < 60000);
        assertNull(r.header("Last-Modified"));

        r = _browser.get("/dated/dated");
        assertEquals(200, r.status);
        assertEquals("private", r.header("Cache-Control"));
        assertEquals(1700000000000L, r.connection.getHeaderFieldDate("Last-Modified", 0));
        String lastModified = r.header("Last-Modified");
        assertEquals(304, _browser.get("/dated/dated", "If-Modified-Since", lastModified).status);
        assertEquals(200, _browser.get("/dated/dated", "If-Modified-Since",
            "Tue, 14 Nov 2023 22:13:19 GMT").status);
    }
}
