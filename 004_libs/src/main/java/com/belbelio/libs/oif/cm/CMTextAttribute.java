/*
 * Declares an attribute of type "text" by passing the fixed TYPE identifier and the remaining
 * settings unchanged to CMAttribute.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

public class CMTextAttribute extends CMAttribute {

        /**
         * Identifier that every instance hands to CMAttribute as its type.
         */
        public static final String TYPE = "text";

	public CMTextAttribute(String name, LocalizedString title, LocalizedString displayTitle,
			LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
            List editFieldSpecs) {
        super(name, TYPE,  title, displayTitle,
                helpText, isSearchableInCM, isSearchableInTE,
                editFieldSpecs);
    }
}
