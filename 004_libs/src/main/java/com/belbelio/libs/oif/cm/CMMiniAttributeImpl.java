/*
 * Immutable description of an attribute with a name, a title, a display title and a
 * CM-searchability flag, all fixed at construction. Its identifier is the name and its label is
 * the display title, so the plain title is reachable only through getTitle.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

class CMMiniAttributeImpl implements CMMiniAttribute {

	private final String _name;

	private final LocalizedString _title;

	private final LocalizedString _displayTitle;

	private final boolean _isSearchableInCM;

	CMMiniAttributeImpl(final String name, final LocalizedString title,
			final LocalizedString displayTitle, final boolean isSearchableInCM) {

		// These checks run only when assertions are enabled; otherwise null arguments are stored
		// as given.
		assert (name != null);
		assert (title != null);
		assert (displayTitle != null);

		_name = name;
		_title = title;
		_displayTitle = displayTitle;
		_isSearchableInCM = isSearchableInCM;
	}

	public String getName() {
		return _name;
	}

	public LocalizedString getTitle() {
		return _title;
	}

	public LocalizedString getDisplayTitle() {
		return _displayTitle;
	}

	public boolean isSearchableInCM() {
		return _isSearchableInCM;
	}

	public String getIdentifier() {
		return _name;
	}

	public LocalizedString getLabel() {
		return _displayTitle;
	}

}
