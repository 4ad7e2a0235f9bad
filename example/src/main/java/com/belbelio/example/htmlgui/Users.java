/*
 * Shared access to CMS users for the example's pages: the key lists they fetch and edit, and a
 * fresh accessor for each call, built from the session's XML API configuration and client.
 */
package com.belbelio.example.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The records the example lists and edits: the users of the CMS.
 */
final class Users {

    static final String LOGIN = CMUserProxyAccessor.KEY_LOGIN;
    static final List KEYS = Arrays.asList(new String[] {
        LOGIN, CMUserProxyAccessor.KEY_REAL_NAME, CMUserProxyAccessor.KEY_EMAIL,
        CMUserProxyAccessor.KEY_USER_TEXT});
    /**
     * Leaves out the login, so storing an existing user never writes its login; EditUserPage adds
     * it back for creation.
     */
    static final List EDIT_KEYS = Arrays.asList(new String[] {
        CMUserProxyAccessor.KEY_REAL_NAME, CMUserProxyAccessor.KEY_EMAIL,
        CMUserProxyAccessor.KEY_USER_TEXT});

    private Users() {
    }

    static CMUserProxyAccessor accessor(ExampleSystemInfo systemInfo) {
        return new CMUserProxyAccessor(systemInfo.getXmlapiConfig(), systemInfo.getClient());
    }

    static Map get(ExampleSystemInfo systemInfo, String login, List keys)
            throws FatalErrorException {
        try {
            // XML API failures become a FatalErrorException for the GUI.
            return accessor(systemInfo).mget(login, keys);
        } catch (XMLAPIException e) {
            throw new FatalErrorException(e);
        }
    }
}
