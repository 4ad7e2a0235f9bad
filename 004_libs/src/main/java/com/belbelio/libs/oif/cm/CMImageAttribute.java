/*
 * Attribute of kind "image": passes every constructor argument to CMAttribute unchanged and
 * supplies TYPE as the type name.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

/**
 * Attribute of type "image".
 *
 */

public class CMImageAttribute extends CMAttribute
{
	public static final String TYPE = "image";

	public CMImageAttribute(
			String name,
			LocalizedString title,
			LocalizedString displayTitle,
			LocalizedString helpText,
			boolean isSearchableInCM,
			boolean isSearchableInTE,
			List editFieldSpecs)
	{
		super(
				name,
				TYPE,
				title,
				displayTitle,
				helpText,
				isSearchableInCM,
				isSearchableInTE,
				editFieldSpecs);
	}

}
