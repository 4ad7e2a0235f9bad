/*
 * Gives a lightweight handle to an attribute, identified only by its name. Equality, hashing,
 * ordering and the identifier all come from that name, so two handles for the same name are
 * interchangeable. Fetching and cache refresh go through the manager the handle was built with.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.OifException;

public final class CMAttributeHandle implements Comparable, CMRtcHandle {
  private final String _attributeName;
  private final CMRtcManager _manager;

  /**
   * The handle is created only inside this package, by the manager. The name must be non-null and
   * non-empty, which is checked only when assertions are enabled.
   */
  CMAttributeHandle(CMRtcManager manager, String attributeName) {
    _manager = manager;
    _attributeName = attributeName;
    assert attributeName != null;
    assert !"".equals(attributeName);
  }

  public String getAttributeName() {
    return _attributeName;
  }

  public CMMiniAttribute fetchMiniAttribute() throws AttributeDoesNotExistException,
      OifException {
    return _manager.fetchMiniAttribute(_attributeName);
  }

  public CMAttribute fetchAttribute() throws AttributeDoesNotExistException, OifException {
    return _manager.fetchAttribute(_attributeName);
  }

  public CMAttribute fetchAttribute(CMObjClass objClass)
      throws AttributeDoesNotExistException, OifException {
    return _manager.fetchAttribute(_attributeName, objClass);
  }

  public String toString() {
    return new StringBuffer().append("Attribute: ").append(getAttributeName()).toString();
  }

  public boolean equals(Object object) {
    return object != null && object instanceof CMAttributeHandle
        && ((CMAttributeHandle) object)._attributeName.equals(_attributeName);
  }

  public int hashCode() {
    return _attributeName.hashCode();
  }

  /**
   * The argument is cast without a check, so anything but a handle throws ClassCastException.
   * Ordering by name matches equals.
   */
  public int compareTo(Object o) {
    return getAttributeName().compareTo(((CMAttributeHandle) o).getAttributeName());
  }

  /**
   * The displayable form of an attribute is its mini attribute.
   */
  public DisplayableNpsObject fetchDisplayableNpsObject() throws OifException, DoesNotExistException {
    return fetchMiniAttribute();
  }

  public String getIdentifier() {
    return getAttributeName();
  }

  /**
   * Drops the manager's stored entry for this name, so the next fetch goes back to the manager.
   */
  public void refresh() {
    _manager.forgetAttribute(_attributeName);
  }
}
