package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * An exception that is thrown if an operation on an obj class was not possible because the obj class does
 * not exist.
 */
public class ObjClassDoesNotExistException extends DoesNotExistException {
	private String _objClassName;

	/**
	 * @param message	The exception message.
	 */
	public ObjClassDoesNotExistException(final String message, String objClassName) {
		super(message);
		// Checked only with assertions enabled; the name is reported back by getObjClassName.
		assert objClassName != null;
		_objClassName = objClassName;
	}
	
	/**
	 * Returns the name of the obj class that does not exist.
	 * @return	The name of the obj class that does not exist.
	 */
	public String getObjClassName() {
		return _objClassName;
	}
	
}
