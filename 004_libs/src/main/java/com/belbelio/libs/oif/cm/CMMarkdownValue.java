/*
 * Holds a markdown attribute value by passing all of its data to CMHtmlValue: name, prechecked and
 * display text, internal flag, config, client, owning content and streaming flag. copy produces
 * the same value bound to another content.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

public class CMMarkdownValue extends CMHtmlValue {

  CMMarkdownValue(
      String name,
      String precheckedHtml,
      String displayHtml,
      boolean isInternalAttribute,
      XMLAPIConfig config,
      XMLAPIClient client,
      CMContent content,
      boolean inStreamingMode) {
    super(
        name,
        precheckedHtml,
        displayHtml,
        isInternalAttribute,
        config,
        client,
        content,
        inStreamingMode);
  }

  public CMAttributeValue<String> copy(CMContent content) {
    // In streaming mode the copy gets null for both texts instead of the current editable and
    // display values, and keeps only name, flags, config and client.
    boolean streaming = inStreamingMode();
    return new CMMarkdownValue(
        getName(),
        streaming ? null : getEditableValue(),
        streaming ? null : getDisplayValue(),
        isInternalAttribute(),
        getConfig(),
        getClient(),
        content,
        streaming);
  }
}
