package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * An exception that is thrown if an operation on a object was not possible because the user has no
 * read access to that object.
 */
public class NoReadPermissionException extends OifException {
	private String _objectId;

	/**
	 * @param message	The exception message.
	 */
	public NoReadPermissionException(final String message, String objectId) {
		super(message);
		// Checked only with assertions enabled.
		assert objectId != null;
		_objectId = objectId;
	}
	
	/**
	 * Returns the persistent unique id of the object for which the user has no read permission.
	 * @return	The id of the object for which the user has no read permission.
	 */
	public String getObjectId() {
		return _objectId;
	}
}
