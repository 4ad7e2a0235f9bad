package com.belbelio.libs.oif.cm;

/**
 * <i>Navi</i> - Represents the configuration for a hidden field.
 * The field is used internally for technical processes and cannot be viewed or modified by the
 * user. Last choice for editing view, if no else is possible.
 * 
 * 
 */
public class CMHiddenFieldSpec extends CMEditFieldSpec {

  /** The type identifier of hidden fields: "hidden". */
  public String getTypeIdentifier() { return "hidden"; }

}
