package com.belbelio.libs.page;

import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.http.HttpUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet which dispatches requests.
 */
public abstract class PageServlet extends HttpServlet {

    /**
     * Shared by every instance of the servlet; only used for the debug, error and fatal traces of
     * dispatching.
     */
    private static Log _log = LogFactory.getLog(PageServlet.class);

    /**
     * Session attribute holding the number of requests counted for this session; it is read and
     * written only while holding the session's monitor.
     */
    public final static String REQUEST_COUNT = "com.belbelio.libs.page.requestCount";
    /**
     * Session attribute holding the URI plus query string to return to after authentication; set
     * by authenticate before redirecting.
     */
    public final static String GOTO_URL = "gotourl";

    /** Session attribute marking a session that has been recreated. */
    private final static String SESSION_HAS_CHANGED = "sEsSIon_cHAngEd";

    /** Context parameter naming the servlet path of the dispatching servlet. */
    public final static String DISPATCH_SERVLET_PATH = "dispatch-servlet-path";

    /**
     * Date format for dates after which no change is expected.
     */
    final static SimpleDateFormat EXPIRATION_DATE_FORMAT = new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss");

    /**
     * Determines the name of the target page, i.e. the page to be dispatched
     * to. May be overwritten by subclasses.
     *
     * <p>The default implementation returns the first path segment of the
     * request path.</p>
     *
     * @throws ServletException
     *     if no target page name could be found.
     */
    protected String getPageName(HttpServletRequest req)
        throws ServletException
    {
        // Only the path info is examined, so the context and servlet paths never contribute to the
        // page name.
        String pathInfo = req.getPathInfo();
        if (pathInfo == null) {
            throw new ServletException(
                "The request URL does not contain a page name: " +
                req.getRequestURI());
        }
        // Empty segments are skipped, so "//home/x" yields "home" just like "/home/x".
        StringTokenizer tokenizer = new StringTokenizer(pathInfo, "/");
        // A path info of only slashes, such as "/", has no token and is treated like a missing
        // page name.
        if (! tokenizer.hasMoreTokens()) {
            throw new ServletException(
                "The request URL does not contain a page name: " +
                req.getRequestURI());
        }
        return tokenizer.nextToken();
    }

    /** Dispatches the request. See {@link #dispatch}. */
    public final void doGet(
        HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        doGetOrPost(req, resp);
    }

    /** Dispatches the request. See {@link #dispatch}. */
    public final void doPost(
        HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        doGetOrPost(req, resp);
    }

    /**
     * Shared by GET and POST so both pass through the same session check, manager setup and error
     * handling.
     */
    private void doGetOrPost(
            HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        try {
            // Must run before any other call creates a session, otherwise a lost session could no
            // longer be told apart from a new one.
            checkSession(req);
            logDispatchingBegin(req);
            // The page manager is set up before dispatching because createPage and ping look it up
            // from the request.
            prepareForDispatching(req);
            doDispatch(req, resp);
            logDispatchingEnd(req);
        } catch (Exception e) {
            // throwable would cover too much (eg ThreadDeath)
            _log.fatal("Unhandled exception", e);
            // Discards any buffered output so the error page is not mixed with partial page
            // content; if the response was already committed, reset itself throws.
            resp.reset();
            // The exception message is passed to the container as the error description.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           e.getMessage());
        }
    }

