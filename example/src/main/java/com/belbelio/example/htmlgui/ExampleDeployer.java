package com.belbelio.example.htmlgui;

import com.belbelio.libs.htmlgui.HtmlGUIDeployer;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.util.HashMap;
import java.util.Locale;

/**
 * The example's pages (JSPs at the context root) and its resource bundle <code>example</code>.
 */
public class ExampleDeployer implements HtmlGUIDeployer {

    public String getAuthenticationPage() {
        return "Login.jsp";
    }

    public String getFatalErrorPage() {
        return "FatalError.jsp";
    }

    public String getInternalErrorPage() {
        return "InternalError.jsp";
    }

    public String getStartPage() {
        return "Users.jsp";
    }

    public String getCopyrightMessageAsHTML(Locale language) {
        // The same text is returned for every locale, as HTML as it stands.
        return "belbelio libs example";
    }

    public String getApplicationName() {
        return "example";
    }

    public SystemInfo createSystemInfo(HashMap systemInfoConfig) {
        return new ExampleSystemInfo(systemInfoConfig);
    }
}
