/*
 * Sends GET and POST requests to one fixed HTTP or HTTPS URL through the Apache Commons client and
 * exposes the status, headers and body of the latest response. Every instance shares one static
 * pooled connection manager, whose limits come from whichever instance runs init first. A doGet or
 * doPost call must come before any response accessor; the accessors check this, and their HttpOk
 * variants also require status 200. The request's connection is handed back by releaseRequest,
 * which is called by a new POST, by a switch from POST to GET, and by closing a stream from
 * getResponseBodyAsStream.
 */
package com.belbelio.libs.http;

import com.belbelio.libs.fileutil.CopyShop;
import com.belbelio.libs.fileutil.ReaderInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Wraps one Apache Commons HTTP client bound to a single server URL. The latest request is kept in
 * _request so the response accessors can read it after doGet or doPost; each post, or a request
 * of the other method, replaces it.
 */
public class HttpClient {

    /**
     * 300000 milliseconds, used in init as the connect, socket-read and pool-wait timeout.
     */
    private static final int FIVE_MINUTES = 300000;

    private static final String HEADER_CONTENT_TYPE = "content-type";

    private static final String LCL_NO_OPEN_CONNECTION = "no_open_connection";
    private static final String LCL_INVALID_STATUS_CODE = "invalid_status_code";

    public static final String HEADER_FIELD_SET_COOKIE = "Set-Cookie";
    public static final String HEADER_FIELD_SET_COOKIE2 = "Set-Cookie2";
    public static final String HEADER_FIELD_ACCEPT_LANGUAGE = "Accept-Language";

    public static final String CONTENT_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
    public static final String CONTENT_TYPE_APPLICATION_X_WWW_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String CONTENT_TYPE_TEXT_HTML_CHARSET_UTF8 = "text/html;charset=UTF-8";
    public static final String CONTENT_TYPE_TEXT_PLAIN_CHARSET_UTF8 = "text/plain;charset=UTF-8";

    private static final int DEFAULT_MAX_CONNECTIONS_PER_HOST = 5;

    /**
     * Created and configured only by the first init call; later instances reuse it, so their
     * connectionPoolSize argument has no effect.
     */
    private static MultiThreadedHttpConnectionManager _connectionManager = null;

    private org.apache.commons.httpclient.HttpClient _client;
    /**
     * Null before the first request and after releaseRequest; the response accessors read the
     * status, headers and body from it.
     */
    private HttpMethod _request;
    private URL _serverUrl;
    private String _serverUrlString;

