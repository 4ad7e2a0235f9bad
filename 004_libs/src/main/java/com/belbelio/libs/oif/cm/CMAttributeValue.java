/*
 * Describes one attribute's value within a content object: its name and display form, editing with
 * change tracking, markup detection, XML output, and copying into another content.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface CMAttributeValue {

  CMContent getContent();
  boolean wasChanged();
  String getName();
  Object getEditableValue();
  /**
   * Declares IllegalArgumentException for unacceptable values and IllegalStateException for a
   * state that forbids the change.
   */
  void setValue(Object value)
      throws IllegalArgumentException, IllegalStateException;
  Object getDisplayValue() throws IllegalStateException;
  boolean containsMarkup();

  boolean isInternalAttribute();

  Element createXml(Node attributeElement) throws OifException, IOException;
  CMAttributeValue copy(CMContent content);

}
