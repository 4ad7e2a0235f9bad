package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Collections;
import java.util.List;

/**
 * <i>Navi</i> - Represent an attribute in a CMS, which accepts only values
 * from a determinable set.
 * Two lists specify which values are possible:
 * The 'enumAttributeValues' and the corresponding 'enumAttributeValuesTitles'.
 * 
 *
 */
public class CMEnumAttribute extends CMAttribute {

  /** The type identifier of enum attributes. */
  public static final String TYPE = "enum";

  /** List of possible values. */
  private final List possibleValues;

  /** List of titles of possible values. Corresponding to the {@link #possibleValues} list. */
  private final List possibleValuesTitles;

  /**
   * Creates an enum attribute.
   *
   * @param name not null. The name of the new attribute.
   * @param title not null. The logical, fully qualified title of the attribute.
   * @param displayTitle not null. The title displayed to e.g. SACHA users.
   * @param helpText not null. The description of the attribute.
   * @param isSearchableInCM true if the attribute can be searched in the CM.
   * @param isSearchableInTE true if the attribute can be searched in the TE.
   * @param editFieldSpecs a List of {@link CMEditFieldSpec} of the attribute, must not be null.
   * @param possibleValues all possible values, not null but may be empty.
   * @param possibleValuesTitles a list with titles to all possible values, may be null.
   */
  public CMEnumAttribute(String name,
                         LocalizedString title,
                         LocalizedString displayTitle,
                         LocalizedString helpText,
                         boolean isSearchableInCM,
                         boolean isSearchableInTE,
                         List editFieldSpecs,
                         List possibleValues,
                         List possibleValuesTitles) {
    this(name, TYPE, title, displayTitle, helpText, isSearchableInCM, isSearchableInTE,
      editFieldSpecs, possibleValues, possibleValuesTitles);
  }

  /**
   * Creates an enum attribute.
   * Should be only used by subclasses.
   *
   * @param name not null. The name of the new attribute.
   * @param title not null. The logical, fully qualified title of the attribute.
   * @param displayTitle not null. The title displayed to e.g. SACHA users.
   * @param helpText not null. The description of the attribute.
   * @param isSearchableInCM true if the attribute can be searched in the CM.
   * @param isSearchableInTE true if the attribute can be searched in the TE.
   * @param editFieldSpecs a List of {@link CMEditFieldSpec} of the attribute, must not be null.
   * @param possibleValues all possible values, not null but may be empty.
   * @param possibleValuesTitles a list with titles to all possible values, may be null.
   */
  protected CMEnumAttribute(String name,
                       String type,
                       LocalizedString title,
                       LocalizedString displayTitle,
                       LocalizedString helpText,
                       boolean isSearchableInCM,
                       boolean isSearchableInTE,
                       List editFieldSpecs,
                       List possibleValues,
                       List possibleValuesTitles) {
    super(name, type, title, displayTitle, helpText, isSearchableInCM, isSearchableInTE,
          editFieldSpecs);
    // possibleValues must not be null, or unmodifiableList throws NullPointerException.
    this.possibleValues = Collections.unmodifiableList(possibleValues);
    if (possibleValuesTitles != null) {
      // Titles must match the values one to one by index; a size mismatch fails construction
      // before any titles are stored.
      if (possibleValuesTitles.size() != possibleValues.size())
        throw new IllegalArgumentException("The lists of the possible values and their titles do" +
            " not have equal length. values = " + possibleValues + ", titles = " +
            possibleValuesTitles);
      this.possibleValuesTitles = Collections.unmodifiableList(possibleValuesTitles);
    } else
      this.possibleValuesTitles = null;
  }

  /**
   * Returns the CM IDs of all possible values
   * @return a list of IDs of all possible values, not null.
   */
  public List getPossibleValues() {
    ensureValidity();
    return possibleValues;
  }

  /** Returns a list of titles of valid values for this attribute.
   * Corresponds to the list of IDs in the content type object.
   * @return a list of values for enum attributes.
   */
  public List getPossibleValuesTitles() {
    ensureValidity();
    return possibleValuesTitles;
  }

  public boolean isEditable() {
    // An enum with no possible values is never editable, whatever the base class says.
    if (getPossibleValues().size() == 0) return false;
    return super.isEditable();
  }
}
