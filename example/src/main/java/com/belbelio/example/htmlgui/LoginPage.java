package com.belbelio.example.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.MicrotranPage;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.SystemInfo;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

/**
 * The authentication page (<code>Login.jsp</code>), started as a microtran by a page that needs a
 * login: the login and password are checked against the CMS, then the microtran returns to that
 * page. A refused login is shown on the form.
 */
public abstract class LoginPage extends MicrotranPage {

    protected boolean requiresAuthentication() {
        // The login page must not itself ask for a login, or reaching it would start another
        // login.
        return false;
    }

    protected void actionSubmitButton() throws FatalErrorException, RedirectException {
        SystemInfo systemInfo = getSystemInfo();
        // The login and session id are set before the check, which uses them.
        systemInfo.setLogin((String) getParameter("login"));
        systemInfo.setSessionId(getSessionId());
        try {
            systemInfo.authenticate((String) getParameter("password"), getSession());
        } catch (XMLAPIAuthenticationException e) {
            // A refused login goes back to the form with its message.
            redirectToNormalError(new NormalErrorException(e));
        }
        // Loads the user's data once the password has been accepted.
        systemInfo.initUserData(getSession());
        returnFromMicrotran();
    }
}
