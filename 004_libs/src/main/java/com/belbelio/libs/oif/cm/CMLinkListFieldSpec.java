/*
 * Link field spec that adds an extensible flag; the external-targets flag is kept by the parent.
 */
package com.belbelio.libs.oif.cm;

public class CMLinkListFieldSpec extends CMLinkFieldSpec {
  private final boolean _isExtensible;

  CMLinkListFieldSpec(boolean isExtensible, boolean allowExternalTargets) {
    super(allowExternalTargets);
    this._isExtensible = isExtensible;
  }

  public boolean isExtensible() {
    return _isExtensible;
  }
}
