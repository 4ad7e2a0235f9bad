package com.belbelio.example.htmlgui;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.htmlgui.Application;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.util.Map;

/**
 * The session's system info; token logins use the application's token manager.
 */
public class ExampleSystemInfo extends SystemInfo {

    public ExampleSystemInfo(Map configuration) {
        super(configuration);
    }

    protected TokenManager getTokenManager() {
        // Needs the application instance that the initializer creates at start.
        return Application.getInstance().getTokenManager();
    }
}
