package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * An exception that is thrown if an operation on an object was not possible because the object under which 
 * the object is found does not exist.
 */
public class ObjectOnPathDoesNotExistException extends DoesNotExistException {

	
	private String _targetPath;
	private String _errorPath;

	/**
	 * @param targetPath	The path of the requested object.
	 * @param errorPath	The path of the object on the way that can not be read.
	 */
	public ObjectOnPathDoesNotExistException(String targetPath, String errorPath) {
		super("The object "	+ errorPath + " on the path to " + targetPath + " can not be read.");
		assert targetPath != null;
		assert errorPath != null;
		// The failing object must be a prefix of the requested path, for example "/a" on the way
		// to "/a/b".
		assert targetPath.startsWith(errorPath);
		_targetPath = targetPath;
		_errorPath = errorPath;
	}
	

	public String getTargetPath() {
		return _targetPath;
	}

	public String getErrorPath() {
		return _errorPath;
	}
}
