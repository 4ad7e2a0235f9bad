package com.belbelio.libs.search;

/**
 * Thrown when a search cannot be run or its configuration cannot be read.
 */
public class SearchException extends Exception {

	public SearchException(String message, Throwable cause) {
		super(message, cause);
	}

}
