package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * An exception that is thrown if an operation on a link was not possible because the link does
 * not exist.
 */
public class LinkDoesNotExistException extends DoesNotExistException {
	private String _linkId;

	/**
	 * @param message	The exception message.
	 */
	public LinkDoesNotExistException(final String message, String linkId) {
		super(message);
		// The id is only checked when assertions are enabled; otherwise null is kept as given.
		assert linkId != null;
		_linkId = linkId;
	}
	
	/**
	 * Returns the persistent unique id of the link that does not exist.
	 * @return	The id of the link that does not exist.
	 */
	public String getLinkId() {
		return _linkId;
	}
}
