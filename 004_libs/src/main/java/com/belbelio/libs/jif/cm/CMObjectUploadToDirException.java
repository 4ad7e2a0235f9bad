/*
 * Exception whose message key marks an upload to a directory. It holds the object class for an
 * empty publication, a charset, a temporary directory and a list of file names, and each getter
 * returns its value unchanged.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.util.LocalizableException;

import java.util.List;

public class CMObjectUploadToDirException extends LocalizableException {
	private static final String LCL_UPLOADED_TO_DIR =
		"uploaded_to_dir";
	
	private String objClassForEmptyPub;
	private String charset;
	private String tmpDir;
	/**
	 * The list reference is stored as passed, so later changes made by the creator show through
	 * getFileNames.
	 */
	private List fileNames;

	public CMObjectUploadToDirException(
			String objClassForEmptyPub,
			String charset,
			String tmpDir, List fileNames) {
		
		super(LCL_UPLOADED_TO_DIR);
		
		this.objClassForEmptyPub =  objClassForEmptyPub;
		this.charset = charset;
		this.tmpDir = tmpDir;
		this.fileNames = fileNames;
	}
	
	public String getObjClassForEmptyPub() {
		
		return objClassForEmptyPub;
	}
	
	public String getTmpDir() {
		
		return tmpDir;
	}

	public List getFileNames() {

		return fileNames;
	}

	public String getCharset() {
		
		return charset;
	}
}
