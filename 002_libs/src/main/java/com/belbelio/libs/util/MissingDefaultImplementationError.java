package com.belbelio.libs.util;

/**
 * This error signals that a method is called for which an appropriate default
 * implementation is missing.
 */
public class MissingDefaultImplementationError extends Error {

	private static final long serialVersionUID = -2745988623574976153L;

	/**
	 * An Error, not an exception, so ordinary catch blocks for Exception do not catch it.
	 */
	public MissingDefaultImplementationError(String message, Throwable cause) {
		super(message, cause);
	}

	public MissingDefaultImplementationError(String message) {
		super(message);
	}

}
// vim: set et sws=8 sts=4 ts=8 sw=4:
