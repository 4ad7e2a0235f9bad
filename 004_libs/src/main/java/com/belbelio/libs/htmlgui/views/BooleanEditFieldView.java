package com.belbelio.libs.htmlgui.views;

import org.apache.ecs.html.Input;

/**
* Klasse zur Darstellung eines booleschen Wertes.
* Der boolesche Wert wird in einer Checkbox angezeigt.
*/
public class BooleanEditFieldView extends EditFieldView {

    private boolean disabled = false;


    /**
     * Erzeugt einen Feld-Informations-Sammler. Die Beschriftung des
     * Feldes wird mit dem übergebenen Wert belegt.
     */
    public BooleanEditFieldView(String key) {
        super(key);
    }

    /**
     * Erzeugt einen Feld-Informations-Sammler. Es wird die Beschriftung des
     * Feldes wird mit dem übergebenen Wert belegt.
     * Ausserdem wird die Moeglichkeit geboten das Checkbox Feld zu disablen
     */
    public BooleanEditFieldView(String key, boolean disabled) {
        super(key);
        this.disabled = disabled;
    }

    /**
     * Anything other than a null store value is parsed as text; only "true", ignoring case, gives
     * true.
     */
    public Object getStoreValueForValue(Object storeValue) {
        if (storeValue==null) {
            return Boolean.FALSE;
        }
        return new Boolean((String)storeValue);
    }

    /**
    * Gibt einen Nur-Lese-Wert zurück.
    */
    protected String readOnlyValueAsHTML() {
        Boolean value = (Boolean)getValue();

        // An unset value is displayed as false.
        if (value == null) {
            value = Boolean.FALSE;
        }

        return getDisplayValueForObject(value);
    }

    /**
    * Erzeugt einen String, welcher das Feld als HTML-Formular-Feld, welches
    * Eingaben zulässt, darstellt.
    */
    protected String editableValueAsHTML() {

        // A checked box submits "true"; an unchecked box submits nothing, which the null case of
        // the store conversion maps to false.
        org.apache.ecs.html.Input input = new org.apache.ecs.html.Input("CHECKBOX", getRequestParameterName(), Boolean.TRUE.toString());

        Boolean value = (Boolean) getValue();
        input.setDisabled(disabled);
        // With no value the box stays unchecked.
        if (value != null) {
            input.setChecked(value.booleanValue());
        }

        return input.toString();
    }

    /**
     * Sets whether the field should be disabled
     */
    public void setDisabled(boolean d) {
        disabled = d;
    }

    /**
     * Returns whether the Field actually is disabled
     */
    public boolean getDisabled() {
        return disabled;
    }

}
