package com.belbelio.libs.webdav.server;

import java.util.EventObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A method event is a representation of the request that leads to a listener being called.
 *
 */
public class WebDavMethodEvent extends EventObject {

    /** The request that is to be answered. */
    private final HttpServletRequest request;

    /** The response in which the listener writes its reply. */
    private final HttpServletResponse response;

    /**
     * The configuration options for this request, e.g. data base name, directory to manage,
     * login and password to db, ...
     */
    private final WebDavServletConfig config;

    /** The WebDAV user that issued the request. */
    private final WebDavUser user;

    /** The WebDAV resource path. This is the remainder of the request URI after the servlet path. */
    private final String resourcePath;

    /**
     * Constructor.
     *
     * @param source   the "issuer" of this event, i.e. the servlet that called the listener
     * @param user     the user that issued the request
     * @param request  the request that is to be answered
     * @param response the response in which the listener writes its reply
     * @param config   the configuration options for this request, e.g. data base name, directory to
     *                 manage, login and password to db, ...
     */
    public WebDavMethodEvent(
            WebDavServlet source,
            WebDavUser user,
            HttpServletRequest request,
            HttpServletResponse response,
            WebDavServletConfig config) {
        // The source is the servlet that dispatched the request.
        super(source);
        this.user = user;
        this.request = request;
        this.response = response;
        this.config = config;
        // Computed once, when the event is built.
        String uri = request.getRequestURI();
        // Strips the context path and servlet path by length, e.g. "/ctx" + "/dav" from
        // "/ctx/dav/a/b.txt" leaves "/a/b.txt". The request URI is not decoded, but the servlet
        // path usually is, so percent-encoded characters in either prefix shift the cut.
        resourcePath = uri.substring(request.getServletPath().length() + request.getContextPath().length());
    }

    /**
     * Returns the user that issued the request.
     *
     * @return the WebDAV user
     */
    public WebDavUser getUser() {
        return user;
    }

    /**
     * Returns the request issued by the user.
     *
     * @return the requets
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Returns the response object to answer the request.
     *
     * @return the response
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Returns configuration information.
     *
     * @return the configuration
     */
    public WebDavServletConfig getConfig() {
        return config;
    }

    /**
     * Returns the path by which a resource is to be addressed. This is the URI path with the context
     * and servlet paths stripped.
     *
     * @return the resource's path
     */
    public String getResourcePath() {
        return resourcePath;
    }

    /** Returns a string representation of this event. */
    public String toString() {
        // Includes the user but no request headers.
        return new StringBuffer()
                .append("WebDavMethodEvent { method=")
                .append(request.getMethod())
                .append(", resource path=")
                .append(getResourcePath())
                .append(", user=")
                .append(getUser())
                .append("}")
                .toString();
    }

}
