/*
 * Streamable text attribute value that always reports markup content and guards against null
 * values. Construction rejects null only outside streaming mode, while setValue rejects null in
 * every mode. copy passes the streaming flag through, so the new value follows the same
 * construction rule as its source.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;

public class CMHtmlValue extends CMStreamableTextValue {

  CMHtmlValue(
      String name,
      String value,
      String displayValue,
      boolean isInternalAttribute,
      XMLAPIClient client,
      CMContent content,
      boolean inStreamingMode) {
    super(name, value, displayValue, isInternalAttribute, client, content, inStreamingMode);
    // The check runs after the superclass constructor: in streaming mode a null value is accepted,
    // otherwise construction fails.
    if (!inStreamingMode && value == null) {
      throw new IllegalArgumentException(
          "You must supply a value when not using the streaming mode.");
    }
  }

  public boolean containsMarkup() {
    return true;
  }

  public void setValue(Object value) throws IllegalArgumentException, IllegalStateException {
    // Unlike the constructor, this rejects null even in streaming mode, before the superclass sees
    // the value.
    if (value == null) {
      throw new IllegalArgumentException("The value is null.");
    }
    super.setValue(value);
  }

  public CMAttributeValue copy(CMContent content) {
    // In streaming mode the copy is built with null values, which the constructor accepts only
    // because the same streaming flag is passed on.
    boolean streaming = inStreamingMode();
    return new CMHtmlValue(getName(), streaming ? null : (String)getEditableValue(),
        streaming ? null : (String)getDisplayValue(), isInternalAttribute(), getClient(), content,
        streaming);
  }
}
