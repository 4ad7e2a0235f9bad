/*
 * Attribute description for multiple selection that forwards every argument to CMEnumAttribute but
 * fixes the type to TYPE, so a caller cannot choose another type string.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * Description of an attribute that is used for multiple selection purposes.
 */
public class CMMultiEnumAttribute extends CMEnumAttribute {

	/**
	 * Type string the constructor passes to the superclass.
	 */
	public static final String TYPE = "multienum";

	public CMMultiEnumAttribute(final String name, final LocalizedString title,
	    final LocalizedString displayTitle, final LocalizedString helpText, final boolean isSearchableInCM,
	    final boolean isSearchableInTE, final List editFieldSpecs, final List possibleValues,
	    final List possibleValuesTitles) {
		super(name, TYPE, title, displayTitle, helpText, isSearchableInCM, isSearchableInTE,
		        editFieldSpecs, possibleValues, possibleValuesTitles);
	}

}
