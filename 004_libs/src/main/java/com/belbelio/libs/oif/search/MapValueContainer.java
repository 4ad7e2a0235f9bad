package com.belbelio.libs.oif.search;

import java.util.Map;

/**
 * A ValueContainer implementation based on a Map instance. Primarly used for the 
 * storage of dynamic values.
 */
public class MapValueContainer implements ValueContainer {

  /** Contains the values */
  private final Map _values;
  /** A queries can contain a default/parent ValueContainer */
  private final ValueContainer _parent;

  public MapValueContainer(Map values, ValueContainer parent) {
    this._values = values;
    this._parent = parent;
  }

  public Object getValue(String key) throws ParseException {
    Object value = _values.get(key);
    // A null value, whether missing or stored as null, falls through to the parent.
    if (value == null) {
      if (_parent != null) {
        value = _parent.getValue(key);
      }
    }
    return value;
  }

}
