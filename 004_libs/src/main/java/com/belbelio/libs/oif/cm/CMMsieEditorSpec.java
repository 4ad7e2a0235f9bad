package com.belbelio.libs.oif.cm;

/**
 * Used for text fields for which the MS Internet Explorer editor should be
 * activated.
 */
public class CMMsieEditorSpec extends CMEditFieldSpec {

	/**
	 * Fixed type identifier for this field kind.
	 */
	public String getTypeIdentifier() {
		return "msie";
	}

}
