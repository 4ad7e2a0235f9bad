/*
 * Attribute value holding a list of LinkData as an unmodifiable view. The constructor and setValue
 * apply the same checks: the value must be non-null, and for a non-empty list the first element
 * must be LinkData. getEditableValue, getDisplayValue and getLinks all return that same list, and
 * createXml always throws.
 */
package com.belbelio.libs.oif.cm;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * List of {@link LinkData} objects.
 */
public class CMLinkListValue extends CMAbstractAttributeValue {

  private List _links;

  CMLinkListValue(
      String name,
      List value,
      boolean isInternalAttribute,
      CMContent content) {
    super(name, isInternalAttribute, content);
    if (value == null) {
      throw new IllegalArgumentException("The value is null.");
    }
    // unmodifiableList wraps the given list without copying it, so changes made later through the
    // caller's own reference stay visible here.
    _links = Collections.unmodifiableList(value);
    // Only element 0 is type-checked and an empty list passes; e.g. a list starting with a String
    // fails, and the message names java.lang.String.
    if (!_links.isEmpty() && !(_links.get(0) instanceof LinkData)) {
      throw new IllegalArgumentException(
          "Unsupported values in list ("
          + _links.get(0).getClass().getName()
          + "), must be LinkData objects");
    }
  }

  public boolean containsMarkup() {
    return false;
  }

  /**
   * Set links as new value. The given {@link List} must contain
   * {@link LinkData} objects.
   */
  public void setValue(Object value) throws IllegalArgumentException,
                                            IllegalStateException {
    // Validity and modifiability are checked before the argument, so those failures take
    // precedence over a bad value.
    ensureValidity();
    ensureIsModifiable();
    if (value == null) {
      throw new IllegalArgumentException("The value is null.");
    }
    if (value instanceof List) {
      List links = (List)value;
      // Same first-element rule as the constructor; an empty list is accepted and clears the
      // links.
      if (!links.isEmpty() && !(links.get(0) instanceof LinkData)) {
        throw new IllegalArgumentException(
            "Unsupported values in list ("
            + links.get(0).getClass().getName()
            + "), must be LinkData objects");
      }
      _links = Collections.unmodifiableList(links);
    } else {
      // Any non-list value, e.g. a String, ends here, with its text and class name in the message.
      throw new IllegalArgumentException(
          "Unsupported value '" + value + "' of type '" + value.getClass().getName() + "'.");
    }
  }

  public Object getEditableValue() {
    ensureValidity();
    return _links;
  }

  public Object getDisplayValue() {
    ensureValidity();
    return _links;
  }

  /**
   * @return {@link List} of {@link LinkData} objects that
   *         represent the links. Never <code>null</code>.
   */
  public List getLinks() {
    ensureValidity();
    return _links;
  }


  public Element createXml(Node commandElement) {
    // Links need not to be created with this method => don't implement it
    throw new IllegalStateException("createXml must not be used");
  }

  public CMAttributeValue copy(CMContent content) {
    // The copy gets the same list view, which the constructor wraps once more; nothing is
    // deep-copied.
    return new CMLinkListValue(getName(), _links, isInternalAttribute(), content);
  }


  public String toString() {
    return new StringBuffer().append(super.toString()).append(" = ").append(_links).toString();
  }
}
