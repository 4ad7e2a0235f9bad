package com.belbelio.libs.webdav.server;

import com.belbelio.libs.base64.Base64Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An abstract WebDAV servlet that register listeners for the "standard" HTTP methods defined by
 * RFC 2518, e.g. GET, PUT, ...
 *
 */
public abstract class WebDavServlet extends HttpServlet implements WebDavConstants {

    private static Log _log = LogFactory.getLog(WebDavServlet.class);

    private Map listenerForMethod;

    /**
     * The value of the DAV header in OPTIONS responses, announcing compliance classes 1 and 2.
     */
    private static final String DAV_VERSION_STRING = "1,2";

    /**
     * Initialize the servlet.
     *
     * @throws ServletException
     *
     * @see javax.servlet.GenericServlet#init()
     */
    public void init() throws ServletException {
        super.init();
        // The map is created here, so subclasses must register listeners after super.init().
        listenerForMethod = new HashMap();
    }

    /**
     * This method is prohibited by WebDAV and therefore this servlet raises an error when receiving
     * it.
     *
     * @param req
     * @param resp
     *
     * @throws ServletException
     *
     * @see javax.servlet.http.HttpServlet#doGet
     */
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        // Declared final and always throwing, so subclasses must handle GET through a method
        // listener. A GET without a listener reaches this through super.service.
        throw new ServletException("Unexpected HTTP method");
    }

    /**
     * This method is prohibited by WebDAV and therefore this servlet raises an error when receiving
     * it.
     *
     * @param req
     * @param resp
     *
     * @throws ServletException
     *
     * @see javax.servlet.http.HttpServlet#doPost
     */
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        throw new ServletException("Unexpected HTTP method");
    }

    /**
     * This method is prohibited by WebDAV and therefore this servlet raises an error when receiving
     * it.
     *
     * @param req
     * @param resp
     *
     * @throws ServletException
     *
     * @see javax.servlet.http.HttpServlet#doPut
     */
    protected final void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        throw new ServletException("Unexpected HTTP method");
    }

    /**
     * This method is prohibited by WebDAV and therefore this servlet raises an error when receiving
     * it.
     *
     * @param req
     * @param resp
     *
     * @throws ServletException
     *
     * @see javax.servlet.http.HttpServlet#doDelete
     */
    protected final void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        throw new ServletException("Unexpected HTTP method");
    }

    /**
     * This method answers HTTP OPTIONS requests.
     *
     * @param request
     * @param response
     *
     * @throws IOException
     *
     * @see javax.servlet.http.HttpServlet#doOptions
     */
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuffer options = new StringBuffer();
        // OPTIONS and TRACE are always listed first, then the registered methods in the map's
        // iteration order.
        options.append("OPTIONS, TRACE");
        Iterator i = listenerForMethod.keySet().iterator();
        while (i.hasNext()) {
            options.append(", ");
            options.append((String) i.next());
        }
        response.addHeader("Allow", options.toString());
        response.addHeader("DAV", DAV_VERSION_STRING);
        response.addHeader("MS-Author-Via", "DAV");
        response.setStatus(HttpServletResponse.SC_OK);
        Writer out = response.getWriter();
        // A one-line body keeps the response from being empty.
        out.write("\n");
        out.close();
    }

    /**
     * Add an HTTP request listener for a specific HTTP method. You may not register for the OPTIONS
     * and TRACE requests as these are handled by this servlet internally.
     *
     * @param method the HTTP method name, e.g. GET, POST, ...
     * @param listener the method listener
     *
     * @throws IllegalArgumentException on a try to register for the OPTIONS and TRACE methods
     */
    protected void addMethodListener(String method, WebDavMethodListener listener) throws IllegalArgumentException {
        // Names are case-sensitive, so "options" is not caught here; a null method fails with a
        // NullPointerException.
        if (method.equals("OPTIONS") || method.equals("TRACE")) {
            throw new IllegalArgumentException("Registering for this method is forbidden: " + method);
        }
        // Registering the same method again replaces the earlier listener.
        listenerForMethod.put(method, listener);
    }

    /**
     * This method calls the {@link WebDavMethodListener} registered for this
     * request method.
     *
     * @param request
     * @param response
     *
     * @throws IOException
     *
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected final void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // A new config wrapper is built for every request.
            WebDavServletConfig config = new WebDavServletConfig(getServletConfig());

            String method = request.getMethod();
            WebDavMethodListener listener =
                    (WebDavMethodListener) listenerForMethod.get(method);

            if (_log.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Received WebDAV request:\n");
                sb.append(request.getMethod());
                sb.append(" ");
                sb.append(request.getRequestURI());
                sb.append("\n");
                for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    sb.append(key);
                    sb.append(": ");
                    // keep the credentials out of the log
                    sb.append("Authorization".equalsIgnoreCase(key) ? "***" : request.getHeader(key));
                    sb.append("\n");
                }
                _log.debug(sb.toString());
            }

            try {
                // Header decoding runs even for methods with no listener, so a malformed header
                // gives 400 there as well.
                WebDavUser user = getUserData(request);
                if (listener != null) {
                    // Only the header's presence is checked here; the listener must check the
                    // login and password.
                    if (user == null) {
                        throw new AuthenticationRequiredException();
                    }
                    listener.requestReceived(
                            new WebDavMethodEvent(
                                    this,
                                    user,
                                    request,
                                    response,
                                    config));
                } else {
                    _log.debug("Default handler for " + request.getMethod());
                    // Methods without a listener fall back to HttpServlet, which handles OPTIONS
                    // and TRACE and otherwise reaches the throwing doXxx methods above.
                    super.service(request, response);
                }
            } catch (AuthenticationRequiredException e) {
                _log.debug("AuthenticationRequiredException: " + e.toString());
                sendUnauthorized(response);
            } catch (WebDavException e) {
                try {
                    _log.info("WebDavException: " + e.toString(), e);
                    response.sendError(e.getStatus(), e.getMessage());
                } catch (IOException ioe) {
                    // Falls through to the outer catch, which tries to send a 500.
                    throw new ServletException(ioe);
                }
            }
            _log.debug("WebDAV request handled.");
        } catch (Exception e) {
            _log.fatal("Uncaught exception: " + e.toString(), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Read and decode login data from an HTTP request. HTTP basic authentication data is used.
     *
     * @param request the HTTP request
     *
     * @return the decoded WebDAV user, or null if the request has no Authorization header
     *
     * @throws WebDavException
     *          thrown if the Authorization field value cannot be decoded according to the BASE64
     *          encoding.
     */
    private WebDavUser getUserData(HttpServletRequest request) throws WebDavException {
        String authorization = request.getHeader("Authorization");
        if (authorization != null) {
            // Assumes a "Basic " prefix of 6 characters without checking it; a shorter header
            // throws StringIndexOutOfBoundsException, which ends as a 500.
            String encodedNamePassword = authorization.substring(6);
            try {
                String unencodedNamePassword =
                        new String(Base64Util.decode(encodedNamePassword));
                // The login ends at the first ':' and the password is the rest, which may contain
                // ':'. Leading ':' are skipped, so ":pw" gives login "pw" and a null password.
                StringTokenizer st = new StringTokenizer(unencodedNamePassword, ":");
                String login = st.hasMoreTokens() ? st.nextToken() : null;
                String password = st.hasMoreTokens() ? st.nextToken("").substring(1) : null;
                return new WebDavUser(login, password, request.getRemoteHost());
            } catch (RuntimeException ioe) {
                throw new WebDavException(
                        HttpServletResponse.SC_BAD_REQUEST,
                        "Could not decode login data from header: " + ioe.toString());
            }
        }
        return null;
    }

    /**
     * Send an HTTP Unauthorized message (status code 401).
     *
     * @param response the HTTP response object where the status code will be sent
     *
     * @see #getServletContext
     */
    private void sendUnauthorized(HttpServletResponse response) throws IOException {
        // The realm comes from a context init parameter, with a fixed default.
        String realm = getServletContext().getInitParameter("webDavAuthRealm");
        if (realm == null) {
            realm = "NPSWebDAVRealm";
        }
        _log.debug("Sending unauthorized response, status code " + HttpServletResponse.SC_UNAUTHORIZED);
        // Asks the client for Basic authentication, which is what getUserData decodes.
        response.addHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.write("<HTML><HEAD><TITLE>Authentication required</TITLE></HEAD>\r\n<BODY>");
        out.write("Authentication required.");
        out.write("\r\n</BODY></HTML>\r\n");
        out.close();
    }

}
