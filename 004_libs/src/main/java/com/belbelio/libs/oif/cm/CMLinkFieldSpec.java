/*
 * Edit-field spec for link fields, type "linkfield", with a construction-time flag saying whether
 * external targets are allowed.
 */
package com.belbelio.libs.oif.cm;

public class CMLinkFieldSpec extends CMEditFieldSpec {

  public String getTypeIdentifier() {
    return "linkfield";
  }

  private final boolean _allowExternalTargets;

  CMLinkFieldSpec(boolean allowExternalTargets) {
    this._allowExternalTargets = allowExternalTargets;
  }

  public boolean areExternalTargetsAllowed() {
    return _allowExternalTargets;
  }
}
