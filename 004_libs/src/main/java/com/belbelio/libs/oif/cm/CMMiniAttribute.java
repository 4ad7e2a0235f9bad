package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.DisplayableNpsObject;

/**
 * Value object representation for attribute types.
 */
public interface CMMiniAttribute extends DisplayableNpsObject {

  /**
   * Read-only view of an attribute definition: name, titles and CM searchability.
   */
  String getName();
  LocalizedString getTitle();
  LocalizedString getDisplayTitle();

  /**
   * Returns whether this attribute is searchable through the CM.
   */
  boolean isSearchableInCM();
}
