/*
 * Holds the fixed description of one content attribute: its name, type string, localized titles
 * and help text, whether it can be searched in CM and TE, and its list of edit field specs. The
 * subclass constructor sets every value once, and afterwards the values are only read. The spec
 * list decides whether the attribute counts as editable.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.AbstractNPSObject;

import java.util.Collections;
import java.util.List;

public abstract class CMAttribute extends AbstractNPSObject implements CMMiniAttribute {

  private final String _name;
  private final String _type;
  private final LocalizedString _title;
  private final LocalizedString _displayTitle;
  private final LocalizedString _helpText;
  private final List _editFieldSpecs;
  private final boolean _isSearchableInTE;
  private final boolean _isSearchableInCM;

  protected CMAttribute(String name, String type, LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE, List editFieldSpecs) {
    _name = name;
    _type = type;
    _title = title;
    _helpText = helpText;
    _isSearchableInCM = isSearchableInCM;
    _isSearchableInTE = isSearchableInTE;
    // Wrapping stops callers of getEditFieldSpecs from changing the list; a null list stays null,
    // which isEditable treats as not editable.
    _editFieldSpecs = editFieldSpecs != null ? Collections.unmodifiableList(editFieldSpecs) : null;
    _displayTitle = displayTitle;
  }

  public String getType() {
    return _type;
  }

  public String getName() {
    return _name;
  }

  public LocalizedString getTitle() {
    return _title;
  }

  public LocalizedString getDisplayTitle() {
    return _displayTitle;
  }

  /**
   * The label is the display title, not the plain title.
   */
  public LocalizedString getLabel() {
    return getDisplayTitle();
  }

  public LocalizedString getHelpText() {
    return _helpText;
  }

  public List getEditFieldSpecs() {
    return _editFieldSpecs;
  }

  public String toString() {
    return new StringBuffer().append(super.toString()).append(" (type=").append(_type).append(", name=").append(_name).append(", spec=").
        append(_editFieldSpecs).append(")").toString();
  }

  public boolean isSearchableInCM() {
    return _isSearchableInCM;
  }

  public boolean isSearchableInTE() {
    return _isSearchableInTE;
  }

  public String getIdentifier() {
    return getName();
  }

  /**
   * Only the first spec counts: a first CMHiddenFieldSpec makes the attribute read-only, as does a
   * null or empty list, while a hidden spec later in the list has no effect.
   */
  public boolean isEditable() {
    boolean r = false;
    List specs = getEditFieldSpecs();
    if (specs != null && specs.size() > 0) {
      CMEditFieldSpec spec = (CMEditFieldSpec) specs.get(0);
      r = !(spec instanceof CMHiddenFieldSpec);
    }
    return r;
  }
}
