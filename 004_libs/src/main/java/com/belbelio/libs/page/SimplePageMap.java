package com.belbelio.libs.page;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple page map that stores a collection of {@link Class page
 * classes} in a map.
 */
public class SimplePageMap implements PageMap {

  /**
   * The map that contains all page-class definitions. The keys of this map are
   * {@link String strings} and represent the identity of a page. The values of
   * the map are {@link Class class objects} of the pages.
   */
  private Map classesForNames = new HashMap();


  /**
   * Gets the page class for the specified name. For efficiency reasons, this
   * method does not check, whether the name is not <code>null</code>. If a
   * <code>null</code> is specified, it is assumed, that the map does not
   * contain the name and <code>null</code> is returned.
   *
   * @param name the name, which identifies a single page. If a <code>null</code>
   * reference is specified, the return value will be <code>null</code> as well.
   * @return if the specified name was successfully mapped to a class name, this
   * method returns the corresponding {@link Class class object}. Otherwise,
   * <code>null</code> is returned.
   */
  public Class get(String name) {
    // HashMap accepts a null key, so a null name returns null unless a page was added under null.
    return (Class)classesForNames.get(name);
  }


  /**
   * Adds an entry to the page map. The specified name has to be unique. If it
   * is not, an
   * {@link IllegalArgumentException IllegalArgumentException} will be
   * thrown.
   *
   * @param name the name of the page. This may be used by other classes to
   * identify the type of page to be displayed in a given situation.
   * Uniqueness of the <code>name</code> attribute is mandatory.
   * @param pageClass the page class.
   * @throws IllegalArgumentException If an entry with the specified name already
   * exists.
   */
  public void add(String name, Class pageClass) {
    // The check uses get, so a name that was added with a null class counts as absent and can be
    // added again.
    if (classesForNames.get(name) != null)
      throw new IllegalArgumentException(
        "The map contains already an entry " +
        "with name '" + name + "'."
      );
    classesForNames.put(name, pageClass);
  }


  public String toString() {
    // String.valueOf prints the map as {name=class, ...}.
    return String.valueOf(classesForNames);
  }

}
