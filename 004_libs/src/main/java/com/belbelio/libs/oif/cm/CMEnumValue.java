package com.belbelio.libs.oif.cm;

/**
 * Der Varianttyp "Enum" des Attributtyps
 * {@link CMEnumAttribute} repräsentiert einen String Wert.
 * <br><br>
 * Er erbt von der Basisklasse
 * {@link CMStringBasedValue}.
 */
public class CMEnumValue
    extends CMStringBasedValue {

  CMEnumValue(String name, String value, String displayValue, boolean isInternalAttribute, CMContent content) {
    super(name, value, displayValue, isInternalAttribute, content);
  }

  public boolean containsMarkup() {
    return false;
  }

  /**
   * The copy keeps both the editable and the display string and binds them to the given content.
   */
  public CMAttributeValue copy(CMContent content) {
    return new CMEnumValue(
        getName(),
        (String)getEditableValue(),
        (String)getDisplayValue(),
        isInternalAttribute(),
        content);
  }
}
