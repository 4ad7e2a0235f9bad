package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.AbstractNPSObject;

/**
 * <i>Navi</i> - Base class of all edit field specifications. Each subclass tells the
 * structure of the input view of the attribute. Possible views for an attribute must be configured. 
 * 
 */
public abstract class CMEditFieldSpec extends AbstractNPSObject {

  /** 
   * Returns the identifier for the edit field type. It is used to decide how
   * to parse the <code>CMEditFieldSpec</code> of a <code>CMAttribute</code>
   *
   * @return the identifier for the referenced edit field type, not null.
   */
  public abstract String getTypeIdentifier();

}
