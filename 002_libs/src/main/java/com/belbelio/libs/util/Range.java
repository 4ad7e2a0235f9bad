package com.belbelio.libs.util;

/**
 * A range is defined by a location and a length.
 * 
 * <p>
 * The location is a 0-based offset, the length describes the range, which may have a length of 0.
 * </p>
 *
 */
public class Range {

  /**
   * No checks are made; negative or overflowing values are stored as given.
   */
  private int _location;
  private int _length;

  public Range() {
  }

  /**
   * location is a 0-based offset; length may be 0 for an empty range.
   */
  public Range(int location, int length) {
    _location = location;
    _length = length;
  }

  public int getLocation() {
    return _location;
  }

  public void setLocation(int location) {
    _location = location;
  }

  public int getLength() {
    return _length;
  }

  public void setLength(int length) {
    _length = length;
  }

  /**
   * Only for display, e.g. "(location: 3, length: 0)".
   */
  public String toString() {
    return new StringBuffer().append("(location: ").append(_location).append(", length: ").append(
      _length).append(")").toString();
  }

}
