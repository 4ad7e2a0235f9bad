/*
 * Shows one CMS user, loaded with every key in Users.KEYS using the object id as the login, and
 * names the edit, delete and list pages its buttons lead to.
 */
package com.belbelio.example.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.views.ViewPage;

import java.util.List;
import java.util.Map;

/**
 * One user (<code>User.jsp?objectId=LOGIN</code>) with buttons to create another, edit it or
 * delete it.
 */
public abstract class UserPage extends ViewPage {

    protected Map getValues(List keys) throws FatalErrorException {
        return Users.get((ExampleSystemInfo) getSystemInfo(), getObjectId(), keys);
    }

    protected boolean retrieveIfCurrentUserHasPermToPerformEdit() {
        // Every viewer is offered editing; no permission is looked up here.
        return true;
    }

    protected List getFetchKeys() {
        return Users.KEYS;
    }

    protected String getEditPageName() {
        return "EditUser.jsp";
    }

    protected String getDeletePageName() {
        return "DeleteUser.jsp";
    }

    protected String getListPageName() {
        return "Users.jsp";
    }
}
