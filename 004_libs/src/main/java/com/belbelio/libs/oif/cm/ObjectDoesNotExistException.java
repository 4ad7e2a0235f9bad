package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * An exception that is thrown if an operation on an object was not possible because the object does
 * not exist.
 */
public class ObjectDoesNotExistException extends DoesNotExistException {
	private String _objectId;

	/**
	 * @param message	The exception message.
	 */
	public ObjectDoesNotExistException(final String message, String objectId) {
		super(message);
		// Checked only with assertions enabled.
		assert objectId != null;
		_objectId = objectId;
	}
	
	/**
	 * Returns the persistent unique id of the object that does not exist.
	 * @return	The id of the object that does not exist.
	 */
	public String getObjectId() {
		return _objectId;
	}
}
