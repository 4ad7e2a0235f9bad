/*
 * An editor for a list of chosen values, shown as a multi-select box with browse (add) and remove
 * buttons beside it. The select box is a BeamMultiSelectEditFieldView, registered as a sub-view
 * under KEY_SELECT_VIEW. Rendering, title lookup, reading and removing values are all passed to it
 * through the BeamSupportView interface. On each request, getRequestValue first looks for the
 * remove button's parameter and, if it is present, strips the selected values before returning
 * what is left. updateFromRequest lets the sub-view write its values before the field itself does.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

public class BeamEditFieldView extends EditFieldView {

    private static Log _log = LogFactory.getLog(BeamEditFieldView.class);

    /* local and global keys */
    protected static final String LCL_BUTTON_DELETE = "button_remove";
    protected static final String LCL_BUTTON_BROWSE = "button_add";
    private static final String KEY_SELECT_VIEW = "select";
    public static final String KEY_SELECTED_VALUES = "selectedValues";
    public static final String KEY_BUTTON_REMOVE = "button_remove";
    protected static final String KEY_BUTTON_BROWSE = "button_browse";
    public static final String FIELD_TYPE_BROWSESELECT_MULTISELECT = "browseSelectMultiSelect";

    private String rightHeader = null;
    private String editFieldType = null;
    private boolean wantsExtraIndent = true;

    /**
     * True only for names ending in "button_remove". For example, "form.list.button_remove" gives
     * true, while null or "form.list.button_browse" gives false.
     */
    public static final boolean isMoveButton(String name) {
        if (name == null) {
            return false;
        }
        if (name.endsWith(KEY_BUTTON_REMOVE)) {
            return true;
        }
        return false;
    }

    public BeamEditFieldView(
            String key,
            String leftViewKey,
            String leftHeader,
            String rightViewKey,
            String rightHeader,
            List availableValuesForSelect,
            String fieldType) {
        this(key, rightViewKey, rightHeader, availableValuesForSelect, fieldType);
    }

    public BeamEditFieldView(
            String key,
            String rightViewKey,
            String rightHeader,
            List availableValuesForSelect,
            String fieldType) {
        super(key);
        this.rightHeader = rightHeader;

        try {
            // The select sub-view is created and registered only for this field type. Any other
            // type leaves editFieldType null, and editableValueAsHTML then renders an empty
            // string.
            if (FIELD_TYPE_BROWSESELECT_MULTISELECT.equals(fieldType)) {
                this.editFieldType = FIELD_TYPE_BROWSESELECT_MULTISELECT;
                BeamMultiSelectEditFieldView multiSelect =
                    new BeamMultiSelectEditFieldView(
                            rightViewKey,
                            availableValuesForSelect);
                multiSelect.setIsNullAllowed(false);
                multiSelect.setNumberOfRows(4);
                registerSubView(multiSelect, KEY_SELECT_VIEW);
            }
        } catch (NameAlreadyUsedException ex) {
            // no way...
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * The key is passed to the select sub-view, which looks it up in the top-level view to find a
     * map from values to display titles.
     */
    public void setTitlePoolKey(String key) {
        BeamSupportView multiSelect =
            (BeamSupportView) getSubView(KEY_SELECT_VIEW);
        multiSelect.setTitlePoolKey(key);
    }

    /**
     * Both button names are qualified with this field's name, so a page can tell these buttons
     * apart from those of other fields.
     */
    public List getSubmitButtonNames() {
        List result = new ArrayList();
        result.add(getFullQualifiedFieldName(KEY_BUTTON_REMOVE));
        result.add(getFullQualifiedFieldName(KEY_BUTTON_BROWSE));
        return result;
    }

    protected String editableValueAsHTML() {
        if (FIELD_TYPE_BROWSESELECT_MULTISELECT.equals(editFieldType)) {
            return getBrowseSelectHTML();
            // add even more types here
        }
        return "";
    }

    /**
     * Builds a two-row table. The first row holds an optional empty indent cell, then the bold
     * right header, then an empty cell. The second row holds the select box, spanning two columns,
     * next to a cell with the browse and remove buttons stacked by a line break.
     */
    private String getBrowseSelectHTML() {
        Table table = new Table();
        TR r1 = new TR();
        TD head = new TD();
        head.setAlign("left");
        head.setVAlign("center");
        head.addElement("<b>" + rightHeader + "</b>");
        TD titleIndent = new TD();
        if (wantsExtraIndent) {
            TD b = new TD();
            b.setAlign("left");
            r1.addElement(b);
        }
        r1.addElement(head);
        r1.addElement(titleIndent);

        TR r2 = new TR();
        TD select = new TD();
        select.setColSpan(2);
        select.setAlign("left");
        select.addElement(
                ((BeamSupportView) getSubView(KEY_SELECT_VIEW)).asHTML());

        TD buttons = new TD();
        buttons.setAlign("left");
        buttons.setVAlign("top");
        // The button names are built from the view path plus the key, the same form that
        // getRemoveButtonParamName uses for the remove button.
        buttons.addElement(
            getSubmitButtonAsHTML(
                getViewPath() + "." + KEY_BUTTON_BROWSE,
                getLocalizedString(LCL_BUTTON_BROWSE)));
        buttons.addElement("<br>");
        buttons.addElement(
            getSubmitButtonAsHTML(
                getViewPath() + "." + KEY_BUTTON_REMOVE,
                getLocalizedString(LCL_BUTTON_DELETE)));
        r2.addElement(select);
        r2.addElement(buttons);
        table.addElement(r1);
        table.addElement(r2);
        return table.toString();
    }

    public void removeSelectedValuesFromSelect(
            RequestParameters requestParameters) {
        BeamSupportView multiSelectView =
            (BeamSupportView) getSubView(KEY_SELECT_VIEW);
        multiSelectView.removeSelectedValues(requestParameters);
    }

    private String getRemoveButtonParamName() {
        return getViewPath() + "." + KEY_BUTTON_REMOVE;
    }

    public Object getRequestValue(RequestParameters requestParameters) {
        String key = getRemoveButtonParamName();
        // A non-null value under the remove button's name means that button was the one submitted.
        Object value = getFromTopLevelView(key);
        if (value != null) {
            // the remove button was pressed, so the selected values
            // are removed from the select before its values are returned
            removeSelectedValuesFromSelect(requestParameters);
        }
        BeamSupportView multiSelectView =
            (BeamSupportView) getSubView(KEY_SELECT_VIEW);
        return multiSelectView.getValue();
    }

    public void updateFromRequest(
            RequestParameters requestParameters,
            Map storeValues) throws NormalErrorException {
        // The sub-view's values go into storeValues before the superclass update runs on the same
        // map.
        View multiSelectView = getSubView(KEY_SELECT_VIEW);
        multiSelectView.updateAllFromRequest(requestParameters, storeValues);
        _log.debug(storeValues.toString()+"/n");
        super.updateFromRequest(requestParameters, storeValues);
        _log.debug(storeValues.toString()+"/n");
    }

    public void setExtraIndent(boolean b) {
        wantsExtraIndent = b;
    }

}
