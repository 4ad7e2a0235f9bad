package com.belbelio.libs.fileutil;

import java.io.File;

/**
 * One file uploaded via a web browser.
 */
public class UploadedFile {
    private final File temporaryFile;
    private final String fileName;

    public UploadedFile(String fileName, File temporaryFile) {
        this.fileName = fileName;
        this.temporaryFile = temporaryFile;
    }

    /**
     * Returns the original file name of the file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the temporary file this upload is stored in.
     */
    public File getTemporaryFile() {
        return temporaryFile;
    }

    /**
     * Extracts the extension from the original file name.
     * 
     * @return extension without any leading dot or <code>null</code>
     */
    public String extractExtension() {
        // Splits at the last dot: "a.tar.gz" gives "gz", "name." gives "", ".profile" gives
        // "profile", and no dot gives null. A null fileName throws NullPointerException.
        int lastDotPosition = fileName.lastIndexOf('.');
        if (lastDotPosition >= 0) {
            return fileName.substring(lastDotPosition + 1);
        }
        return null;
    }

    /**
     * Extracts the name without extension from the original file name.
     * 
     * @return name without extension and leading dot or the complete file name
     *         if it does not contain an extension
     */
    public String extractName() {
        int lastDotPosition = fileName.lastIndexOf('.');
        if (lastDotPosition >= 0) {
            // "a.tar.gz" gives "a.tar"; ".profile" gives the empty string.
            return fileName.substring(0, lastDotPosition);
        }
        return fileName;
    }

    public String toString() {
        return new StringBuffer().append("[").append(fileName).append(": ")
                .append(temporaryFile).append("]").toString();
    }

}
