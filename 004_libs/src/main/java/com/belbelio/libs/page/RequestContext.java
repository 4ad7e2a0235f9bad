package com.belbelio.libs.page;

import com.belbelio.libs.htmlgui.SessionData;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.fileutil.FileUtils;
import com.belbelio.libs.id.DefaultIdFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides frequently used information of the received servlet
 * request. Via getTargetPage() it also points the page to which the current
 * request is sent.
 */
public class RequestContext {
    private static Log _log = LogFactory.getLog(RequestContext.class);

    private static final String THEME = "thecurrenttheme";

    /**
     * The largest multipart request, in bytes, that the page frameworks read into the session's
     * upload directory; a larger one is refused with an IOException.
     */
    public static final int MAX_UPLOAD_SIZE = 100 * 1024 * 1024;

    private final ServletContext _servletContext;
    private final HttpServletRequest _request;
    private final HttpServletResponse _response;
    private final RequestParameters _parameters;
    private final Page _page;
    private final int _requestCount;
    private boolean _redirectedAway;
    private int _requestUniqueId;
    private Page _targetPage;

    protected RequestContext(
            ServletContext servletContext,
            HttpServletRequest request,
            HttpServletResponse response,
            Page page,
            int requestCount) throws IOException
    {
        _servletContext = servletContext;
        _request = request;
        _response = response;
        // Form parameters are decoded with the page's form response encoding, or UTF-8 when there
        // is no page.
        _parameters =
            new RequestParameters(request,
                                  page == null
                                  ? "UTF-8"
                                  : page.getFormResponseEncoding());
        _page = page;
        _requestCount = requestCount;
        // Starts at 10, the first value whose base-36 form ("a") does not begin with 1.
        _requestUniqueId = 10;
    }

    public ServletContext getServletContext() {
        return _servletContext;
    }

    public HttpServletResponse getResponse() {
        return _response;
    }

    public HttpServletRequest getRequest() {
        return _request;
    }

    public RequestParameters getParameters() {
        return _parameters;
    }

