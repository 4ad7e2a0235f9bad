package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.HtmlGUIDeployer;
import com.belbelio.libs.htmlgui.HtmlGUIInitializer;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.StatelessPage;

import java.util.HashMap;

/**
 * This abstract class displays fatal errors.
 *
 * <p/>
 *
 * In general, it is helpful to print a fatal error message instead of a stack trace.
 *
 * <p/>
 *
 * The error information is read from the session attribute named by the
 * request parameter {@code errorId}.
 */
public abstract class FatalErrorPageServlet extends StatelessPage {
    protected static final String LCL_FATAL_ERROR_PAGE_TITLE
        = "fatal_error_page_title";
    protected static final String LCL_FATAL_ERROR_PAGE_INTRO
        = "fatal_error_page_intro";
    protected static final String LCL_FATAL_ERROR_PAGE_CONTINUATION
        = "fatal_error_page_continuation";
    protected static final String LCL_FATAL_ERROR_PAGE_NO_MESSAGE
        = "fatal_error_page_no_message";


    /**
     * The error page must be reachable without login, for example after a session or login
     * failure.
     */
    protected boolean requiresAuthentication() {
        return false;
    }

    protected void performRepeatingTasks() throws FatalErrorException {
        // do nothing
    }

    protected void washParameters(RequestParameters parameters) {
        // 1. get label values
        String key = (String) parameters.get("errorId");
        // errorId should name an existing session map; if it is missing, an empty map is used and
        // the defaults below apply.
        HashMap errorInfo = key == null ? null : (HashMap) _session.getAttribute(key);
        if (errorInfo == null) {
            errorInfo = new HashMap();
        }
        HTTPURL continuationURL = (HTTPURL) errorInfo.get("continuationURL");
        String errorMessage = (String) errorInfo.get("fatalErrorMessage");
        Exception cause = (Exception) errorInfo.get("fatalErrorCause");

        if (continuationURL == null) {
            // Without a continuation URL the user is sent to the configured start page.
            HtmlGUIDeployer configuration = HtmlGUIInitializer.getDeployer();
            continuationURL = getURLForPage(configuration.getStartPage());
        }
        // 2. encode url
        String continuationUrlString = _response.encodeURL(continuationURL.toString());
        // 3. set fields
        parameters.set("continuationURL", continuationUrlString);
        if (errorMessage == null) {
            errorMessage = getLocalizedString(LCL_FATAL_ERROR_PAGE_NO_MESSAGE);
        }
        parameters.set("fatalErrorMessage", errorMessage);
        parameters.set("fatalErrorCause", cause);
        // 4. remove attributes from session
        _session.removeAttribute("errorId");
    }

    protected HeaderView getHeaderView() {
        return new HeaderView();
    }

    protected Object get(String key) {
        // The title is localized here because this page has no data source to supply it.
        if (key.equals("headerTitle")) {
            return getLocalizedString(LCL_FATAL_ERROR_PAGE_TITLE);
        }
        return super.get(key);
    }
}
