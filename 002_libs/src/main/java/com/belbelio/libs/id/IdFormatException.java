package com.belbelio.libs.id;

/**
 * Exception to signal that an id factory could not parse a given string
 */
public class IdFormatException extends Exception {
	/**
	 * Checked, so callers of parseId must handle malformed strings.
	 */
	public IdFormatException(String s) {
		super(s);
	}
}
