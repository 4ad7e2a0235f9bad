/*
 * Renders a field as a hidden form input that carries its value, and renders nothing when the
 * field is read-only.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;

import org.apache.ecs.html.Input;

public class HiddenEditFieldView extends EditFieldView
{
    public HiddenEditFieldView(String key)
    {
        super(key);
    }


    protected String readOnlyValueAsHTML()
    {
        return "";
    }


    protected String editableValueAsHTML()
    {
        // The value is posted back under this field's request parameter name, even though the user
        // never sees it.
        Input input = new Input("HIDDEN", getRequestParameterName(),
                              HtmlDisplayValue.htmlEditValue(getValue()));
        return input.toString();
    }
}
