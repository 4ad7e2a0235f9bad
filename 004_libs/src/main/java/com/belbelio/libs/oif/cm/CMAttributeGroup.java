/*
 * An immutable, named group of attribute handles with a localized title, a position index and a
 * flag that marks the default group; its name doubles as its identifier.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Collections;
import java.util.List;

public class CMAttributeGroup implements AttributeGroup {

  private final String _name;
  private final LocalizedString _title;
  private final List _attributes;
  private final boolean _isDefaultGroup;
  private final int _index;
  
  CMAttributeGroup(String name, LocalizedString title,
      boolean isDefaultGroup, int index, 
      List attributes) {
    _name = name;
    _title = title;
    _isDefaultGroup = isDefaultGroup;
    _index = index;
    // Wraps the caller's list read-only. A null list throws NullPointerException here, and later
    // changes made through the original list still show through the wrapper.
    _attributes = Collections.unmodifiableList(attributes);
  }
  
  public String getName() {
    return _name;
  }
  
  public LocalizedString getTitle() {
    return _title;
  }
  
  public List getAttributeHandles() {
    return _attributes;
  }
  
  /**
   * True when the group holds no attribute handles.
   */
  public boolean isEmpty() {
    return getAttributeHandles().isEmpty();
  }
  
  public boolean isDefaultGroup() {
    return _isDefaultGroup;
  }

  public int getIndex() {
    return _index;
  }
  
  public String toString() {
    return new StringBuffer().append("Attribute group: name = '").append(_name).append("', title = '").append(_title).append("', index = ").
        append(_index).append(", isDefaultGroup = ").append(_isDefaultGroup).append(", attributes = ").append(_attributes).toString();
  }

  public String getIdentifier() {
    return getName();
  }
}
