/*
 * Forwards GET and POST to a URL made from targetUrl plus the request's path info and query. It
 * copies the request headers that supressHeader lets through and sends no client cookies. answer
 * copies the target's status and cookies onto the servlet response, then lets the proxy handler
 * produce the view. setTargetUrl and setProxyHandler must both be called before the first request,
 * since the fields are used without a null check.
 */
package com.belbelio.example.proxy;

import com.belbelio.libs.http.AbstractProxyController;
import com.belbelio.libs.http.HttpHelper;
import com.belbelio.libs.http.HttpResponse;
import com.belbelio.libs.http.ProxyHandler;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * The example's reverse proxy: GET and POST requests below the dispatcher servlet are sent on to
 * the same path below <tt>targetUrl</tt>, and the answer is handed back by the proxy handler.
 */
public class ExampleProxyController extends AbstractProxyController {

    private ProxyHandler _proxyHandler;

    private String _targetUrl;

    public void setProxyHandler(ProxyHandler proxyHandler) {
        _proxyHandler = proxyHandler;
    }

    public void setTargetUrl(String targetUrl) {
        _targetUrl = targetUrl;
    }

    public ModelAndView get(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Only headers go to the target; the client's cookies are replaced by NO_COOKIES.
        return answer(getHttpHelper().get(
                getTargetUrl(request), HttpHelper.NO_COOKIES, getHeaders(request), false), response);
    }

    public ModelAndView post(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The request body is passed on as a stream with its original content type.
        return answer(getHttpHelper().post(getTargetUrl(request), request.getInputStream(),
                request.getContentType(), HttpHelper.NO_COOKIES, getHeaders(request)), response);
    }

    private ModelAndView answer(HttpResponse proxyResponse, HttpServletResponse response)
            throws IOException {
        // Status and cookies are set before the handler runs, because neither can change once the
        // response has been committed.
        response.setStatus(proxyResponse.getState());
        Cookie[] cookies = proxyResponse.getCookies();
        for (int i = 0; i < cookies.length; i++) {
            response.addCookie(cookies[i]);
        }
        // Whatever the handler returns becomes the view of the ModelAndView.
        return new ModelAndView(_proxyHandler.handle(proxyResponse, response));
    }

    private URL getTargetUrl(HttpServletRequest request) throws IOException {
        // the path info starts with "/"; a target ending in "/" takes it without that slash
        String path = request.getPathInfo() == null ? ""
            : request.getPathInfo().substring(_targetUrl.endsWith("/") ? 1 : 0);
        // The query string is appended as received, still URL-encoded.
        String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
        return new URL(_targetUrl + path + query);
    }

    private Map getHeaders(HttpServletRequest request) {
        Map headers = new HashMap();
        // Each header name is stored once, with all of its values as an array, so repeated headers
        // keep every value.
        for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (!supressHeader(name)) {
                List values = Collections.list(request.getHeaders(name));
                headers.put(name, values.toArray(new String[values.size()]));
            }
        }
        return headers;
    }

}
