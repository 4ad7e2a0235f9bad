package com.belbelio.libs.page;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.StatelessPage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A page that only executes code that requires authentication and then
 * redirects to the location stored in the session attribute "gotourl".
 */
public class DummyAuthPageServlet extends StatelessPage {

    /**
     * Authentication failures come from the super call; only when it returns normally is the
     * redirect attempted.
     */
    protected void actionDefaultPage()
        throws FatalErrorException, RedirectException, StartMicrotranException {
        // -----------------------------------------------------
        // run the normal page defaultPage code that might result
        // in an authentication exception
        // -----------------------------------------------------
        super.actionDefaultPage();
        
        // -----------------------------------------------------
        // redirect to the destination page
        // -----------------------------------------------------
        String destination = (String)getSession().getAttribute("gotourl");
        // Without the session attribute there is no destination, so this fails instead of
        // rendering an empty page.
        if (destination == null) {
            throw new FatalErrorException(
                "Session attribute missing: gotourl");
        }
        // The redirect is signalled by throwing; this method never returns normally.
        throw new RedirectException(new HTTPURL(destination));
    }

    /**
     * Intentionally empty; this page renders no output.
     * @param request request
     * @param response response
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response) {
    }

}
