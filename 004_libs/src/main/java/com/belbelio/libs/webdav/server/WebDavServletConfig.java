package com.belbelio.libs.webdav.server;

import javax.servlet.ServletConfig;

/**
 * The configuration options of a WebDAV request, e.g. data base name, directory to manage, login
 * and password to db, ... as given by the servlet's init parameters.
 */
public class WebDavServletConfig {

    /** The configuration of the servlet that answers the request. */
    private final ServletConfig servletConfig;

    /**
     * Constructor.
     *
     * @param servletConfig the configuration of the servlet that answers the request
     */
    public WebDavServletConfig(ServletConfig servletConfig) {
        // Only a reference is kept, so later reads see whatever the servlet's configuration holds
        // then.
        this.servletConfig = servletConfig;
    }

    /**
     * Returns the servlet's init parameter of the given name.
     *
     * @param name the name of the parameter
     *
     * @return the parameter's value, or null if it is not set
     */
    public String getInitParameter(String name) {
        // Null for a parameter the servlet was not given.
        return servletConfig.getInitParameter(name);
    }

    public ServletConfig getServletConfig() {
        return servletConfig;
    }

}
