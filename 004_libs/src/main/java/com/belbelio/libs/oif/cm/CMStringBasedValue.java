/*
 * Holds an attribute value as an in-memory string, together with a separate display string. Every
 * read and write checks validity first, and setValue also checks that the value may be modified.
 * Setting a new value clears the display string, so that it never describes a replaced value.
 * createXml writes the value as the text of an element named after the attribute.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xml.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class CMStringBasedValue extends CMAbstractAttributeValue {

    private String _value;

    private String _displayValue;

    protected CMStringBasedValue(String name, String value, String displayValue,
            boolean isInternalAttribute, CMContent content) {
        super(name, isInternalAttribute, content);
        _value = value;
        _displayValue = displayValue;
    }

    public Object getEditableValue() {
        ensureValidity();
        return _value;
    }

    public Object getDisplayValue() {
        ensureValidity();
        return _displayValue;
    }

    public void setValue(Object value) throws IllegalArgumentException,
            IllegalStateException {
        ensureValidity();
        ensureIsModifiable();

        // Null is accepted at this level; any other non-String, e.g. an Integer 5, throws with its
        // class name in the message.
        if (value == null) {
            _value = null;
        } else if (value instanceof String) {
            _value = (String) value;
        } else {
            throw new IllegalArgumentException("Unsupported value '" + value
                    + "' of type '" + value.getClass().getName() + "'.");
        }
        _displayValue = null;
    }

    public Element createXml(Node parent) {
        return XmlUtil.appendTextElement(parent, getName(), _value);
    }

    public String toString() {
        return super.toString() + " = " + _value;
    }
}
