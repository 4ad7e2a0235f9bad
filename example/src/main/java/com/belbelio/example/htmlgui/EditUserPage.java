/*
 * Edits an existing CMS user or creates a new one through the user accessor in Users. The edit
 * fields come from getEditFieldKeys, which adds the login only on a create page, and each gets a
 * text field view. On OK the inherited flow calls storeObjectFromDataSource or
 * createNewObjectFromDataSource, and each checks its required fields first. The note button
 * instead carries the current input to the EditNote.jsp sub page.
 */
package com.belbelio.example.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.views.EditPage;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Edits a user, or creates one (<code>EditUser.jsp</code>, a microtran). The button "note" goes
 * to the sub page <code>EditNote.jsp</code> of the same microtran; everything is stored on OK
 * here. The login of a new user and the real name must not be empty or blank.
 */
public abstract class EditUserPage extends EditPage {

    protected static final String KEY_BUTTON_NOTE = "note";

    protected Map getValues(List keys) throws FatalErrorException {
        return Users.get((ExampleSystemInfo) getSystemInfo(), getObjectId(), keys);
    }

    protected String getViewPageName() {
        return "User.jsp";
    }

    protected List getStoreKeys() {
        return Users.EDIT_KEYS;
    }

    protected List getCreateKeys() {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and add
        // would fail on it; the result puts the login first, before the three edit keys.
        List keys = new ArrayList(Users.EDIT_KEYS);
        keys.add(0, Users.LOGIN);
        return keys;
    }

    protected List getEditFieldKeys() {
        return getIsCreatePage() ? getCreateKeys() : getStoreKeys();
    }

    protected void registerEditFieldViewForKey(String fieldKey) {
        try {
            registerSubView(new TextEditFieldView(fieldKey), fieldKey);
        } catch (NameAlreadyUsedException e) {
            throw new RuntimeException(e.toString());
        }
    }

    protected void actionSubmitButton()
        throws FatalErrorException, RedirectException, StartMicrotranException {
        // The request's fields are copied into the data source before leaving, so the input typed
        // so far is kept while the note is edited.
        if (isButtonPressed(KEY_BUTTON_NOTE)) {
            try {
                updateDataSourceFromRequest();
            } catch (NormalErrorException e) {
                redirectToNormalError(e);
            }
            redirectToSubPage("EditNote.jsp");
        }
        super.actionSubmitButton();
    }

    protected void storeObjectFromDataSource(Map dataSource) throws LocalizableException {
        checkNotEmpty(dataSource, "realName", "real_name_missing");
        Users.accessor((ExampleSystemInfo) getSystemInfo()).set(getObjectId(), dataSource);
    }

    protected String createNewObjectFromDataSource(Map dataSource) throws LocalizableException {
        checkNotEmpty(dataSource, Users.LOGIN, "login_missing");
        checkNotEmpty(dataSource, "realName", "real_name_missing");
        Users.accessor((ExampleSystemInfo) getSystemInfo()).create(dataSource);
        // The login serves as the new object's id, the same value getValues later passes to
        // Users.get as the login.
        return (String) dataSource.get(Users.LOGIN);
    }

    private void checkNotEmpty(Map dataSource, String key, String messageKey)
            throws NormalErrorException {
        String value = (String) dataSource.get(key);
        // Whitespace-only input counts as empty: "  " trims to length 0 and raises the localized
        // error, tied to the field's key.
        if (value == null || value.trim().length() == 0) {
            throw new NormalErrorException(getLocalizedString(messageKey), key);
        }
    }
}
