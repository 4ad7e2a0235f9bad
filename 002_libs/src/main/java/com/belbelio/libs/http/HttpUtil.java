package com.belbelio.libs.http;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for redirects, host and port lookup, query building and proxy setup.
 */
public class HttpUtil {

    private static final Log _log = LogFactory.getLog(HttpUtil.class);

    /**
     * Names of the init parameters read from the servlet context by applyHttpProxyConfiguration.
     */
    private static final String HTTP_PROXY_HOST = "http.proxyHost";
    private static final String HTTP_PROXY_PORT = "http.proxyPort";
    private static final String HTTP_PROXY_USERNAME = "http.proxyUsername";
    private static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";

    public static final String HEADER_HOST = "Host";

    public static final int DEFAULT_PORT_HTTP = 80;
    public static final int DEFAULT_PORT_HTTPS = 443;

    /**
     * Redirects the passed HTTP response object to the given URL.
     * @param response The response to be redirected.
     * @param redirectUrl The URL to redirect the response to.
     */
    public static void sendRedirect(HttpServletResponse response, String redirectUrl) {
        _log.debug("redirecting to: " + redirectUrl);
        // Sets a 302 with the Location header exactly as given; the URL is neither encoded nor
        // made absolute.
        response.setHeader("Location", redirectUrl);
        response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
    }

    /**
     * Return the server name of connection. If the request is made over a connection with a
     * reverse proxy this is the host name of the reverse proxy and not the client apps host name
     * that is addressed. To obtain the correct host name, use the "Host" HTTP header field instead.
     */
    public static String getServerName(HttpServletRequest req) {
        return req.getServerName();
    }

    /**
     * Returns the port given in the "Host" HTTP header field, or the default port of the
     * request's scheme if that header field names no port.
     */
    public static int getServerPort(HttpServletRequest req) {
        String hostHeaderValue = req.getHeader(HEADER_HOST);
        // Is the host header field in the form <name>:<port> ?
        int colonIndex = hostHeaderValue != null ? hostHeaderValue.indexOf(':') : -1;
        if (colonIndex != -1) {
            return Integer.parseInt(hostHeaderValue.substring(colonIndex + 1));
        }
        // Else there is no port number, check for <name> only.
        else {
            // The default comes from the connection's security, not from the Host header.
            return (req.isSecure()) ? DEFAULT_PORT_HTTPS : DEFAULT_PORT_HTTP;
        }
    }

    /**
     * Returns the default scheme depending whether SSL is required or not.
     * @param isSecure true, if the system default scheme requires SSL, false otherwise
     * @return the string "https" if isSecure is true, otherwise "http"
     */
    public static String getScheme(boolean isSecure) {
        return isSecure ? SCHEME_HTTPS : SCHEME_HTTP;
    }

    /**
     * Gets information if a protocol is secured with SSL (true) or not (false).
     * @param scheme the protocol. Unknown or null represent the insecure default scheme.
     * @return true iff the given protocol is secured
     */
    public static boolean isSecure(String scheme) {
        return SCHEME_HTTPS.equalsIgnoreCase(scheme);
    }

    /**
     * Determines the default port for a protocol.
     * @param secureScheme true, if the scheme requires SSL support, false otherwise
     * @return the default port of  the HTTPS protocol, if secureScheme is true, otherwise the default port
     * of the HTTP protocol
     */
    public static int getDefaultPort(boolean secureScheme) {
        return secureScheme? DEFAULT_PORT_HTTPS : DEFAULT_PORT_HTTP;
    }


    /**
     * Adds some additional query parameters to the given url. Warning: Parameters in the given url
     * which are double to the given additional parameters are not removed. What happens the
     * duplicate parameter depends on the serving web application.
     *
     * @param url   the base-URL.
     * @param additionalParameters   the parameters to be appended.
     * @return   a modified version of the given URL. Never null.
     * @throws URISyntaxException may be thrown if the resulting URI cannot be parsed
     */
    public static URI urlWithAdditionalParameters(URI url, RequestParams additionalParameters)
            throws URISyntaxException {
        String query = url.getRawQuery();
        String fragment = url.getRawFragment();
        String base = url.toString();
        if (fragment != null) {
            base = base.substring(0, base.length() - fragment.length() - 1);
        }
        if (query != null) {
            // E.g. query "a=1" plus parameters "b=2" gives "a=1&b=2". All parts are kept in
            // their encoded form.
            base = base + '&' + additionalParameters.asString();
        } else {
            base = base + '?' + additionalParameters.asString();
        }
        return new URI(fragment != null ? base + '#' + fragment : base);
    }

    /**
     * Configures the given client. If parameter from the application context are found the client is initialized
     * to use a HTTP proxy. Else no proxy is configured.
     *
     * @param client the client to configure.
     * @param context web application context of the configured client
     */
    public static void applyHttpProxyConfiguration(org.apache.commons.httpclient.HttpClient client,
            ServletContext context) {
        // All four values come from the context's init parameters.
        String proxyHost = context.getInitParameter(HTTP_PROXY_HOST);
        String proxyPortString = context.getInitParameter(HTTP_PROXY_PORT);
        String username = context.getInitParameter(HTTP_PROXY_USERNAME);
        String password = context.getInitParameter(HTTP_PROXY_PASSWORD);

        try {
            // A proxy is set only when both host and port are given, and credentials only when
            // username and password are both present as well.
            if (proxyHost != null && proxyPortString != null) {
                // If the port is not a number, the catch below logs a warning and no proxy is set
                // at all.
                int proxyPort = Integer.parseInt(proxyPortString);
                _log.debug("use proxy " + proxyHost + ":" + proxyPort);
                client.getHostConfiguration().setProxy(proxyHost, proxyPort);
                if (username != null && password != null) {
                    Credentials credentials = new UsernamePasswordCredentials(username, password);
                    client.getState().setProxyCredentials(
                            new AuthScope(proxyHost, AuthScope.ANY_PORT, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
                            credentials
                    );
                    _log.debug("http proxy uses authentication with username: " + username);
                } else {
                    _log.debug("http proxy uses no authentication");
                }
            } else {
                _log.debug("No http proxy configured. " +
                        "Set the system properties " + HTTP_PROXY_HOST + " and " + HTTP_PROXY_PORT +
                        " if you want to use a proxy."
                );
            }
        } catch (NumberFormatException e) {
            _log.warn("Could not parse system property " +
                    HTTP_PROXY_PORT + " with value '" + proxyPortString + "' as int. Proxy config will not be used.");
        }
    }

    /**
     * Returns the charset parameter of a content type such as "text/html; charset=UTF-8".
     *
     * @param contentType the value of a Content-Type header.
     * @return the charset, or null if there is none.
     */
    public static String getCharset(String contentType) {
        String[] parameters = contentType.split(";");
        for (int i = 1; i < parameters.length; i++) {
            String parameter = parameters[i].trim();
            if (parameter.toLowerCase().startsWith("charset=")) {
                return parameter.substring("charset=".length()).replaceAll("\"", "").trim();
            }
        }
        return null;
    }
}
