/*
 * Declares the attribute type "generic", adding no behaviour of its own: the constructor forwards
 * every argument to CMAttribute together with a fixed type string.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * The class for the attribute type "Generic".
 */

public class CMGenericAttribute extends CMAttribute {

	public static final String TYPE = "generic";

	public CMGenericAttribute(String name,
	    LocalizedString title,
	    LocalizedString displayTitle,
	    LocalizedString helpText,
      boolean isSearchableInCM,
	    boolean isSearchableInTE,
	    List editFieldSpecs) {
      
      // TYPE is passed as the second argument, so callers cannot choose the type string.
      super(name, TYPE, title, displayTitle, helpText,
	    isSearchableInCM, isSearchableInTE, editFieldSpecs);
  }
}
