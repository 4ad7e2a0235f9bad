/*
 * Abstract base for a custom command that holds a name and a localized title, and hands out a new
 * CMCustomCommandAccessor bound to the given client on each getAccessor call.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.Locale;

public abstract class CMCustomCommand {

	/**
	 * Localizer constants
	 */
	public static final String LCL_MALFORMED_COMMAND_URL = "malformed_command_url";
	
	private LocalizedString _title;
	private String _name;

	/**
	 * Package-private, so only classes in this package can subclass this type.
	 */
	CMCustomCommand(final String name, final LocalizedString title)
		throws IllegalArgumentException
	{
		_name = name;
		_title = title;
	}

	protected CMCustomCommandAccessor getAccessor(final XMLAPIClient client) {
		return new CMCustomCommandAccessor(client);
	}
	
	public String getName() {
		return _name;
	}

	public String getLocalizedTitle(final String language) {
		// Builds a Locale from the bare language code, e.g. "de" with no country part, and asks
		// the title for that locale.
		return _title.get(new Locale(language));
	}

	public LocalizedString getTitle() {
		return _title;
	}

	public String toString() {
		return new StringBuffer().append("CustomCommand( = ").append(_name).append(", title = ")
				.append(_title).append(")").toString();
	}

}
