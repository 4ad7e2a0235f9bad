/*
 * Declares a content-model attribute whose type string is always "markdown"; every other setting
 * goes unchanged to CMAttribute.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

public class CMMarkdownAttribute extends CMAttribute {

  public CMMarkdownAttribute(
      String name,
      LocalizedString title,
      LocalizedString displayTitle,
      LocalizedString helpText,
      boolean isSearchableInCM,
      List<CMEditFieldSpec> editFieldSpecs) {
    // The type argument is fixed here, so callers cannot choose another one.
    super(name, "markdown", title, displayTitle, helpText, isSearchableInCM,
        editFieldSpecs);
  }
}
