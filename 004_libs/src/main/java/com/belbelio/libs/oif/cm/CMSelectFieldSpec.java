/*
 * Edit field spec identified as "select" that records, fixed at construction, whether the field
 * requires input.
 */
package com.belbelio.libs.oif.cm;

public class CMSelectFieldSpec extends CMEditFieldSpec {

    public String getTypeIdentifier() {
        return "select";
    }

    private final boolean isInputRequired;

    CMSelectFieldSpec(boolean isInputRequired) {
        this.isInputRequired = isInputRequired;
    }

    public boolean isInputRequired() {
        return isInputRequired;
    }

}
