/*
 * Edit field spec whose type identifier is "radio"; it adds no state.
 */
package com.belbelio.libs.oif.cm;

public class CMRadiobuttonsSpec extends CMEditFieldSpec {

    public String getTypeIdentifier() {
        return "radio";
    }

}
