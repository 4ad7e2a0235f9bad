/*
 * Edit-field spec whose only behavior is reporting the type identifier "html".
 */
package com.belbelio.libs.oif.cm;

public class CMHtmlEditorSpec extends CMEditFieldSpec {
  public String getTypeIdentifier() {
    return "html";
  }
}
