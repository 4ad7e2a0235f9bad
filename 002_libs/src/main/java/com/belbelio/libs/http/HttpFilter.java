/*
 * Base class for servlet filters that handle only HTTP traffic. init keeps the FilterConfig and
 * destroy drops it. doFilter sends HTTP requests to the subclass's doHttpFilter, passes other
 * requests down the chain, and does nothing at all while no config is held.
 */
package com.belbelio.libs.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpFilter implements Filter {

    private FilterConfig _config;

    public void init(FilterConfig config) throws ServletException {
        _config = config;
    }

    public void destroy() {
        _config = null;
    }

    protected final FilterConfig getFilterConfig() {
        return _config;
    }

    protected final ServletContext getServletContext() {
        return _config.getServletContext();
    }

    public final void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Before init or after destroy, the request is neither filtered nor passed on, so the rest
        // of the chain does not run.
        if (_config == null) {
            return;
        }

        if (req instanceof HttpServletRequest) {
            // The response is cast as well, on the assumption that an HTTP request comes with an
            // HTTP response.
            doHttpFilter((HttpServletRequest) req, (HttpServletResponse) res, chain);
        } else {
            chain.doFilter(req, res);
        }
    }

    protected abstract void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
        throws IOException, ServletException;

    /**
     * Example: servlet path "/app" and path info "/a/b" give "/app/a/b"; with no path info, the
     * result is just "/app".
     */
    protected String getRequestedPath(HttpServletRequest req) {
        // Combine the servlet path and the path info to get the full path the client requested.
        String path = req.getServletPath();
        if (req.getPathInfo() != null) {
            path = path + req.getPathInfo();
        }
        return path;
    }

}
