package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;

/**
 * <i>Navi</i> - A handle to a group of people allowing to perform write access operations on
 * groups of a CM repository.<br>
 * A handle may be get from any object that reference a group in a CM repository like
 * {@link CMContent}s.
 * 
 * 
 * 
 */
public final class CMGroupHandle extends CMPeopleHandle {

  /**
   * Constants for the identifier of a group handle.
   */
  static final String IDENTIFIER_PREFIX = "g";

  /** The name of the group. */
  private final String name;

  /**
   * Creates a new group handle.
   *
   * @param name the name of the group, equivalent to the identifier of the
   *        group
   */
  CMGroupHandle(CMUserManager manager, String name) {
    // The identifier is "g" plus the name, e.g. name "editors" gives "geditors", which sets group
    // identifiers apart from other people handles.
    super(manager, name, IDENTIFIER_PREFIX + name);
    this.name = name;
  }

  /**
   * @return Returns the name of the group represented by this instance,
   *         equivalent to the identifier of the group
   */
  public String getName() {
    return name;
  }

  public CMPeople fetchPeople() throws OifException, DoesNotExistException {
    return fetchGroup();
  }

  public CMGroup fetchGroup() throws GroupDoesNotExistException, OifException {
    return manager.fetchGroup(name);
  }

  /**
   * Returns a string representation of the contents of this handle,
   * exclusively for debugging purposes. The format of the returned
   * <code>String</code> is not defined.
   */
  public String toString() {
    return "Group: " + name;
  }

  public boolean equals(Object object) {
    // Equality uses only the name, not the manager, so handles from different managers with the
    // same name are equal; hashCode agrees.
    return object instanceof CMGroupHandle && name.equals(((CMGroupHandle) object).name);
  }

  public int hashCode() {
    return name.hashCode();
  }

}
