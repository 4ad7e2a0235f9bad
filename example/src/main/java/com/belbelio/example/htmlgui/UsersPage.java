/*
 * Lists CMS users for Users.jsp. performSearch fetches every user with Users.KEYS and drops those
 * that don't match the search text, and UserListView shows the rest ten a page, keyed by login.
 * The page names tie the new, view and delete actions to the other pages.
 */
package com.belbelio.example.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.views.ListPage;
import com.belbelio.libs.htmlgui.views.ListRowView;
import com.belbelio.libs.htmlgui.views.ListView;
import com.belbelio.libs.htmlgui.views.SearchFormView;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The list of users (<code>Users.jsp</code>), filtered by the search text; a row links to
 * <code>User.jsp</code> and to its delete (<code>DeleteUser.jsp</code>), "new" starts
 * <code>EditUser.jsp</code> as a create page.
 */
public abstract class UsersPage extends ListPage {

    protected String getNewPageName() {
        return "EditUser.jsp";
    }

    protected String getDeletePageName() {
        return "DeleteUser.jsp";
    }

    protected String getViewPageName() {
        return "User.jsp";
    }

    protected ListView getListView() {
        return new UserListView();
    }

    protected List performSearch(Map searchQuery) throws FatalErrorException {
        String text = (String) searchQuery.get(SearchFormView.KEY_SEARCH_TEXT);
        List users;
        try {
            users = Users.accessor((ExampleSystemInfo) getSystemInfo()).list(Users.KEYS);
        } catch (XMLAPIException e) {
            throw new FatalErrorException(e);
        }
        // Filters in memory with a case-sensitive substring test on the string form of each row's
        // values, something like "[anna, Anna B, ...]", so a match may span the brackets and the
        // ", " between values. A null text keeps all users, and so does an empty one, since
        // indexOf("") is 0.
        for (Iterator i = users.iterator(); text != null && i.hasNext();) {
            if (((Map) i.next()).values().toString().indexOf(text) < 0) {
                i.remove();
            }
        }
        return users;
    }

    /** Ten users a page, shown by <code>UserListJSPView.jsp</code>. */
    public static class UserListView extends ListView {

        public UserListView() {
            super(10);
        }

        protected ListRowView getListRowView() {
            return new ListRowView();
        }

        protected String getPrimaryKeyName() {
            return Users.LOGIN;
        }

        protected String getJSPViewName() {
            return "UserListJSPView.jsp";
        }
    }
}
