/*
 * A group of checkboxes built on the radio-button field. The field's value is a list of every
 * checked value, not a single choice.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.RequestParameters;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class CheckboxEditFieldView extends RadioEditFieldView {

    public CheckboxEditFieldView(String key) {
        this(key, new Vector());
    }

    /**
     * The values also serve as their own titles.
     */
    public CheckboxEditFieldView(String key, List values) {
        this(key, values, values);
    }

    public CheckboxEditFieldView(String key, List values, List titles) {
        super(key, values, titles);
    }

    /**
     * A box is checked when its value appears in the current value list. A null value checks none.
     */
    protected boolean getIsValueSelected(String value) {
        if (getValue() != null) {
            return ((List) getValue()).contains(value);
        }
        return false;
    }

    protected String getBoxType() {
        return "CHECKBOX";
    }

    /**
     * Does nothing here because it only has side effects for "normal" radios.
     */
    protected void addValueNotInValuesToStringBuffer(StringBuffer html) {
    }

    /**
     * Collects every checked box's value into a list. Returns null when no box was checked.
     */
    protected Object getRequestValue(RequestParameters requestParams) {
        Object[] values = requestParams.getAsArray(getRequestParameterName());
        if (values != null) {
            return Arrays.asList(values);
        }
        return values;
    }
}