    public String getPath() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(_request.getContextPath());
        buffer.append(_request.getServletPath());
        String pathInfo = _request.getPathInfo();
        buffer.append(pathInfo == null ? "" : pathInfo);
        return buffer.toString();
    }

    public Page getPage() {
        return _page;
    }

    public Page getTargetPage() {
        // Falls back to the page the request was addressed to when no subpage was set.
        return _targetPage == null ? _page : _targetPage;
    }

    synchronized void setTargetPage(Page subpage) {
        _targetPage = subpage;
    }

    public SystemInfo getSystemInfo() {
        return SystemInfo.getInstance(getSessionData());
    }

    public Locale getLocale() {
        SystemInfo info = getSystemInfo();
        return info == null ? null : info.getLocale();
    }

    /**
     * Return the preferred locales the users browser supports. Pages may use
     * this to adjust thelanguages they provide to the users needs.
     * @return a list of preferred locales (@link java.util.Locale Locale). The
     * most preferred locales are first.
     */
    public List getPreferredLocales() {
        SystemInfo info = getSystemInfo();
        return info == null ? null : info.getPreferredLocales();
    }

    /**
     * Returns the login of the user which handles this request.
     * @return the login name
     */
    public final String getLogin() {
        // Unlike getLocale, this does not guard against a missing system info.
        return getSystemInfo().getLogin();
    }

    /**
     * Creates the session if the request had none.
     */
    public synchronized SessionData getSessionData() {
        return SessionData.getInstance(getSession());
    }

    public int getRequestCount() {
        return _requestCount;
    }

    /**
     * Returns a unique Id within the context of a single request. This can be
     * used to create unique ids for ids in a HtmlPage.
     * The ids are base-36 numbers which never start with the digit 1.
     */
    public String getUniqueId() {
        // Example: 35 gives "z"; 36 gives "10", so the counter jumps to 360, giving "a0", and
        // continues from 361.
        String result = Integer.toString(_requestUniqueId, 36);
        if (result.charAt(0) == '1') {
            _requestUniqueId *= 10;
            result = Integer.toString(_requestUniqueId, 36);
        }
        // Not synchronized; ids are unique only as long as one thread uses the context.
        _requestUniqueId++;
        return result;
    }

    /**
     * Forces redisplay of the page of this context.
     * @throws IOException
     *     if an I/O exception occurs within redisplay.
     */
    public synchronized void refresh() throws IOException {
        _page.refresh(this);
    }

    /**
     * return whether the method send redirect was called
     * @return whether the method send redirect was called
     */
    public boolean isRedirectedAway() {
        return _redirectedAway;
    }

    /**
     * Redirects the response to the location passed. Must not be called if a
     * redirection already has been done.
     */
    public synchronized void sendRedirect(URI location) throws IOException {
        // A second redirect is ignored and logged with a stack trace showing where it was
        // attempted.
        if (_redirectedAway) {
            _log.warn("Not sending redirect to " + location +
                    ". Already redirected.", new Throwable());
            return;
        }
        _log.debug("Sending redirect to " + location + ".");
        // The flag is set before sending, so callers checking isRedirectedAway stop even if the
        // send fails.
        _redirectedAway = true;
        HttpUtil.sendRedirect(_response, location.toString());
    }

    /**
     * Sends a dummy page which closes the window by JavaScript and maybe reloads
     * a page in the opener window (or in a new window if there is no open
     * opener).
     * @param pageToReload may be null.
     */
    public synchronized void sendClose(
            boolean doReload, Page pageToReload) throws IOException
    {
        _log.debug("Closing window of page " + _page.getFullName());
        if (_redirectedAway) {
            _log.debug("Not sending close. Already redirected.");
            return;
        }
        URI uri = null;
        if (pageToReload != null) {
           // The URI is encoded before the window is closed, so it is ready when the opener is
           // redirected.
           uri = pageToReload.getEncodedUri(this, null);
        }
        if (doReload) {
            _log.debug("Page to reload is " + uri);
        }
        // Marks the response as used so later redirects, closes and errors are ignored.
        _redirectedAway = true;
        _response.setContentType("text/html; charset=UTF-8");
        HtmlWriter out = new HtmlWriter(_response.getWriter());
        _response.addHeader("Cache-Control", "private, no-cache");
        _response.addHeader("Expires", "0");
        out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 ");
        out.write("Transitional//EN\">\n");
        // we do not check whether the opener equals the page's own window
        out.write("<html><body onLoad='");
        // Without a usable opener a new window is opened, so the script always has a window to
        // reload or redirect.
        out.write("var o = (opener && !opener.closed) ? opener : window.open(\"\");");
        out.write("if (o.location) { window.close(); ");
        if (doReload) {
            if (uri == null) {
                out.write(" o.location.reload(false);");
            } else {
                // Strips a fragment or a ";" suffix such as a session id from both paths before
                // comparing; the same page is reloaded, another page is loaded.
                out.write(" if (o.location.pathname.replace(/(#|;)(.*)$/, \"\") == ");
                out.write("\"");
                // The URI is written encoded because it is placed inside a single-quoted HTML
                // attribute and a JavaScript string.
                out.writeEncoded(uri.toString());
                out.write("\"");
                out.write(".replace(/(#|;)(.*)$/, \"\")) {");
                out.write("  o.location.reload(false);");
                out.write(" } else {");
                out.write(" o.location.href=");
                out.write("\"");
                out.writeEncoded(uri.toString());
                out.write("\";");
                out.write("}");
            }
        }
        out.write("}");
        out.write("'>Please close this window!");
        out.write("</body></html>");
        out.close();
    }

    /**
     * Sends an error response. Does nothing after the response has already
     * been redirected away or an error has been sent.
     */
    public synchronized void sendError(int code, String message)
        throws IOException
    {
        // Only the first of redirect, close or error reaches the client.
        if (_redirectedAway) {
            return;
        }
        _redirectedAway = true;
        _response.sendError(code, message);
    }

    /**
     * Returns a temporary directory, which is local to the session. The
     * directory is stored as a session attribute and deleted when the
     * <code>HttpSessionBindingListener</code> method
     * <code>valueUnbound</code> is called, e.g. when the session is
     * invalidated.
     * @param prefix
     *   used in the name of the directory within the directory for temporary
     *   files.
     * @return *
     *   the new or the existing directory.
     */
    public File getSessionTempDirectory(String prefix) {
        return getSessionTempDirectory(_request, prefix);
    }

    /**
     * Returns a temporary directory, which is local to the session of the
     * passed request. The directory is stored as a session attribute and
     * deleted when the <code>HttpSessionBindingListener</code> method
     * <code>valueUnbound</code> is called.
     * @param prefix
     *   used to place several different directories in the directory for temporary files.
     * @return *
     *   the new or the existing directory.
     */
    public static synchronized File getSessionTempDirectory(
            HttpServletRequest request, String prefix)
    {
        // The prefix is appended to the key, so each prefix gets its own directory per session.
        final String KEY = "tmpDirName5534532523";

        String key = KEY + prefix;
        HttpSession session = request.getSession(true);
        SessionTempDirectory result =
            (SessionTempDirectory)session.getAttribute(key);
        if (result == null) {
            // The name combines the prefix and the session id, so directories of different
            // sessions are kept apart.
            String directoryBase = System.getProperty("java.io.tmpdir") +
                                   File.separator +
                                   prefix + "-" + session.getId();
            // append a generated id until the name is not in use
            File directory;
            // A generated id is appended until the name is not in use; an existing directory is
            // never reused.
            do {
                directory = new File(directoryBase + "-" +
                    DefaultIdFactory.factory.createId().toString());
            } while (directory.exists());
            directory.mkdirs();
            // Removes the directory at JVM exit if the session is still bound then; deletion only
            // succeeds for an empty directory.
            directory.deleteOnExit();
            result = new SessionTempDirectory(directory);
            // Binding the wrapper as a session attribute lets valueUnbound delete the directory
            // when the session ends or the attribute is replaced.
            session.setAttribute(key, result);
        }
        return result.getDirectory();
    }

    /**
     * Returns the part of the request's path info starting at its second
     * slash, i.e. the path after the page name, or null if there is none.
     */
    public String getPathInfo() {
        String pathInfo = _request.getPathInfo();
        // Example: "/page/a/b" gives a first slash at 0 and a second at 5, so the result is
        // "/a/b"; "/page" yields null.
        int idx = pathInfo.indexOf('/');
        idx = pathInfo.indexOf('/', idx+1);
        if (idx < 0) {
            return null;
        }
        return pathInfo.substring(idx);
    }

    /**
     * Returns the current theme of the user's session, or the default theme
     * if none is set.
     */
    public synchronized Theme getTheme() {
        Theme theme = (Theme)getSession().getAttribute(THEME);
        if (theme == null) {
            // A null name asks the ThemeManager for its default theme; the default is not stored
            // in the session.
            theme = ThemeManager.getInstance().getTheme(null);
        }
        return theme;
    }

    /**
     * Sets the current theme of the user's session.
     */
    public synchronized void setTheme(Theme theme) {
        getSession().setAttribute(THEME, theme);
    }

    private HttpSession getSession() {
        return getRequest().getSession(true);
    }

    /**
     * Ties the directory's lifetime to the session attribute holding it.
     */
    private static class SessionTempDirectory implements HttpSessionBindingListener {
        private final File _directory;

        SessionTempDirectory(File directory) {
            assert directory != null;
            _directory = directory;
        }

        public synchronized void valueUnbound(HttpSessionBindingEvent event) {
            // Removes the directory together with the files left inside it.
            FileUtils.deleteTree(_directory);
        }

        public void valueBound(HttpSessionBindingEvent event) {
            return;
        }

        public File getDirectory() {
            return _directory;
        }
    }
}
