package com.belbelio.example;

import com.belbelio.stubs.cms.CmsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The example web application (example/src/main/webapp) in embedded Jetty on a free port, with
 * the CMS stand-in it logs in against; started once for the tests of a JVM.
 */
public final class ExampleWebApp {

    /**
     * Shared by all tests of the JVM and never stopped.
     */
    private static ExampleWebApp _instance;

    private final CmsServer _cms = new CmsServer();
    private final ExampleServer _server;

    /**
     * Synchronized, so tests calling this at the same time start one server. If starting throws,
     * nothing is kept and the next call tries again.
     */
    public static synchronized ExampleWebApp get() throws Exception {
        if (_instance == null) {
            _instance = new ExampleWebApp();
        }
        return _instance;
    }

    /**
     * CmsServer starts first, so that its port is in the system property "example.cmHttpPort"
     * before the web application starts.
     */
    private ExampleWebApp() throws Exception {
        _cms.start(0);
        System.setProperty("example.cmHttpPort", String.valueOf(_cms.getPort()));
        _server = new ExampleServer();
    }

    public WebAppContext getContext() {
        return _server.getWebApp();
    }

    /** The absolute URL of a path of the web application, e.g. "/Users.jsp". */
    public String url(String path) {
        return _server.url(path);
    }

    /** One HTTP response. */
    public static class Response {
        public int status;
        public String location;
        public HttpURLConnection connection;
        public String body;

        public String header(String name) {
            return connection.getHeaderField(name);
        }

        /** The first group of the pattern in the body, or null. */
        public String find(String regex) {
            // The pattern needs a capturing group; group(1) throws if it has none.
            Matcher m = Pattern.compile(regex).matcher(body);
            return m.find() ? m.group(1) : null;
        }
    }

    /** A client with its own session cookie; it follows no redirects by itself. */
    public class Browser {
        /**
         * Holds only the name=value of the last Set-Cookie seen, sent with every later request of
         * this browser.
         */
        private String _cookie;

        public Response get(String url, String... headers) throws Exception {
            return send("GET", url, null, headers);
        }

        /** Posts the form fields name1, value1, name2, value2, ... */
        public Response post(String url, String... fields) throws Exception {
            StringBuilder form = new StringBuilder();
            // Fields come in pairs; an odd count fails on the last name. Each value must be
            // non-null for URLEncoder.
            for (int i = 0; i < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            return send("POST", url, form.toString(), new String[0]);
        }

        /** Follows redirects, starting with the response given. */
        public Response follow(Response response) throws Exception {
            // Keeps issuing GETs while the response carries a Location, since send never follows
            // redirects itself.
            while (response.location != null) {
                response = get(response.location);
            }
            return response;
        }

        /** Opens the URL; if it asks for the login form, logs in there and follows on. */
        public Response logIn(String url, String login, String password) throws Exception {
            // The form's query is dropped before posting, e.g. ".../login.jsp?x=1" becomes
            // ".../login.jsp". The microtranId is read from the form's hidden field, so the form
            // page must contain it.
            Response form = follow(get(url));
            return follow(post(form.connection.getURL().toString().replaceFirst("\\?.*", ""),
                "pageAction", "submitAction", "login", login, "password", password,
                "microtranId", form.find("value='([^']*)' name='microtranId'"),
                "microtranStep", "0"));
        }

        private Response send(String method, String url, String form, String[] headers)
                throws Exception {
            // a path of the application ("/Users.jsp"), or of the server ("/example/...")
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url
                : ExampleWebApp.this.url(url.replaceFirst("^/example/", "/"))).openConnection();
            // Redirects come back to the caller, so each Set-Cookie and Location can be seen;
            // follow() walks them.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            if (_cookie != null) {
                c.setRequestProperty("Cookie", _cookie);
            }
            for (int i = 0; i < headers.length; i += 2) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            Response response = new Response();
            response.connection = c;
            response.status = c.getResponseCode();
            response.location = c.getHeaderField("Location");
            // getHeaderField gives only the last value of a repeated header. Attributes are
            // dropped, e.g. "JSESSIONID=ab; Path=/example" keeps "JSESSIONID=ab".
            String setCookie = c.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                _cookie = setCookie.replaceFirst(";.*", "");
            }
            // For status 400 and above getInputStream throws, so the error stream is read; it may
            // be null, giving an empty body.
            InputStream in = response.status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; in != null && (b = in.read()) != -1;) {
                body.write(b);
            }
            // Decoded as UTF-8 whatever the response's content type says.
            response.body = body.toString("UTF-8");
            return response;
        }
    }
}
