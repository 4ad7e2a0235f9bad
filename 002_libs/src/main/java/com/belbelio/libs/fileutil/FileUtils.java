package com.belbelio.libs.fileutil;

import java.io.File;

/**
 * File system helpers.
 */
public class FileUtils {

	/**
	 * Deletes a file or a directory with everything in it. Failures are ignored.
	 */
	public static void deleteTree(File file) {
		// A null file, a missing file or a failed delete gives no exception.
		org.apache.commons.io.FileUtils.deleteQuietly(file);
	}
}
