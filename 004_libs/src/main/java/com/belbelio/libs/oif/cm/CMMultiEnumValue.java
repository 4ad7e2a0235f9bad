/*
 * Holds a multiple-selection attribute value as an unmodifiable view of a list of strings, along
 * with an optional display list. Replacing the value through setValue discards the display list,
 * after which getDisplayValue throws. createXml writes the list into a child element named after
 * the attribute, and copy carries both lists into a value for another content.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIEncoder;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CMMultiEnumValue extends CMAbstractAttributeValue {

	private List _value; // List of Strings

	private List _displayValue; // List of Strings

	CMMultiEnumValue(final String name, final List value, final List displayValue,
	    final boolean isInternalAttribute, final CMContent content) {

		super(name, isInternalAttribute, content);

		// Null is rejected here and in setValue, so _value is set after construction.
		if (value == null) {
			throw new IllegalArgumentException("The value is null.");
		}

		_value = Collections.unmodifiableList(value);
		// a null display value marks a value changed since loading
		_displayValue = displayValue == null ? null : Collections.unmodifiableList(displayValue);
	}

	public Object getEditableValue() {
		ensureValidity();
		return _value;
	}

	public Object getDisplayValue() {
		ensureValidity();
		if (_displayValue == null) {
			throw new IllegalStateException("The value has been changed in the meantime.");
		}
		return _displayValue;
	}

	public boolean containsMarkup() {
		return false;
	}

	/**
	 * Validity and modifiability are checked before the argument. Only a List is accepted; any
	 * other object fails with its class name in the message.
	 */
	public void setValue(final Object value) throws IllegalArgumentException, IllegalStateException {

		ensureValidity();
		ensureIsModifiable();

		if (value == null) {
			throw new IllegalArgumentException("The value is null.");
		}

		if (value instanceof List) {
			_value = Collections.unmodifiableList((List) value);
			_displayValue = null;

		} else {

			throw new IllegalArgumentException("Unsupported value '" + value + "'" + " of type '"
			    + value.getClass().getName() + "'.");
		}
	}

	public Element createXml(final Node parent) {
		final Document doc = parent.getOwnerDocument();
		final Element element = doc.createElement(getName());
		parent.appendChild(element);
		if (_value != null) {
			XMLAPIEncoder.encodeList(_value, element);
		}
		return element;
	}

	/**
	 * A changed value is copied with a null display list, so the copy also refuses
	 * getDisplayValue.
	 */
	public CMAttributeValue copy(final CMContent content) {
		return new CMMultiEnumValue(getName(), _value, _displayValue, isInternalAttribute(), content);
	}

	@Override
  public String toString() {
		return super.toString() + " = " + _value;
	}

}
