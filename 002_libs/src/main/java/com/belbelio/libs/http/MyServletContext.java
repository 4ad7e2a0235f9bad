/*
 * Minimal ServletContext whose only real content is the four proxy init parameters, stored under
 * the names that HttpUtil.applyHttpProxyConfiguration reads. Passing an instance to that method
 * lets a Commons client be given a proxy outside a servlet container. Every other method returns
 * null or 0, or does nothing.
 */
package com.belbelio.libs.http;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class MyServletContext implements ServletContext {

    private Map<String, String> _params = new HashMap<String, String>();

    /**
     * Null arguments are stored as null, and HttpUtil treats null as unset: with no host or no
     * port, no proxy is configured, and with no username or no password, the proxy is used without
     * credentials. A port such as "abc" makes HttpUtil log a warning and skip the proxy.
     */
    public MyServletContext(String proxyHost, String proxyPort, String username, String password) {
    _params.put("http.proxyHost", proxyHost);
    _params.put("http.proxyPort", proxyPort);
    _params.put("http.proxyUsername", username);
    _params.put("http.proxyPassword", password);
    }

    public String getContextPath() {
    return null;
    }

    public int getMajorVersion() {
    return 0;
    }

    public int getMinorVersion() {
    return 0;
    }

    public String getServerInfo() {
    return null;
    }

    public String getServletContextName() {
    return null;
    }

    public void log(String message) {
    }

    public void removeAttribute(String name) {
    }

    public Enumeration getAttributeNames() {
    return null;
    }

    public Enumeration getInitParameterNames() {
    return null;
    }

    public Enumeration getServletNames() {
    return null;
    }

    public Enumeration getServlets() {
    return null;
    }

    public InputStream getResourceAsStream(String path) {
    return null;
    }

    public Object getAttribute(String name) {
    return null;
    }

    public void setAttribute(String name, Object object) {
    }

    public void log(Exception exception, String msg) {
    }

    /**
     * Looks the name up among the four stored parameters; any other name gives null.
     */
    public String getInitParameter(String name) {
    return _params.get(name);
    }

    public String getMimeType(String file) {
    return null;
    }

    public String getRealPath(String path) {
    return null;
    }

    public void log(String message, Throwable throwable) {
    }

    public URL getResource(String path) throws MalformedURLException {
    return null;
    }

    public Set getResourcePaths(String path) {
    return null;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
    return null;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
    return null;
    }

    public Servlet getServlet(String name) throws ServletException {
    return null;
    }

    public ServletContext getContext(String uripath) {
    return null;
    }
}
