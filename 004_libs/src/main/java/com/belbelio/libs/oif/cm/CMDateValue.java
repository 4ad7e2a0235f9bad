package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIEncoder;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <i>Navi</i> - An attribute value containing a date.
 * 
 */
public class CMDateValue extends CMAbstractAttributeValue {

  /** The date that is represented by the attribute. */
  private Date _value;

  /**
   * @param name the attribute name, not null.
   * @param value the value, can be null.
   * @param isInternalAttribute false if value is an attribute of a CMAttribute.
   * @param content for the reference.
   */
  CMDateValue(String name, Date value, boolean isInternalAttribute, CMContent content) {
    super(name, isInternalAttribute, content);
    _value = value;
  }

  /**
   * Sets this attribute value. This is possible only if this attribute value is modifiable.
   * @param value the new value. Must be a <code>Date</code> or <code>null</code>.
   * @throws IllegalStateException if this attribute value is not {@link #isModifiable() modifiable}
   * or its dependencies are invalid.
   * @throws IllegalArgumentException if the type of <code>value</code> is not supported.
   */
  public void setValue(Object value) throws IllegalArgumentException, IllegalStateException {
    // Validity is checked before modifiability, so an invalid value reports that first even when
    // it is also read-only.
    ensureValidity();
    ensureIsModifiable();
    // Any Date subclass is accepted; other types are rejected before the field changes, so a
    // failed call leaves the old value.
    if (value == null)
      _value = null;
    else if (value instanceof Date)
      _value = (Date) value;
    else
      throw new IllegalArgumentException(
          "Unsupported value '" + value + "' of type '" + value.getClass().getName() + "'.");
  }

  /** Returns the real date.
   * @return java.util.Date or null if the attribute in the CM system has an empty value.
   * @throws IllegalStateException if the dependencies are not valid anymore. See {@link #isValid()}
   * @see #getDisplayValue()
   */
  public Object getEditableValue() {
    ensureValidity();
    return _value;
  }

  /**
   * This method is equivalent to {@link #getEditableValue()} because the date does not need any
   * special treatment to be displayed.
   * @see #getEditableValue()
   */
  public Object getDisplayValue() {
    ensureValidity();
    return _value;
  }

  /* (non-Javadoc)
   * @see com.belbelio.libs.oif.cm.CMAttributeValue#containsMarkup()
   */
  public boolean containsMarkup() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.belbelio.libs.oif.cm.CMAbstractAttributeValue#createXml(org.w3c.dom.Node)
   */
  public Element createXml(Node parent) {
    Document doc = parent.getOwnerDocument();
    // The element is named after the attribute and appended to the parent even when the value is
    // null, leaving an empty element that stands for no date.
    Element element = doc.createElement(getName());
    parent.appendChild(element);
    if (_value != null)
      XMLAPIEncoder.encodeDate(_value, element);
    return element;
  }

  /* (non-Javadoc)
   * @see com.belbelio.libs.oif.cm.CMAttributeValue#copy(com.belbelio.libs.oif.cm.CMContent)
   */
  public CMAttributeValue copy(CMContent content) {
    // The Date is shared with the copy, not cloned, so mutating it through one value affects the
    // other.
    return new CMDateValue(getName(), _value, isInternalAttribute(), content);
  }

  /** Returns a string representation of this attribute. */
  public String toString() {
    return super.toString() + " = " + _value;
  }

}
