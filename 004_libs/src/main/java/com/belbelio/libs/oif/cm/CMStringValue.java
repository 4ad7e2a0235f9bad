/*
 * A streamable text value flagged as containing markup. It rejects a null value at construction
 * outside streaming mode, and on every setValue call.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;

public class CMStringValue extends CMStreamableTextValue {

	CMStringValue(String name, String value, String displayValue, boolean isInternalAttribute,
			XMLAPIClient client, CMContent content, boolean inStreamingMode) {
		super(name, value, displayValue, isInternalAttribute, client, content, inStreamingMode);
		if (!inStreamingMode && value == null) {
			throw new IllegalArgumentException("You must supply a value when not using the streaming mode.");
		}

	}

	public boolean containsMarkup() {
		return true;
	}

	public void setValue(Object value) throws IllegalArgumentException, IllegalStateException {
		if (value == null) {
			// This check runs before the parent's mode check, so in streaming mode a null value
			// gives IllegalArgumentException, not IllegalStateException.
			throw new IllegalArgumentException("The value is null.");
		}
		super.setValue(value);
	}

	public CMAttributeValue copy(CMContent content) {
		// In streaming mode the copy receives neither strings nor _ticketId, so its downloadValue
		// fetches from the CM by content id and name. Otherwise both strings carry over to the new
		// content.
		boolean streaming = inStreamingMode();
		return new CMStringValue(getName(), streaming ? null : (String) getEditableValue(),
				streaming ? null : (String) getDisplayValue(),
				isInternalAttribute(), getClient(), content, streaming);
	}
}
