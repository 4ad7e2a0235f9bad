/*
 * Editable copy of object permissions with one setter per permission list, plus one setter that
 * picks the field by name. Each list is stored by reference as passed, not copied.
 */
package com.belbelio.libs.oif.cm;

import java.util.List;

public class CMModifiableObjectPermissions extends CMObjectPermissions {

  public CMModifiableObjectPermissions(final CMObjectPermissions original) {
    super(original);
  }

  public void setPermissionCreateChildren(final List permissionCreateChildren) {
    this.permissionCreateChildren = permissionCreateChildren;
  }

  public void setPermissionWrite(final List permissionWrite) {
    this.permissionWrite = permissionWrite;
  }

  public void setPermissionRead(final List permissionRead) {
    this.permissionRead = permissionRead;
  }

  public void setPermissionRoot(final List permissionRoot) {
    this.permissionRoot = permissionRoot;
  }

  public void setPermissionLiveServerRead(final List permissionLiveServerRead) {
    this.permissionLiveServerRead = permissionLiveServerRead;
  }

  /**
   * The five accepted names are the field names, for example "permissionRead" sets permissionRead.
   * Any other name throws IllegalArgumentException, including null, because equals on a literal
   * returns false for null.
   */
  public void setPermissionWithName(final String permissionName, final List permittedGroups) {
    if ("permissionCreateChildren".equals(permissionName)) {
      permissionCreateChildren = permittedGroups;
    } else if ("permissionWrite".equals(permissionName)) {
      permissionWrite = permittedGroups;
    } else if ("permissionRead".equals(permissionName)) {
      permissionRead = permittedGroups;
    } else if ("permissionRoot".equals(permissionName)) {
      permissionRoot = permittedGroups;
    } else if ("permissionLiveServerRead".equals(permissionName)) {
      permissionLiveServerRead = permittedGroups;
    } else {
      throw new IllegalArgumentException("unhandled permission name '" + permissionName + "'");
    }
  }

}
