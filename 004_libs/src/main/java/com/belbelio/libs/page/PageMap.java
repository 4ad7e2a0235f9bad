package com.belbelio.libs.page;

/**
 * This interface stands for a map that is used by the
 * {@link PageManager page manager} to convert a page name into
 * a page class.
 *
 */
public interface PageMap {

  /**
   * Returns the class of the page with the given name.
   *
   * @param name page name.
   */
  Class get(String name);
}
