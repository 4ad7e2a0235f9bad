package com.belbelio.libs.oif.cm;

/**
 * Describes the internal editor, a text area of 80 columns and 5 rows.
 */
public class CMInternalEditorSpec extends CMTextAreaSpec
{

  public String getTypeIdentifier()
  {
    return "internal";
  }

  /**
   * Sets 80 columns and 5 rows; the third argument is true, unlike most other specs here.
   */
  CMInternalEditorSpec()
  {
    super(80, 5, true);
  }

}
