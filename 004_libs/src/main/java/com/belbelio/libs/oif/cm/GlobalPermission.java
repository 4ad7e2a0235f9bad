/*
 * Holds a global permission's name and localized title, both fixed at construction; equality,
 * hashing and string form depend on the name only.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

public class GlobalPermission {

	private String _name;
	private LocalizedString _title;

	GlobalPermission(String name, LocalizedString title) {
		_name = name;
		_title = title;
	}

	public String getName() {
		return _name;
	}

	public LocalizedString getTitle() {
		return _title;
	}

	/**
	 * Two permissions with the same name but different titles count as equal.
	 */
	public boolean equals(Object o) {
		return (o != null)
				&& (o instanceof GlobalPermission)
				&& (((GlobalPermission) o)._name).equals(_name);
	}

	public int hashCode() {
		return _name.hashCode();
	}

	public String toString() {
		return _name;
	}

}
