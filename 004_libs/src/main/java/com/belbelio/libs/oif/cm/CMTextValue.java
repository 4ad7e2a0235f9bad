/*
 * A streamable text value flagged as holding no markup. It rejects a null value at construction
 * outside streaming mode, and on every setValue call.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;

public class CMTextValue extends CMStreamableTextValue {

	CMTextValue(String name, String value, String displayValue, boolean isInternalAttribute,
			XMLAPIClient client, CMContent content, boolean inStreamingMode) {
		super(name, value, displayValue, isInternalAttribute, client, content, inStreamingMode);
		if (!inStreamingMode && value == null) {
			throw new IllegalArgumentException("You must supply a value when not using the streaming mode.");
		}
	}

	public boolean containsMarkup() {
		return false;
	}

	public void setValue(Object value) throws IllegalArgumentException, IllegalStateException {
		// Checked before the parent's mode check, so a null value fails with
		// IllegalArgumentException in both modes.
		if (value == null) {
			throw new IllegalArgumentException("The value is null.");
		}
		super.setValue(value);
	}

	public CMAttributeValue copy(CMContent content) {
		// In streaming mode the copy gets no strings and no _ticketId and reads from the CM by
		// content id and name; otherwise it keeps both strings.
		boolean streaming = inStreamingMode();
		return new CMTextValue(getName(), streaming ? null : (String) getEditableValue(),
				streaming ? null : (String) getDisplayValue(), isInternalAttribute(), getClient(), content, streaming);
	}
}
