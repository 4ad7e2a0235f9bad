/*
 * Builds a concrete EditFieldView from a field spec map, where "name" becomes the field key and
 * "type" selects the kind of view, defaulting to "textfield" when the type is missing or empty.
 * createViewFromSpec gives each type its own builder. createSimpleViewFromSpec maps hidden, radio,
 * checkbox and the editor types onto text, popup, multiselect or textarea views. The builders read
 * optional string entries such as "length", "maxlength" and "rows" and parse them as integers. An
 * unrecognised type raises InternalImplementationError, and the class offers only static methods.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditFieldViewFactory {
    /**
     * Private so the factory is used only through its static methods.
     */
    private EditFieldViewFactory() {
    }

    private static boolean isEmpty(String aString) {
        // Only null and "" count as absent; a blank value such as " " is not empty, so it reaches
        // Integer.parseInt and fails there.
        return (aString == null || aString.equals(""));
    }

    private static EditFieldView createTextEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        // textfield
        String len = (String) someInfo.get("length");
        String maxLen = (String) someInfo.get("maxlength");
        TextEditFieldView view = new TextEditFieldView(fieldKey);

        // "length" sets the visible size and "maxlength" the input limit; each is applied only
        // when present.
        if (!isEmpty(len)) {
            try {
                view.setSize(Integer.parseInt(len));
            } catch (NumberFormatException e) {
                // For text fields a malformed number such as "abc" aborts creation, and the
                // wrapping RuntimeException carries only the original message text.
                throw new RuntimeException(e.toString());
            }
        }
        if (!isEmpty(maxLen)) {
            try {
                view.setMaxLength(Integer.parseInt(maxLen));
            } catch (NumberFormatException e) {
                throw new RuntimeException(e.toString());
            }
        }
        return view;
    }

    private static EditFieldView createDateEditFieldViewFromSpec(String fieldKey, Map someInfo,
							  XMLAPIClient client,
							  Localizer aLocalizer) {
	// someInfo is currently ignored.
        return new DateEditFieldView(fieldKey, new UserConfigAccessor(client), aLocalizer);
    }

    private static EditFieldView createHiddenEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        return new HiddenEditFieldView(fieldKey);
    }

    private static EditFieldView createPasswordEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        String len = (String) someInfo.get("length");
        String maxLen = (String) someInfo.get("maxlength");
        PasswordEditFieldView view = new PasswordEditFieldView(fieldKey);

        // Unlike the text field builder, a malformed size or maxlength here is ignored and the
        // view keeps whatever its constructor set.
        if (!isEmpty(len)) {
            try {
                view.setSize(Integer.parseInt(len));
            } catch (NumberFormatException e) {
            }
        }
        if (!isEmpty(maxLen)) {
            try {
                view.setMaxLength(Integer.parseInt(maxLen));
            } catch (NumberFormatException e) {
            }
        }
        return view;
    }

    private static EditFieldView createTextAreaEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        String rows = (String) someInfo.get("rows");
        // Columns come from the "length" key, the same key that sets text field size; for example
        // rows "5" and length "40" give a 5 by 40 area.
        String columns = (String) someInfo.get("length");
        TextAreaEditFieldView view = new TextAreaEditFieldView(fieldKey);

        if (!isEmpty(rows)) {
            try {
                view.setRows(Integer.parseInt(rows));
            } catch (NumberFormatException e) {
            }
        }
        if (!isEmpty(columns)) {
            try {
                view.setColumns(Integer.parseInt(columns));
            } catch (NumberFormatException e) {
            }
        }
        return view;
    }

    private static List getValuesFromEditFieldSpec(Map someInfo) {
        // A String in "values" means an empty list, for example "" yields a new empty ArrayList
        // rather than a single-element list.
        Object values = someInfo.get("values");
        List result;
        if (values instanceof String) {
            // a string value stands for an empty list
            result = new ArrayList(0);
        } else {
            // When the key is absent this returns null; any value that is neither a String nor a
            // List fails here with ClassCastException.
            result = (List) values;
        }
        return result;
    }

    private static List getTitlesFromEditFieldSpec(Map someInfo) {
        // Titles follow the same rules, and the null versus empty-list distinction matters to the
        // popup and multiselect builders, which pick their constructor on it.
        Object values = someInfo.get("titles");
        List result;
        if (values instanceof String) {
            // a string value stands for an empty list
            result = new ArrayList(0);
        } else {
            result = (List) values;
        }
        return result;
    }

    private static EditFieldView createPopupEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        String nilAllowedString= (String)someInfo.get("nilAllowed");
        // "nilAllowed" is read as a string and converted with XmlUtil.parseBoolean, whose result
        // controls whether the choice may be left empty.
        boolean nilAllowed =
            XmlUtil.parseBoolean( nilAllowedString );
        String rows = (String) someInfo.get("rows");
        List someValues = getValuesFromEditFieldSpec(someInfo);
        List someTitles = getTitlesFromEditFieldSpec(someInfo);
        PopupEditFieldView view;
        // Any non-null titles list, even an empty one, selects the titled constructor and switches
        // verbose options off; with "titles" absent the untitled constructor is used.
        if ( someTitles!=null ) {
            view = new PopupEditFieldView(fieldKey,someValues,someTitles,nilAllowed);
            view.setShowsVerboseOptions(false);
        } else {
            view = new PopupEditFieldView(fieldKey,someValues,nilAllowed);
        }
        // A malformed "rows" value is ignored for popups, leaving the view's own row count.
        if (!isEmpty(rows)) {
            try {
                view.setNumberOfRows(Integer.parseInt(rows));
            } catch (NumberFormatException e) {
            }
        }
        return view;
    }

    private static EditFieldView createMultiSelectEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        // multiselect
        String nilAllowedString= (String)someInfo.get("nilAllowed");
        boolean nilAllowed =XmlUtil.parseBoolean( nilAllowedString );
        String rows = (String) someInfo.get("rows");
        List someValues = getValuesFromEditFieldSpec(someInfo);
        List someTitles = getTitlesFromEditFieldSpec(someInfo);
        MultiSelectEditFieldView view;
        if ( someTitles!=null ) {
        view = new MultiSelectEditFieldView(fieldKey,someValues,someTitles,nilAllowed);
        } else {
            view = new MultiSelectEditFieldView(fieldKey,someValues,nilAllowed);
        }
        if (!isEmpty(rows)) {
            try {
                view.setNumberOfRows(Integer.parseInt(rows));
            } catch (NumberFormatException e) {
                // Multiselect treats a malformed "rows" value as fatal, whereas the popup builder
                // ignores it.
                throw new RuntimeException(e.toString());
            }
        }
        return view;
    }

    private static EditFieldView createRadioEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        List someValues = getValuesFromEditFieldSpec(someInfo);
        // Radio buttons use only the values list; titles, nilAllowed and rows in the spec are not
        // read.
        return new RadioEditFieldView(fieldKey,someValues);
    }

    private static EditFieldView createCheckboxEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        List someValues = getValuesFromEditFieldSpec(someInfo);
        return new CheckboxEditFieldView(fieldKey,someValues);
    }

    private static EditFieldView createHtmlEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        // The html, custom and msie types all build a StartEditorEditFieldView and differ only in
        // the string passed to it.
        return new StartEditorEditFieldView(fieldKey,"edit");
    }

    private static EditFieldView createCustomEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        return new StartEditorEditFieldView(fieldKey,"customEdit");
    }

    private static EditFieldView createMsieEditorEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        return new StartEditorEditFieldView(fieldKey,"msieEdit");
    }

    private static EditFieldView createBrowseSelectEditFieldViewFromSpec(
            String fieldKey, Map someInfo) {
        return new BrowseSelectEditFieldView(fieldKey);
    }

    public static EditFieldView createViewFromSpec(Map someInfo,
                                                   XMLAPIClient aClient,
                                                   Localizer localizer,
                                                   String attributeType) {

        // A spec without "name" gives a null key, and EditFieldView.updateFromRequest then stores
        // nothing for that field.
        String fieldKey = (String) someInfo.get("name");
        String type = (String) someInfo.get("type");

        if (isEmpty(type)) {
            type = "textfield";
        }

        // Type matching is exact and case-sensitive, so "TextField" falls through to the error
        // branch.
        if (type.equals("textfield")) {
            return createTextEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("datefield")) {
            return createDateEditFieldViewFromSpec(fieldKey, someInfo, aClient,localizer);
        } else if (type.equals("hidden")) {
            return createHiddenEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("passwordfield")) {
            return createPasswordEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("textarea")) {
            return createTextAreaEditFieldViewFromSpec(fieldKey, someInfo);
        }
        // choice buttons
        else if (type.equals("popup")) {
            return createPopupEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("multiselect")) {
            return createMultiSelectEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("radio")) {
            return createRadioEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("checkbox")) {
            return createCheckboxEditFieldViewFromSpec(fieldKey, someInfo);
        }
        // others
        else if (type.equals("html")) {
            return createHtmlEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("custom")) {
            return createCustomEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("msie")) {
            return createMsieEditorEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("external")) {
            // "external" is built exactly like "textarea", reading rows and length.
            return createTextAreaEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("browse")) {
            return createBrowseSelectEditFieldViewFromSpec(fieldKey, someInfo);
        } else {

            // The message names both the offending type and the field key to locate the bad spec.
            throw new
                InternalImplementationError(EditFieldViewFactory.class,
                                            "unknown edit field type '"+
                                            type+
                                            "' for key: "+
                                            fieldKey);
        }
    }

    /**
       create a restricted set of edit fields
    */
    public static EditFieldView createSimpleViewFromSpec(Map someInfo,
                                                         XMLAPIClient aClient,
                                                         Localizer localizer,
                                                         String attributeType) {

        String fieldKey = (String) someInfo.get("name");
        String type = (String) someInfo.get("type");

        if (isEmpty(type)) {
            type = "textfield";
        }

        if (type.equals("textfield")) {
            return createTextEditFieldViewFromSpec(fieldKey, someInfo);
	} else if (type.equals("datefield")) {
            return createDateEditFieldViewFromSpec(fieldKey, someInfo, aClient,localizer);
        } else if (type.equals("hidden")) {
            // In the restricted set a hidden field becomes a visible text field and reads "length"
            // and "maxlength".
            return createTextEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("passwordfield")) {
            return createPasswordEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("textarea")) {
            return createTextAreaEditFieldViewFromSpec(fieldKey, someInfo);
        }
        // choice buttons
        else if (type.equals("popup")) {
            return createPopupEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("multiselect")) {
            return createMultiSelectEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("radio")) {
            // Radio becomes a popup, so titles, nilAllowed and rows are now read even though the
            // full factory ignores them for radio.
            return createPopupEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("checkbox")) {
            // Checkbox becomes a multiselect, which means a malformed "rows" value now throws.
            return createMultiSelectEditFieldViewFromSpec(fieldKey, someInfo);
        }
        // others
        else if (type.equals("html")) {
            // Every editor type collapses to a plain textarea here, configured from rows and
            // length.
            return createTextAreaEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("custom")) {
            return createTextAreaEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("msie")) {
            return createTextAreaEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("external")) {
            return createTextAreaEditFieldViewFromSpec(fieldKey, someInfo);
        } else if (type.equals("browse")) {
            // Browse fields are built the same way in both factory methods.
            return createBrowseSelectEditFieldViewFromSpec(fieldKey, someInfo);
        } else {
            throw new
                InternalImplementationError(EditFieldViewFactory.class,
                                            "unknown edit field type '"+
                                            type+
                                            "' for key: "+
                                            fieldKey);
        }
    }
}