    /**
     * Dispatches the request to the page and sends the response using the
     * appropriate exception handling of the servlet interface. See {@link
     * #dispatch} for exception handling in general.
     */
    protected void doDispatch(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Unwraps the DispatchException so the container sees the original IOException,
        // ServletException or unchecked throwable.
        try {
            dispatch(req, resp);
        } catch (DispatchException e) {
            // The cause is never null here, because dispatch always wraps a caught Throwable.
            Throwable exception = e.getCause();
            _log.error(exception.getMessage());
            if (exception instanceof IOException) {
                throw (IOException)exception;
            } else if (exception instanceof ServletException) {
                throw (ServletException)exception;
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException)exception;
            } else if (exception instanceof Error) {
                throw (Error)exception;
            } else {
                // Any other checked cause is wrapped, since doGet and doPost may only throw
                // IOException and ServletException.
                throw new ServletException(exception);
            }
        }
    }

   /**
    * Pages are obtained from the request's PageManager; subclasses may override this to supply
    * pages in another way.
    */
   protected Page createPage(HttpServletRequest req, String pageName)
        throws PageException
    {
        return PageManager.getInstance(req).getPage(pageName);
    }

    /**
     * <p>
     * Dispatches a request to a page.
     * </p>
     *
     * @throws PageServlet.DispatchException
     *     If an exception occurs while dispatching the request or rendering
     *     the response. The exception's cause must be one of the following
     *     classes or one of their subclasses: <code>Error</code>,
     *     <code>RuntimeException</code>, <code>IOException</code>,
     *     <code>ServletException</code>.
     */
    protected final void dispatch(
        HttpServletRequest req, HttpServletResponse resp)
        throws DispatchException
    {
        Page page = null;
        RequestContext context = null;
        try {
            // A subclass may return null here to get a 404 from the container instead of an
            // exception.
            String pageName = getPageName(req);
            if (pageName == null) {
                // use sendError to let the servlet container handle the error.
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            page = createPage(req, pageName);
            // ping is called while holding the page's monitor, the same lock that serializes
            // rendering further down.
            synchronized(page) {
                PageManager.getInstance(req).ping(page);
            }

            // GET requests whose page name differs from the page's full name
            // are redirected to the URI with the full name
            if ( (!(page.getFullName().equals(pageName)))
                  && req.getMethod().equalsIgnoreCase("GET") ) {

                // first build a path where the page name is replaced
                StringBuffer sb = new StringBuffer();
                // Rebuilds the request path with only the leading page-name segment replaced; the
                // rest of the path info is kept.
                sb.append(req.getContextPath());
                sb.append(req.getServletPath());
                sb.append(req.getPathInfo().replaceFirst
                    ("^/+"+Pattern.quote(pageName),
                     Matcher.quoteReplacement("/"+page.getFullName())));
                // the query string has to be kept
                if (req.getQueryString() != null) {
                    // Without the query string the redirected GET would lose its parameters.
                    sb.append('?');
                    sb.append(req.getQueryString());
                }

                // the final redirect
                String uri = resp.encodeRedirectURL(sb.toString());

                // Only GET is redirected; a POST with a short name is processed directly so the
                // form data is not lost.
                _log.debug("Page was requested without or with wrong id '" +
                  pageName+"'. Redirecting with new id to " + uri);

                HttpUtil.sendRedirect(resp, uri);
                return;
            }

            // The session is held for the rest of the request; the request counter and the
            // session-change flag both live there.
            HttpSession session = req.getSession(true);
            Integer count;
            // Locking the session keeps concurrent requests of one session from losing counter
            // increments or handling the changed flag twice.
            synchronized(session) {
                // The flag is removed before the hook runs, so sessionChanged is called at most
                // once per recreated session.
                if (session.getAttribute(SESSION_HAS_CHANGED) != null) {
                    session.removeAttribute(SESSION_HAS_CHANGED);
                    sessionChanged(req, resp);
                    // The hook may have written or redirected; dispatching then stops so nothing
                    // further is written to a committed response.
                    if (resp.isCommitted()) {
                        return;
                    }
                }

                // A fresh session starts at 0.
                count = (Integer) session.getAttribute(REQUEST_COUNT);
                if (count == null) {
                    count = new Integer(0);
                }

                // The counter grows only when the page's name differs from its full name; for
                // other pages the current value is passed on unchanged.
                if (! page.getName().equals(page.getFullName())) {
                    count = new Integer(count.intValue()+1);
                    _log.debug("The current request count is: "+ count);
                    session.setAttribute(REQUEST_COUNT, count);
                }
            }

            // All remaining steps hold the page's lock, so one page instance handles only one
            // request at a time.
            synchronized (page) {
                // serializes concurrent requests to the same page
                context = createRequestContext(
                            getServletContext(), req, resp, page,
                            this, count.intValue());
                // The themes are read once, by the first request, when its context path is known.
                ThemeManager.createInstance(req, getServletContext());
                // Each hook may redirect; the check after each step keeps the later steps from
                // writing to a response that has already been sent.
                contextEstablished(context);
                checkUser(context);
                if (context.isRedirectedAway()) {
                    return;
                }
                checkJavaScript(context, page);
                if (context.isRedirectedAway()) {
                    return;
                }
                userAuthenticated(context);
                if (context.isRedirectedAway()) {
                    return;
                }
                page.prepareForDispatching(context);
                if (context.isRedirectedAway()) {
                    return;
                }
                page.dispatch(context);
                if (context.isRedirectedAway()) {
                    return;
                }
                // Components are cleared before preparing for rendering and gathered again
                // afterwards, so rendering sees the state the page has after preparation.
                page.setComponents(null);
                page.prepareForRendering(context);
                if (context.isRedirectedAway()) {
                    return;
                }
                //select mode if page is modified
                long lastModified = page.getLastModification(context);
                // -2 means the page never changes: it gets an Expires header and neither a 304
                // check nor a Last-Modified header.
                if (lastModified == -2) {
                    String expirationDate = getNeverModifiedExpirationDate();
                    resp.addHeader("Expires", expirationDate);
                } else {
                    // -1 when the browser sent no If-Modified-Since header, so the 304 branch
                    // cannot match.
                    long lastDelivered = req.getDateHeader("If-Modified-Since");

                    // Strip milliseconds.
                    if (lastModified > 0) {
                        // HTTP dates have whole-second resolution, so 1234567 ms becomes 1234000
                        // ms; otherwise a page would never equal the date the browser sends back.
                        lastModified -= lastModified % 1000;
                    }

                    if (lastDelivered != -1) {
                        _log.debug("Page requested by browser if is was modified since " +
                            new Date(lastDelivered) + ".");
                    }

                    // A 304 is sent without rendering the page; non-positive modification times
                    // never qualify.
                    if ((lastModified > 0) && (lastModified <= lastDelivered)) {
                        _log.debug("Page has not been modified since then. Sending status 304.");
                        resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                        return;
                    } else if (lastModified == -1) {
                        // -1 means the page must always be fetched again.
                        _log.debug("Page must not be cached.  Delivering it.");
                        resp.addHeader("Cache-Control", "no-cache");
                        resp.addHeader("Expires", "0");
                    } else {
                        _log.debug("Page is newer. Delivering it  with new timestamp " +
                            new Date(lastModified) + ".");
                        // Also reached for 0 or other non-positive values other than -1 and -2.
                        resp.setDateHeader("Last-Modified", lastModified);
                        resp.addHeader("Cache-Control", "private");
                    }
                }
                //send the page using the correct encoding
                resp.setContentType(page.getContentType(context));
                // Gathering components may itself redirect, hence the check before rendering.
                page.setComponents(page.gatherComponents());
                if (context.isRedirectedAway()) {
                    return;
                }

                // Don't write directly to the response because if the page
                // contains exceptions they still may be handled.
                StringWriter out = new StringWriter();
                // The page is rendered into a buffer first so that an exception during rendering
                // leaves the response untouched and can still become an error response.
                page.render(context, out);
                context.getResponse().getWriter().write(out.toString());
            }
        } catch(Throwable e) {
            // Reports the page that was actually targeted, which may be a subpage, rather than the
            // page the request was addressed to.
            if (context != null) {
                page = context.getTargetPage();
            }
            // Every throwable, including errors, is wrapped; doDispatch unwraps it again.
            throw new DispatchException(e, page);
        }
    }


    /**
     * 432000000 ms is 5 * 24 * 60 * 60 * 1000, so the page expires five days from now.
     */
    private String getNeverModifiedExpirationDate() {
        Date date = new Date();
        // 5 Days
        date.setTime(System.currentTimeMillis() + 432000000L);
        // The suffix " GMT" is appended to the formatted date as part of the HTTP date string.
        synchronized (EXPIRATION_DATE_FORMAT) {
            return EXPIRATION_DATE_FORMAT.format(date) + " GMT";
        }
    }


    /**
     * Hook method for checking JavaScript support. May be overwritten by
     * subclasses.
     * <p>The default implementation does nothing.</p>
     */
    protected void checkJavaScript(
            RequestContext context, Page page)
        throws IOException, PageException
    {
    }

    /**
     * Checks if the session is new although the browser requested an existing
     * one. A session attribute is set if so; this is evaluated in
     * {@link #dispatch}, which then calls {@link #sessionChanged}.
     */
    private void checkSession(HttpServletRequest request) {
        // Passing false keeps a new session from being created just by checking.
        HttpSession session = request.getSession(false);
        // The browser sent a session id that the container does not know, for example after a
        // timeout; a new session is created and flagged.
        if (session == null && request.getRequestedSessionId() != null) {
            session = request.getSession(true);
            session.setAttribute(SESSION_HAS_CHANGED, Boolean.TRUE);
        }
    }

    /**
     * Creates the request context. Should be overwritten by subclasses if
     * a subclass of RequestContext is used.
     */
    protected RequestContext createRequestContext(
                ServletContext servletContext,
                HttpServletRequest request,
                HttpServletResponse response,
                Page page,
                HttpServlet servlet,
                int requestCount) throws IOException
    {
        return new RequestContext(
                servletContext, request, response, page, requestCount);
    }

    /**
     * Checks if user is authenticated.  Otherwise authenticate() is triggered.
     */
    protected void checkUser(RequestContext context)
        throws ServletException, IOException
    {
        // No system info, no login or a login that failed counts as not authenticated.
        SystemInfo sysInfo = context.getSystemInfo();
        if( sysInfo == null ||  
            sysInfo.getLogin() == null || !sysInfo.isAuthenticated() ) {
            authenticate(context);
        }
    }

    /** Redirects to the page's authentication servlet. */
    private void authenticate(RequestContext context) throws IOException {
        HttpServletRequest req = context.getRequest();

        // The original URI and query are kept in the session so the authentication servlet can
        // return to them.
        String myUrl = req.getRequestURI();
        HttpSession session=req.getSession();
        String queryString = req.getQueryString();
        queryString = queryString == null ? "" : "?"+queryString;
        session.setAttribute(GOTO_URL, myUrl+queryString);

        String authServletUrl =
            req.getContextPath()+"/DummyAuthPageServlet";

        // Redirects through the page, so the context is marked as redirected away and dispatch
        // stops after checkUser.
        context.getPage().redirect(context, URI.create(authServletUrl));
    }

    protected abstract PageMap getMap();

    /**
     * Logs request parameters as session and thread id, request URI and query
     * string.
     */
    private final void logDispatchingBegin(HttpServletRequest request) {
        // Calling getSession(true) here creates a session even for requests that had none.
        _log.debug("Received request from browser. Session='" +
                request.getSession(true).getId() +
                "', thread='" + Thread.currentThread().getName() +
                "', requestURI='" + request.getRequestURI() +
                "', queryString='" + request.getQueryString() + "'");
    }

    private final void logDispatchingEnd(HttpServletRequest request) {
        _log.debug("Request has been handled.  Session='" +
                getExistingSessionId(request) +
                "', thread='" + Thread.currentThread().getName() + "'");
    }

    /**
     * Uses false so that logging the end of a request never creates a session.
     */
    private String getExistingSessionId(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getId();
    }

    /**
     * Prepares the PageManager for dispatching.
     */
    protected final void prepareForDispatching(HttpServletRequest req) {
        // A new manager is created for every request before the map of this servlet is installed.
        PageManager m = PageManager.createInstance(req, getServletContext());
        m.setMap(getMap());
    }

    /**
     * Hook method which is called when the request context has just been
     * created. May be overwritten by subclasses.
     * <p>The default implementation does nothing.</p>
     */
    protected void contextEstablished(RequestContext context)
        throws ServletException, IOException
    {
    }

    /**
     * Hook method which is called when the user has been authenticated but
     * before the page is dispatched. May be overwritten by subclasses.
     * <p>The default implementation does nothing.</p>
     */
    protected void userAuthenticated(RequestContext context)
        throws ServletException, IOException
    {
    }

    /**
     * Hook method which is called when the session has changed, i.e. the
     * browser requested a session which no longer exists. May be
     * overwritten by subclasses.
     * @param resp may be committed
     * <p>The default implementation does nothing.</p>
     */
    protected void sessionChanged(
            HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
    }

    /**
     * Constructs a URI to a page using the passed page name as last path
     * segment, the configured dispatch servlet path (or the servlet path from
     * the request), and the context path.
     */
    static StringBuffer getRawPageUri(
            RequestContext context, String pageName)
    {
        HttpServletRequest request = context.getRequest();
        StringBuffer sb = new StringBuffer();
        sb.append(request.getContextPath());

        ServletContext servletContext = context.getServletContext();
        // The configured context parameter wins over the path of the current request, so URIs
        // built from another servlet still point to the dispatcher.
        String servletPath =
            servletContext.getInitParameter(DISPATCH_SERVLET_PATH);
        if (servletPath == null) {
            _log.warn("dispatch-servlet-path not configured in the web.xml. " +
                    "Using servlet path from request.");
            servletPath = request.getServletPath();
        }

        if (servletPath != null) {
            sb.append(servletPath);
        }
        // The page name always becomes the last segment after a single slash.
        sb.append("/");
        sb.append(pageName);
        return sb;
    }

    /**
     * Carries the page involved, so subclasses catching it from dispatch can see which page
     * failed.
     */
    protected static class DispatchException extends Exception {

        private Page _page;

        /**
         * Private so that only dispatch creates it, which keeps the cause always set.
         */
        private DispatchException(Throwable cause, Page page) {
            super(cause);
            _page = page;
        }

        public Page getPage() {
            return _page;
        }
    }
}
