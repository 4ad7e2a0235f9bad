/*
 * Attribute of type "signature" that passes its name, titles, help text and search flags through
 * to CMAttribute, with null as the final argument.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

public class CMSignatureAttribute
extends CMAttribute {

    public static final String TYPE = "signature";

    public CMSignatureAttribute(
        String name,
        LocalizedString title,
        LocalizedString displayTitle,
        LocalizedString helpText,
        boolean isSearchableInCM,
        boolean isSearchableInTE) {

        super(
            name,
            TYPE,
            title,
            displayTitle,
            helpText,
            isSearchableInCM,
            isSearchableInTE,
            null);
    }

}
