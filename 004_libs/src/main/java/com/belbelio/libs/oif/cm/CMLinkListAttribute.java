/*
 * Attribute definition of type "linklist" that forwards all its settings to CMAttribute with the
 * fixed TYPE and reports itself as always editable.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

public class CMLinkListAttribute extends CMAttribute {
  public static final String TYPE = "linklist";

  public CMLinkListAttribute(
      String name,
      LocalizedString title,
      LocalizedString displayTitle,
      LocalizedString helpText,
      boolean isSearchableInCM,
      boolean isSearchableInTE,
      List editFieldSpecs) {
    // TYPE is passed as the second argument, so callers of this constructor cannot choose another
    // type.
    super(
        name,
        TYPE,
        title,
        displayTitle,
        helpText,
        isSearchableInCM,
        isSearchableInTE,
        editFieldSpecs);
  }

  public boolean isEditable() {
    return true;
  }
}
