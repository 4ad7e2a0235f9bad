package com.belbelio.libs.http;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * This controller serves as a base class for ProxyControllers.
 *
 */
public abstract class AbstractProxyController extends MultiActionController
        implements InitializingBean {

    /** Default names of request headers which are suppressed */
    public static final Set<String> DEFAULT_SUPRESSED_REQUEST_HEADERS =
            new HashSet<String>();
    static {
        DEFAULT_SUPRESSED_REQUEST_HEADERS.add("Host");
        DEFAULT_SUPRESSED_REQUEST_HEADERS.add("Connection");
    }

    /** commons logging */
    protected final Log _log = LogFactory.getLog(this.getClass());


    /** The HttpHelper */
    private HttpHelper _httpHelper;

    /** Names of supressed headers, must be lower case */
    private Set<String> _supressedRequestHeaders;

    /**
     * lays down the names of headers which must be suppressed by the request
     * @param supressedHeaders the list of the header names
     */
    public void setSupressedRequestHeaders(Set<String> supressedHeaders) {
        // Replaces any earlier set instead of merging into it, and lower-cases every name so that
        // supressHeader can match names regardless of case.
        _supressedRequestHeaders = new HashSet<String>();
        Iterator<String> i = supressedHeaders.iterator();
        while (i.hasNext())
            _supressedRequestHeaders.add((i.next()).toLowerCase());
    }

    /**
     * lays down the HttpHelper
     * @param httpHelper the wanted HttpHelper
     */
    public void setHttpHelper(HttpHelper httpHelper) {
        _httpHelper = httpHelper;
    }

    /**
     * here nothing essential happens, it just ensures that both
     * <ul>
     * <li><tt>_httpHelper</tt> and
     * <li><tt>_supressedRequestHeaders</tt>
     * </ul>
     * are correctly set
     *
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws IllegalStateException {
        if (_httpHelper == null) {
            throw new IllegalStateException("Property httpHelper not set");
        }
        // Without this default, supressHeader would fail on a null set; Spring calls this once all
        // properties are set.
        if (_supressedRequestHeaders == null) {
            _log.info("Property supressedRequestHeaders not set, "
                    + "using default: " + DEFAULT_SUPRESSED_REQUEST_HEADERS);
            setSupressedRequestHeaders(DEFAULT_SUPRESSED_REQUEST_HEADERS);
        }
    }

    /** @return HttpHelper */
    protected HttpHelper getHttpHelper() {
        return _httpHelper;
    }

    /**
     * Proxied answers carry their own dates, so none is given here. MultiActionController takes
     * this method as the last-modified method of the handler <tt>get</tt>; its own version would
     * call itself.
     * @return -1
     */
    public long getLastModified(HttpServletRequest request) {
        return -1;
    }

    /**
     * @param headerName the name of the header to check
     * @return true if header must be suppressed
     */
    protected boolean supressHeader(String headerName) {
        // Callers must not pass a null name. By default, "HOST" and "host" are both suppressed.
        return _supressedRequestHeaders.contains(headerName.toLowerCase());
    }
}
