package com.belbelio.example.webdav;

import com.belbelio.libs.webdav.server.WebDavServlet;

import javax.servlet.ServletException;

/**
 * The example's WebDAV servlet: PROPFIND is answered by {@link PropfindListener}; OPTIONS is
 * answered by the servlet itself.
 */
public class ExampleWebDavServlet extends WebDavServlet {

    /**
     * super.init() runs first, so the servlet is set up before the PROPFIND listener is added.
     */
    public void init() throws ServletException {
        super.init();
        addMethodListener("PROPFIND", new PropfindListener());
    }

}
