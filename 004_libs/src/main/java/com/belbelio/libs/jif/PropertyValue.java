package com.belbelio.libs.jif;

/**
 * Holds the value of a property.
 */
public class PropertyValue {
  /**
   * Both fields are final, so equals and hashCode stay stable for the lifetime of the object.
   */
  private final String _type;
  private final Object _value;

  /**
   * The type of a property indicates how it is saved in dms.
   * @param type the type of the property
   * @param theValue
   */
  public PropertyValue(String type, Object theValue) {
    _type = type;
    _value = theValue;
  }

  /**
   * @see PropertyValue#PropertyValue(String, Object)
   * @return the type of this property
   */
  public String getType() {
    return _type;
  }

  /**
   * @return the value of this property
   */
  public Object getValue() {
    return _value;
  }

  /**
   * Comparing with an object of another type throws ClassCastException, and null throws
   * NullPointerException, instead of returning false.
   */
  public boolean equals(Object other) throws ClassCastException {
    PropertyValue value = (PropertyValue) other;
    // A null type causes a NullPointerException. Null values are equal to each other.
    return _type.equals(value._type) &&
        (_value == null ? value._value == null : _value.equals(value._value));
  }

  public int hashCode() {
    // Consistent with equals. A null value contributes 0, so the hash is then just the type's
    // hash.
    return _type.hashCode() ^ (_value == null ? 0 : _value.hashCode());
  }

  /**
   * Returns the content of the internal structure.
   * @return String representation
   */
  public String toString() {
    return "(type=" + _type + ", value = " + _value + ")";
  }
}
