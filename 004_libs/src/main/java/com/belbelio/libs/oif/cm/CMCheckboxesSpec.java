/*
 * Edit field specification whose type identifier is the fixed keyword "checkboxes".
 */
package com.belbelio.libs.oif.cm;

public class CMCheckboxesSpec extends CMEditFieldSpec {

    public String getTypeIdentifier() {
        return "checkboxes";
    }

}
