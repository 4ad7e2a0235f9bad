/*
 * Sends HTTP GET and POST requests through one Commons HttpClient and wraps each executed method
 * in an inner response adapter that exposes status, cookies, headers and body. The setters must
 * run first, then afterPropertiesSet builds the client from them; get, post and the per-host
 * setMaxConnections all use that client. Outgoing cookies are filtered by scheme and path, and
 * header values are joined from string arrays. The client's own cookie handling is switched off,
 * so cookies travel only through the arrays the caller passes and the ones the response returns.
 */
package com.belbelio.libs.http;

import com.belbelio.libs.collection.ListUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class ApacheHttpHelper implements ConfigurableHttpHelper, InitializingBean {
  private final Log _log = LogFactory.getLog(getClass());
  /**
   * -1 means unset, and the setters reject negatives, so only the initial value is -1. Values are
   * seconds, which afterPropertiesSet multiplies by 1000.
   */
  private int _connectionTimeout = -1;
  private int _defaultSocketTimeout = -1;
  /**
   * 0 leaves the connection manager's own limits in place.
   */
  private int _maxConnections;
  private HttpClient _client;
  /**
   * Used for form POSTs given a null charset, and by getReader when the response Content-Type
   * names no charset.
   */
  private String _defaultCharset = "UTF-8";

  /**
   * Adapter over an executed method: cookies are parsed once in the constructor, and everything
   * else is read live from the method. The caller must call close to give the pooled connection
   * back.
   */
  private class ApacheResponse implements HttpResponse {
    private static final String HEADER_SET_COOKIE = "Set-Cookie";
    private final HttpMethodBase _method;
    private final Cookie[] _cookies;

    private ApacheResponse(HttpMethodBase method) {
      _method = method;
      _log.debug("Content-Type << " + getContentType());
      _cookies = extractCookies(_method.getResponseHeaders(HEADER_SET_COOKIE));
    }

    public int getState() {
      return _method.getStatusCode();
    }

    public String getMessage() {
      return _method.getStatusText();
    }

    private Cookie[] extractCookies(Header[] responseHeaders) {
      List cookies = new ArrayList();
      for (int i = 0; i < responseHeaders.length; i++) {
        // Only the first element of each Set-Cookie header is used: its name and value become the
        // cookie, and its parameters set the attributes. Example: "sid=abc; Path=/app; Secure"
        // gives cookie sid=abc with path /app and secure true.
        HeaderElement element = responseHeaders[i].getElements()[0];
        Cookie cookie = new Cookie(element.getName(), element.getValue());
        NameValuePair[] parameters = element.getParameters();
        for (int p = 0; parameters != null && p < parameters.length; p++) {
          // Names are lowercased, so "Max-Age" and "max-age" both match; the secure flag is set
          // whenever the parameter is present, whatever its value.
          String name = parameters[p].getName().toLowerCase();
          String value = parameters[p].getValue();
          if ("path".equals(name)) {
            cookie.setPath(value);
          } else if ("secure".equals(name)) {
            cookie.setSecure(true);
          } else if ("comment".equals(name)) {
            cookie.setComment(value);
          } else if ("domain".equals(name)) {
            cookie.setDomain(value);
          } else if ("max-age".equals(name)) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and that
            // propagates out of the constructor and so out of get or post.
            cookie.setMaxAge(Integer.parseInt(value));
          } else if ("version".equals(name)) {
            cookie.setVersion(Integer.parseInt(value));
          } // else unknown parameter!?
        }
        _log.debug("Cookie << " + cookie.getName() + "=" + cookie.getValue());
        cookies.add(cookie);
      }
      return (Cookie[])cookies.toArray(new Cookie[cookies.size()]);
    }

    public String getContentType() {
      Header header = _method.getResponseHeader(HEADER_CONTENT_TYPE);
      // A missing header or the literal text "null" both fall back to application/octet-stream.
      if ((header != null) && (!"null".equals(header.getValue()))) {
        return header.getValue();
      }
      return CONTENT_TYPE_APPLICATION_OCTETSTREAM;
    }

    public Cookie[] getCookies() {
      return _cookies;
    }

    /**
     * Set-Cookie and Content-Type are left out because getCookies and getContentType expose them.
     * LinkedHashMap keeps arrival order; when a header name repeats, the later put replaces the
     * earlier, so only the last value survives, as a one-element array.
     */
    public Map getHeaders() {
      Header[] headers = _method.getResponseHeaders();
      Map result = new LinkedHashMap();
      for (int i = 0; i < headers.length; i++) {
        String name = headers[i].getName();
        if (!HEADER_SET_COOKIE.equalsIgnoreCase(name) && !HEADER_CONTENT_TYPE.equalsIgnoreCase(name)) {
          _log.debug("<< " + headers[i].toExternalForm());
          result.put(name, new String[]{headers[i].getValue()});
        }
      }
      return result;
    }

    public InputStream getInputStream() throws IOException {
      return _method.getResponseBodyAsStream();
    }

    public Reader getReader() throws IOException {
      Header header = _method.getResponseHeader(HEADER_CONTENT_TYPE);
      String charset = null;
      if ( header != null ) {
        // toExternalForm yields "Content-Type: text/html; charset=ISO-8859-1" plus a line end;
        // skipping the name length plus one drops "Content-Type:", and trim removes the space and
        // line end before the charset lookup.
        String contentType = header.toExternalForm().substring(HEADER_CONTENT_TYPE.length() + 1).trim();
        charset = HttpUtil.getCharset(contentType);
      }
      return new InputStreamReader(getInputStream(), charset == null ? _defaultCharset : charset);
    }

    public void close() throws IOException {
      _method.releaseConnection();
    }

    /**
     * Valid means the method returns a body stream; an IOException counts as invalid.
     */
    public boolean isValid() {
      try {
        return _method.getResponseBodyAsStream() != null;
      } catch (IOException e) {
        // ignore
      }
      return false;
    }

    public String toString() {
      return getState() + ": " + getMessage();
    }
  }

  public void setConnectionTimeout(int connectionTimeout) {
    if (connectionTimeout < 0) {
      throw new IllegalArgumentException(
          "Invalid property value connectionTimeout, must not be negative: " + connectionTimeout);
    }
    _connectionTimeout = connectionTimeout;
  }

  public void setDefaultSocketTimeout(int defaultSocketTimeout) {
    if (defaultSocketTimeout < 0) {
      throw new IllegalArgumentException(
          "Invalid property value defaultSocketTimeout, must not be negative: " + defaultSocketTimeout);
    }
    _defaultSocketTimeout = defaultSocketTimeout;
  }

  public void setMaxConnections(int maxConnections) {
    if (maxConnections < 0) {
      throw new IllegalArgumentException(
          "Invalid property value maxConnections, must not be negative: " + maxConnections);
    }
    _maxConnections = maxConnections;
  }

  public void setDefaultCharset(String defaultCharset) {
    _defaultCharset = defaultCharset;
  }

  /**
   * Must run after the setters and before any request, since it creates _client. Seconds become
   * milliseconds, and the wait for a pooled connection is twice the connect timeout: 5 gives 5000
   * ms connect and 10000 ms pool wait. Unset values keep the library defaults. maxConnections is
   * used both as the total and as the default per host, so one host may take the whole pool.
   */
  public void afterPropertiesSet() {
    HttpConnectionManagerParams connectionParams = new HttpConnectionManagerParams();
    HttpClientParams clientParams = new HttpClientParams();
    if (_connectionTimeout >= 0) {
      connectionParams.setConnectionTimeout(1000 * _connectionTimeout);
      clientParams.setConnectionManagerTimeout(2000 * _connectionTimeout);
    }
    _log.debug("Connection timeout: " + connectionParams.getConnectionTimeout() + "ms");

    if (_defaultSocketTimeout >= 0) {
      connectionParams.setSoTimeout(1000 * _defaultSocketTimeout);
    }
    _log.debug("Socker timeout: " + connectionParams.getSoTimeout() + "ms");

    if (_maxConnections != 0) {
      connectionParams.setMaxTotalConnections(_maxConnections);
      connectionParams.setDefaultMaxConnectionsPerHost(_maxConnections);
    }
    _log.debug("Maximum connections: " + connectionParams.getMaxTotalConnections());
    // Keeps the client from storing Set-Cookie values and replaying them on later requests.
    clientParams.setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
    MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
    manager.setParams(connectionParams);
    _client = new HttpClient(clientParams, manager);
  }

  /**
   * Needs afterPropertiesSet to have run. 0 restores the default per-host limit: with
   * maxConnections 20 configured, calling this with host "h", port 80 and 0 sets 20 for h:80. A
   * value above the total limit is still capped by the total.
   */
  public void setMaxConnections(String host, int port, int maxConnections) {
    if (maxConnections < 0) {
      throw new IllegalArgumentException(
          "Invalid number of maximum connections: " + maxConnections);
    }
    _log.debug("Maximum connections for " + host + ":" + port + ": " + maxConnections);

    HttpConnectionManagerParams params = _client.getHttpConnectionManager().getParams();
    HostConfiguration config = new HostConfiguration();
    config.setHost(new HttpHost(host, port));
    params.setMaxConnectionsPerHost(config, maxConnections == 0
        ? params.getDefaultMaxConnectionsPerHost() : maxConnections);
  }

  /**
   * Only GET takes followRedirects; the POST variants leave the method's default. The returned
   * response holds the connection until it is closed.
   */
  public HttpResponse get(URL url, Cookie[] cookies, Map headers, boolean followRedirects)
      throws IOException {
    _log.debug("GET " + url.toString());
    GetMethod method = new GetMethod(url.toExternalForm());
    method.setFollowRedirects(followRedirects);
    setCookies(cookies, method);
    setHeaders(headers, method);
    _client.executeMethod(method);
    return new ApacheResponse(method);
  }

  public HttpResponse post(URL url, Map body, String charset, Cookie[] cookies,
                           Map headers) throws IOException {
    // -1 keeps the connection manager's socket timeout.
    return post(url, body, charset, cookies, headers, -1);
  }

  public HttpResponse post(URL url, InputStream body, String contentType,
                           Cookie[] cookies, Map headers) throws IOException {
    return post(url, body, contentType, cookies, headers, -1);
  }

  /**
   * body maps String names to String[] values and must not be null, since the log line reads its
   * keys. A null charset falls back to _defaultCharset, which CharsetPostMethod then uses to
   * encode the form.
   */
  public HttpResponse post(URL url, Map body, String charset, Cookie[] cookies,
                           Map headers, int timeout) throws IOException {
    _log.debug("POST " + url.toString() + ", parameters: " + body.keySet());
    if (charset == null) {
      charset = _defaultCharset;
    }
    PostMethod method = new CharsetPostMethod(url.toExternalForm(), charset);
    setCookies(cookies, method);
    setHeaders(headers, method);
    method.setRequestBody(convertParameter(body));
    if (timeout >= 0) {
      _log.debug("read timeout: " + timeout + "s" );
      // Overrides the default socket timeout for this method only, converting seconds to
      // milliseconds: 30 gives 30000 ms.
      method.getParams().setSoTimeout(1000 * timeout);
    }
    _client.executeMethod(method);
    _log.debug("Response " + method.getStatusCode());
    return new ApacheResponse(method);
  }

  public HttpResponse post(URL url, InputStream body, String contentType, Cookie[] cookies,
                           Map headers, int timeout) throws IOException {
    _log.debug("POST " + url.toString() + ", Content-Type: " + contentType);
    // The content type goes onto the entity as given; no charset is added here.
    PostMethod method = new PostMethod(url.toExternalForm());
    setCookies(cookies, method);
    setHeaders(headers, method);
    method.setRequestEntity(new InputStreamRequestEntity(body, contentType));
    if (timeout >= 0) {
      _log.debug("read timeout: " + timeout + "s" );
      method.getParams().setSoTimeout(1000 * timeout);
    }
    _client.executeMethod(method);
    _log.debug("Response " + method.getStatusCode());
    return new ApacheResponse(method);
  }

  /**
   * Each array element becomes its own pair, in the map's iteration order:
   * {"a":["1","2"],"b":["3"]} gives a=1, a=2, b=3.
   */
  private NameValuePair[] convertParameter(Map map) {
    List result = new ArrayList();
    for( Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry)i.next();
      String[] values = (String[])entry.getValue();
      for( int v = 0; v < values.length; v++ ) {
        result.add(new NameValuePair((String)entry.getKey(), values[v]));
      }
    }
    return (NameValuePair[])result.toArray(new NameValuePair[result.size()]);
  }

  /**
   * cookies must be non-null; pass HttpHelper.NO_COOKIES for none. Secure cookies go out only when
   * the URI scheme equals HttpUtil.SCHEME_HTTPS. The path test is a plain prefix check, so cookie
   * path /app matches both /app/x and /application. Each accepted cookie is added as its own
   * Cookie header.
   */
  private void setCookies(Cookie[] cookies, HttpMethodBase method) throws URIException {
    for (int i = 0; i < cookies.length; i++) {
      Cookie cookie = cookies[i];
      if ((!cookie.getSecure() || HttpUtil.SCHEME_HTTPS.equals(method.getURI().getScheme()))
          && (cookie.getPath() == null || method.getPath().startsWith(cookie.getPath()))) {
        String value = getHeaderValue(cookie);
        _log.debug("Cookie >> " + value);
        method.addRequestHeader("Cookie", value);
      }
    }
  }

  /**
   * Only name, value and a quoted Path are sent: sid=abc with path /app becomes sid=abc;
   * Path="/app". Domain, version and the other attributes are dropped.
   */
  private String getHeaderValue(Cookie cookie) {
    StringBuffer value = new StringBuffer();
    value.append(cookie.getName());
    value.append("=");
    value.append(cookie.getValue());
    if (cookie.getPath() != null) {
      value.append("; Path=\"");
      value.append(cookie.getPath());
      value.append("\"");
    }
    return value.toString();
  }

  /**
   * headers must be non-null. Multiple values are joined with ", " into one header, so Accept
   * ["a","b"] is sent as "Accept: a, b".
   */
  private void setHeaders(Map headers, HttpMethodBase method) {
    for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      String name = (String)entry.getKey();
      String[] values = (String[])entry.getValue();
      String value = ListUtils.join(Arrays.asList(values), ", ");
      _log.debug("Header >> " + name + ": " + value);
      method.addRequestHeader(name, value);
    }
  }

  /**
   * Returns the given charset in place of the one from the Content-Type header, so the form body
   * is encoded with the caller's charset.
   */
  private static class CharsetPostMethod extends PostMethod {
    private final String _charset;

    CharsetPostMethod(String url, String charset) {
      super(url);
      _charset = charset;
    }

    public String getRequestCharSet() {
      return _charset;
    }
  }

}
