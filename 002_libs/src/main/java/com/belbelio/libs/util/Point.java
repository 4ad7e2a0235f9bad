package com.belbelio.libs.util;

/**
 * (Immutable) data structure representing a Point: a 2-dimensional point with x and y
 * coordinates.
 *
 */
public class Point {

  /** the x-coordinate. */
  public final int x;

  /** the y-coordinate. */
  public final int y;

  /**
   * Create a new point.
   *
   * @param x x-coordinate.
   * @param y y-coordinate.
   */
  public Point(int x, int y) {
    // Both fields are final, so a Point cannot change after construction.
    this.x = x;
    this.y = y;
  }
}
