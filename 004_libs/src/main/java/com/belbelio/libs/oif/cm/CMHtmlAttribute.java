package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * <i>Navi</i> - Represents all informations for an html datatype attribute
 * of a CMS object.
 */
public class CMHtmlAttribute extends CMAttribute {

  /** Type name of the attribute according to the CM. */
  public static final String TYPE = "html";

  /**
   * Creates an html attribute.
   *
   * @param name not null. The name of the new attribute.
   * @param title not null. The logical, fully qualified title of the attribute.
   * @param displayTitle not null. The title displayed to e.g. SACHA users.
   * @param helpText not null. The description of the attribute.
   * @param isSearchableInCM true if the attribute can be searched in the CM.
   * @param isSearchableInTE true if the attribute can be searched in the TE.
   * @param editFieldSpecs a List of {@link CMEditFieldSpec} of the attribute, must not be null.
   */
  public CMHtmlAttribute(String name,
                         LocalizedString title,
                         LocalizedString displayTitle,
                         LocalizedString helpText,
                         boolean isSearchableInCM,
                         boolean isSearchableInTE,
                         List editFieldSpecs) {
    super(name, TYPE, title, displayTitle, helpText, isSearchableInCM, isSearchableInTE,
      editFieldSpecs);
  }

}
