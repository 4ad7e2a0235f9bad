package com.belbelio.example.htmlgui;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.views.FormPage;
import com.belbelio.libs.htmlgui.views.TextEditFieldView;

/**
 * Sub page of the user's microtran (<code>EditNote.jsp</code>): edits the note of the user in
 * the microtran's data source. OK returns with the change, abort returns with the note as it was.
 */
public abstract class EditNotePage extends FormPage {

    protected void initSubViews() {
        try {
            // The page registers only this one view; a duplicate name would be a programming
            // error, so it is rethrown unchecked.
            registerSubView(new TextEditFieldView("userText"), "userText");
        } catch (NameAlreadyUsedException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
