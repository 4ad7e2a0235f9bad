/*
 * Editable copy of a detailed content, built from an existing one. Each setter looks up the
 * attribute value under a fixed name such as "title" or "validFrom" and calls setValue on it, so
 * type and modifiability checks happen inside that value class. store checks validity and then
 * hands this object to the manager to persist.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CMModifiableContent extends CMDetailedContent {

	CMModifiableContent(final CMDetailedContent originalContent) {
		super(originalContent, true);
	}

	public void setType(final String type) {
		getAttributeValue("contentType").setValue(type);
	}

	public void setTitle(final String title) {
		getAttributeValue("title").setValue(title);
	}

	public void setValidFrom(final Date date) {
		getAttributeValue("validFrom").setValue(date);
	}

	public void setValidUntil(final Date date) {
		getAttributeValue("validUntil").setValue(date);
	}

	public void setChannels(final List channels) {
		getAttributeValue("channels").setValue(channels);
	}

	@Override
  public CMAttributeValue getAttributeValue(final String name) {
		return super.getAttributeValue(name);
	}

	public void store() throws OifException, ContentDoesNotExistException, IOException
	    , LinkDoesNotExistException, ObjectDoesNotExistException {
		ensureValidity();
		manager.storeContent(this);
	}

}
