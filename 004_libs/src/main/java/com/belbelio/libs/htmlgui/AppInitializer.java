/*
 * Callbacks an application implements: initializeApplication receives the servlet context,
 * requestReceived a page, request and servlet config, and userAuthenticated a page, request and
 * system info; the last two may throw LocalizableException.
 */
package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.LocalizableException;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public interface AppInitializer {
    void initializeApplication(ServletContext context) throws ServletException;
    void requestReceived(StatelessPage page,
            HttpServletRequest req, ServletConfig config)
                throws ServletException, IOException, LocalizableException;
    void userAuthenticated(StatelessPage page, HttpServletRequest request, SystemInfo systemInfo)
            throws IOException, LocalizableException;
}
