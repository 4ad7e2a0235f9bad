package com.belbelio.libs.oif.cm;

/**
 * <i>Navi</i> - Represents the configuration for external editor usage,
 * if the attribute has a XMLContent or HTML view - first choice.
 *
 *
 */
public class CMExternalEditorSpec extends CMEditFieldSpec {

  /** The type identifier of external editor views: "external". */
  public String getTypeIdentifier() { return "external"; }

}
