package com.belbelio.libs.search;

import com.belbelio.libs.xmlapi.XMLAPICode;

/**
 * Thrown when a search cannot be run or its configuration cannot be read; when the search server
 * answers with an error, its error stack is kept.
 */
public class SearchException extends Exception {

	private XMLAPICode.ErrorStack _errorStack;

	/**
	 * The error stack stays null here, because the failure did not come as a server answer.
	 */
	public SearchException(String message, Throwable cause) {
		super(message, cause);
	}

	public SearchException(String message, XMLAPICode.ErrorStack errorStack) {
		// There is no cause; the server's error stack carries the details.
		super(message);
		_errorStack = errorStack;
	}

	/**
	 * Null unless the server answered with an error stack.
	 */
	public XMLAPICode.ErrorStack getErrorStack() {
		return _errorStack;
	}

}
