package com.belbelio.libs.http;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.servlet.View;

/**
 * This is the base class for ProxyHandlers. It copies the header from the response to the browser,
 * and delegates the creation of the response body to a sub class.
 *
 */
public abstract class AbstractProxyHandler implements ProxyHandler, InitializingBean {

    /** Default for response headers which are suppressed, must be lower case */
    public final Set<String> DEFAULT_SUPRESSED_RESPONSE_HEADERS =
            Collections.emptySet();

    /**
     * @param supressedHeaders
     *            list of header names (compared in lower case)
     */
    public void setSupressedResponseHeaders(Set<String> supressedHeaders) {
        // A new set is built each call, and every name is lower-cased so the lookup in
        // copyResponseHeaders ignores case.
        _supressedResponseHeaders = new HashSet<String>();
        Iterator<String> i = supressedHeaders.iterator();
        while (i.hasNext())
            _supressedResponseHeaders.add(i.next().toLowerCase());
    }

    /**
     * {@inheritDoc}
     */
    public void afterPropertiesSet() {
        // Without this default, copyResponseHeaders would fail on a null set.
        if (_supressedResponseHeaders == null) {
            _log.info("Property supressedResponseHeaders not set, using default: "
                    + DEFAULT_SUPRESSED_RESPONSE_HEADERS);
            setSupressedResponseHeaders(DEFAULT_SUPRESSED_RESPONSE_HEADERS);
        }
    }

    /**
     * {@inheritDoc}
     */
    public View handle(HttpResponse proxyResponse, HttpServletResponse response) {
        // The body is not written here; the returned view does that later, when it is rendered.
        return new CopyView(proxyResponse);
    }

    /** Subclass of View which packs the response from the remote source. */
    protected class CopyView implements View {

        /** The proxy response to copy. */
        private final HttpResponse _proxyResponse;

        /**
         * @param proxyResponse the response to copy
         */
        protected CopyView(HttpResponse proxyResponse) {
            _proxyResponse = proxyResponse;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("deprecation")
        public String getContentType() {
            return _proxyResponse.getContentType();
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings({ "unchecked", "deprecation" })
        public void render(Map model, HttpServletRequest request,
                           HttpServletResponse response)
                throws Exception {
            // The proxy response is closed in every case, including when copying headers or
            // writing the body throws.
            try {
                _log.debug("ContentType: " + getContentType());
                // The content type is set before the headers are copied, so a copied Content-Type
                // header is added on top of it rather than replaced.
                response.setContentType(getContentType());
                copyResponseHeaders(_proxyResponse.getHeaders(), response);
                createResponseBody(_proxyResponse, model,
                                   request.getContextPath(), response);
            } finally {
                _proxyResponse.close();
            }
        }
    } // end class CopyView

    protected abstract void createResponseBody(HttpResponse proxyResponse,
                                               Map<String, Object> model,
                                               String contextPath,
                                               HttpServletResponse response)
            throws IOException;

    /** Names of supressed headers (<b>must</b> be lower case)*/
    private Set<String> _supressedResponseHeaders;

    /** commons logging */
    protected final Log _log = LogFactory.getLog(this.getClass());

    /**
     * Copies all headers from the <tt>source</tt> into the <tt>target</tt>.
     *
     * @param source
     *            source headers
     * @param response
     *            target
     */
    private void copyResponseHeaders(Map<String, String[]> source,
                                     HttpServletResponse response) {
        Iterator<Map.Entry<String, String[]>> i = source.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String[]> entry = i.next();
            String name = entry.getKey();
            // Matching is on the lower-cased name, since the suppressed set only holds lower-case
            // names.
            if (_supressedResponseHeaders.contains(name.toLowerCase())) {
                _log.debug("Header |<" + name);
            } else {
                String[] values = entry.getValue();
                // addHeader rather than setHeader, so a header with several values, such as
                // Set-Cookie, keeps every value.
                for (int v = 0; v < values.length; v++) {
                    _log.debug("Header << " + name + ": " + values[v]);
                    response.addHeader(name, values[v]);
                }
            }
        }
    }
}
