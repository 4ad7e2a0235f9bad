/*
 * Reports a name that is already in use, and keeps that name for getName and toString.
 */
package com.belbelio.libs.htmlgui;

public class NameAlreadyUsedException extends ViewException {

	/**
	 * Simple error messages
	 */
	private static final String LCL_NAME_ALREADY_USED =
		"name_already_used";
	
	private String name;
	
	public NameAlreadyUsedException(String name) {
		// The name is passed as the only argument to the localized message key.
		super(LCL_NAME_ALREADY_USED, new Object[] {name});
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return "Name '" + name + "' already used.";
	}
}
