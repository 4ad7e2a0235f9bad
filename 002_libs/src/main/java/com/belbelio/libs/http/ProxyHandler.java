/*
 * Declares one callback that takes an HttpResponse and the servlet response and returns a Spring
 * View.
 */
package com.belbelio.libs.http;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

public interface ProxyHandler {

    View handle(HttpResponse rsp, HttpServletResponse target) throws IOException;
}