    public HttpClient(String host, int port, String urlPath, int connectionPoolSize) {
        try {
            init(new URL("http", host, port, urlPath), connectionPoolSize);
        } catch (MalformedURLException e) {
            // Only the message of the MalformedURLException is kept; the original exception is not
            // attached as the cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    public HttpClient(URL serverUrl, int connectionPoolSize) {
        init(serverUrl, connectionPoolSize);
    }

    /**
     * Each params value must be a String or a String[]; an array becomes repeated parameters, e.g.
     * {"a": ["1","2"]} sends a=1 and a=2. Header values must be Strings, or the cast fails with a
     * ClassCastException.
     */
    public void doPost(Map headers, Map params) throws HttpException, IOException {

        // With null as the requested type, the form-encoded type becomes the content-type header.
        PostMethod post = preparePostRequest(null, HttpClient.CONTENT_TYPE_APPLICATION_X_WWW_FORM_URL_ENCODED);

        for (Iterator i = params.keySet().iterator(); i.hasNext();) {
            String paramName = (String) i.next();
            Object pv = params.get(paramName);
            if (pv instanceof String[]) {
                String[] values = (String[]) pv;
                for (int j = 0; j < values.length; j++) {
                    post.addParameter(paramName, values[j]);
                }
            } else {
                post.addParameter(paramName, (String) pv);
            }
        }

        for (Iterator i = headers.keySet().iterator(); i.hasNext();) {
            String headerName = (String) i.next();
            // addRequestHeader adds rather than replaces, so a content-type entry in headers is
            // sent next to the one set by preparePostRequest.
            post.addRequestHeader(headerName, (String) headers.get(headerName));
        }

        _client.executeMethod(post);
    }

    public void doPost(String aString, String contentType) throws IOException {

        PostMethod post = preparePostRequest(contentType, HttpClient.CONTENT_TYPE_TEXT_PLAIN_CHARSET_UTF8);

        // The charset is read back from the content-type header set just before, e.g. the default
        // "text/plain;charset=UTF-8" gives UTF-8; UTF-8 is also the fallback when the header
        // yields none.
        String charset = post.getRequestCharSet();
        if (charset == null) {
            charset = "UTF-8";
        }
        // The entity gets no content type of its own, so the header from preparePostRequest stays
        // in force.
        post.setRequestEntity(new StringRequestEntity(aString, null, charset));

        _client.executeMethod(post);
    }

    public void doPost(InputStream anIs, String contentType) throws IOException {

        PostMethod post = preparePostRequest(contentType, HttpClient.CONTENT_TYPE_APPLICATION_OCTET_STREAM);

        // The length is passed as -1 (unknown), so the body is sent with chunked transfer encoding
        // instead of a Content-Length header.
        post.setContentChunked(true);
        post.setRequestEntity(new InputStreamRequestEntity(anIs, -1));

        _client.executeMethod(post);
    }

    public void doPost(Reader aReader, String contentType) throws IOException {

        PostMethod post = preparePostRequest(contentType, HttpClient.CONTENT_TYPE_TEXT_PLAIN_CHARSET_UTF8);

        String charset = post.getRequestCharSet();
        if (charset == null) {
            charset = "UTF-8";
        }
        // Characters are turned into bytes with the same charset the header declares (or UTF-8),
        // then sent chunked like the stream variant.
        InputStream anIs = new ReaderInputStream(aReader, charset);

        post.setContentChunked(true);
        post.setRequestEntity(new InputStreamRequestEntity(anIs, -1));

        _client.executeMethod(post);
    }

    public void doGet() throws IOException {
        // An existing GET request is executed again; any other request is released first so that
        // its connection goes back to the pool.
        if ((_request == null) || !(_request instanceof GetMethod)) {
            releaseRequest();
            _request = new GetMethod(_serverUrlString);
        }

        _client.executeMethod(_request);
    }

    public int getResponseCode() throws NoConnectionException {
        try {
            checkResponseAvailability(false);
        }
        catch (InvalidHttpStatusException e) {}

        // Gives the status of any executed request, including non-200 ones; because the status
        // check is off, the caught exception cannot arise.
        return _request.getStatusCode();
    }

    public String getHttpOkResponseContentType() throws NoConnectionException, InvalidHttpStatusException {
        checkResponseAvailability(true);
        // Null when the 200 response carries no content-type header.
        return getResponseHeaderValue(HEADER_CONTENT_TYPE);
    }

    public String getResponseContentType() throws NoConnectionException {
        checkResponseAvailability();

        return getResponseHeaderValue(HEADER_CONTENT_TYPE);
    }

    public Iterator getResponseHeaderNames() throws NoConnectionException, InvalidHttpStatusException {
        checkResponseAvailability(true);

        // Names appear in response order, and a repeated header appears once per occurrence.
        Header[] headers = _request.getResponseHeaders();
        List headerList = new ArrayList();
        for (int i = 0; i < headers.length; i++) {
            headerList.add(headers[i].getName());
        }

        return headerList.iterator();
    }

    public String getHttpOkResponseBodyAsString() throws IOException, NoConnectionException, InvalidHttpStatusException {
        checkResponseAvailability(true);
        return getResponseBodyString();
    }

    public String getResponseBodyAsString() throws IOException, NoConnectionException {
        checkResponseAvailability();
        return getResponseBodyString();
    }

    public BufferedInputStream getHttpOkResponseBodyAsStream() throws IOException, NoConnectionException, InvalidHttpStatusException {
        checkResponseAvailability(true);
        // The stream accessor repeats the availability check without the status condition; the 200
        // check has already passed here.
        return getResponseBodyAsStream();
    }

    public BufferedInputStream getResponseBodyAsStream() throws IOException, NoConnectionException {
        checkResponseAvailability();
        // Closing the returned stream also runs releaseRequest, so any response accessor used
        // after that throws NoConnectionException.
        return new ReleasingInputStream(_request.getResponseBodyAsStream());
    }

    public void releaseRequest() {
        if (_request != null) {
            // Hands the connection back to the shared pool; clearing the field then makes every
            // response accessor fail until a new request runs.
            _request.releaseConnection();
            _request = null;
        }
    }

    public URL getServerUrl() {
        return _serverUrl;
    }

    /**
     * Initialize the client which transfers HTTP requests and responses by
     * the Apache Commons HTTP client.
     */
    private void init(URL serverUrl, int connectionPoolSize) {
        _serverUrl = serverUrl;
        _serverUrlString = serverUrl.toExternalForm();

        // The scheme is compared ignoring case, so "HTTPS" passes while an ftp URL is rejected;
        // the fields set above are already assigned by then.
        if (!"http".equalsIgnoreCase(_serverUrl.getProtocol()) && !"https".equalsIgnoreCase(_serverUrl.getProtocol())) {
            throw new IllegalArgumentException("URL is not for HTTP(S): " + serverUrl);
        }

        // Whichever instance is constructed first fixes the pool limits for all instances.
        if (_connectionManager == null) {
            // create the connection manager _once_

            _connectionManager = new MultiThreadedHttpConnectionManager();
            HttpConnectionManagerParams params = _connectionManager.getParams();
            params.setStaleCheckingEnabled(true);

            // Maximal size for the ConnectionManager's pool - fall back to default if invalid size
            int maxConnections = connectionPoolSize;
            // Example: a size of 0 or -3 becomes 5, and 50 is capped at 20.
            if (maxConnections <= 0) {
                maxConnections = DEFAULT_MAX_CONNECTIONS_PER_HOST;
            }

            // Upper limit for the pool size
            if (maxConnections > 20) {
                maxConnections = 20;
            }

            // The total limit is only ever raised, never lowered, e.g. 20 per host sets the total
            // to 23 if the current total is below 20.
            if (maxConnections > params.getMaxTotalConnections()) {
                // MAX_TOTAL_CONNECTIONS is then the MAX_CONNECTIONS_PER_HOST plus three additional connections.
                params.setMaxTotalConnections(maxConnections + 3);
            }

            params.setDefaultMaxConnectionsPerHost(maxConnections);
            params.setConnectionTimeout(FIVE_MINUTES);
        }
        // Each instance has its own client and client parameters but draws connections from the
        // shared manager.
        _client = new org.apache.commons.httpclient.HttpClient(_connectionManager);
        _client.getParams().setSoTimeout(FIVE_MINUTES);
        _client.getParams().setConnectionManagerTimeout(FIVE_MINUTES);
    }

    private PostMethod preparePostRequest(String requestContentType, String defaultContentType) {
        // The previous request is released before being replaced, so its pooled connection is not
        // left taken.
        releaseRequest();
        _request = new PostMethod(_serverUrlString);
        PostMethod post = (PostMethod) _request;

        // An explicit type wins; a null one falls back to the default passed in by the calling
        // doPost variant.
        if (requestContentType != null) {
            post.setRequestHeader(HEADER_CONTENT_TYPE, requestContentType);
        } else { // default
            post.setRequestHeader(HEADER_CONTENT_TYPE, defaultContentType);
        }

        post.setPath(_serverUrl.getPath());

        return post;
    }

    private String getResponseHeaderValue(String headerName) {
        Header header = _request.getResponseHeader(headerName);
        if (header != null) {
            return header.getValue();
        } else { // server does not return header
            return null;
        }
    }

    private String getResponseBodyString() throws IOException, NoConnectionException {
        InputStream inputStream = _request.getResponseBodyAsStream();
        // Decoding uses the charset parameter of the response content type, e.g. "text/html;
        // charset=ISO-8859-1" gives ISO-8859-1, and UTF-8 when there is none; closing the reader
        // closes the body stream but does not release the request.
        String encoding = getResponseCharset();
        if (encoding == null) {
            encoding = "UTF-8";
        }
        Reader reader = new InputStreamReader(inputStream, encoding);
        Writer writer = new StringWriter();
        CopyShop.copy(reader, writer);
        reader.close();
        return writer.toString();
    }

    private String getResponseCharset() throws HttpException {
        String charset = null;
        Header header = _request.getResponseHeader(HEADER_CONTENT_TYPE);
        if (header != null) {
            // The header is split into elements, and the first element that has a charset
            // parameter decides; later ones are ignored.
            HeaderElement[] elements = header.getElements();
            for (int i = 0; i < elements.length; i++) {
                NameValuePair nameValuePair = elements[i].getParameterByName("charset");
                if (nameValuePair != null) {
                    charset = nameValuePair.getValue();
                    break;
                }
            }
        }
        return charset;
    }

    private void checkResponseAvailability() throws NoConnectionException {
        try {
            checkResponseAvailability(false);
        } catch (InvalidHttpStatusException e) {
            // Should never happen
        }
    }

    void checkResponseAvailability(boolean forOkResponseRequired) throws NoConnectionException, InvalidHttpStatusException {
        // hasBeenUsed is false until executeMethod has run, so a request that was created but
        // never sent counts as having no connection.
        if ((_request == null) || !_request.hasBeenUsed()) {
            throw new NoConnectionException(LCL_NO_OPEN_CONNECTION);
        }

        if (forOkResponseRequired) {
            // Example: a 404 response throws with 404 and its status text as arguments; with the
            // flag off, any status passes.
            if (_request.getStatusCode() != HttpStatus.SC_OK) {
                throw new InvalidHttpStatusException(LCL_INVALID_STATUS_CODE, _request.getStatusCode(), _request.getStatusText());
            }
        }
    }

    /**
     * Buffered body stream whose close also releases whichever request is current at that moment.
     */
    class ReleasingInputStream extends BufferedInputStream {
        ReleasingInputStream(InputStream in) {
            super(in);
        }

        public void close() throws IOException {
            super.close();
            releaseRequest();
        }
    }

    /**
     * Reader counterpart of ReleasingInputStream: closing it closes the wrapped reader and then
     * runs releaseRequest.
     */
    class ReleasingReader extends BufferedReader {
        ReleasingReader(Reader in) {
            super(in);
        }

        public void close() throws IOException {
            super.close();
            releaseRequest();
        }
    }
}
