package com.belbelio.example.htmlgui;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.views.DeletePage;
import com.belbelio.libs.util.LocalizableException;

import java.util.List;
import java.util.Map;

/**
 * Asks whether to delete a user (<code>DeleteUser.jsp</code>, a microtran); OK deletes it in the
 * CMS, Cancel keeps it.
 */
public abstract class DeleteUserPage extends DeletePage {

    protected Map getValues(List keys) throws FatalErrorException {
        // The object id is the user's login; these values are shown on the confirmation page.
        return Users.get((ExampleSystemInfo) getSystemInfo(), getObjectId(), keys);
    }

    protected List getFetchKeys() {
        return Users.KEYS;
    }

    protected String getClassNameOfObject() {
        return "user";
    }

    protected void deleteObjectWithObjectId(String objectId) throws LocalizableException {
        // Deletes the user with this login; failures reach the page as localizable errors.
        Users.accessor((ExampleSystemInfo) getSystemInfo()).delete(objectId);
    }
}
