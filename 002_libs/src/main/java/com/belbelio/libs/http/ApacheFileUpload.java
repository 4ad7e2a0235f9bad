package com.belbelio.libs.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

/**
 * This is a wrapper for the org.apache.commons.fileupload library.
 *
 */
public class ApacheFileUpload implements Upload {
    private FileItem _item;

    /**
     * @param item the uploaded file item to wrap
     */
    public ApacheFileUpload(FileItem item) {
        _item = item;
    }

    /**
     * @see com.belbelio.libs.fileutil.Upload#getFieldname()
     */
    public String getFieldname() {
        // Gives the name of the form field, not the name of the uploaded file.
        return _item.getFieldName();
    }

    /**
     * @see com.belbelio.libs.fileutil.Upload#getFilename()
     */
    public String getFilename() {
        // Returns the file name as the client sent it; depending on the browser, this may include
        // a path.
        return _item.getName();
    }

    /**
     * @see com.belbelio.libs.fileutil.Upload#getBytes()
     */
    public byte[] getBytes() {
        // Loads the whole upload into memory even when the item is stored on disk.
        return _item.get();
    }

    public InputStream getInputStream() throws IOException {
        return _item.getInputStream();
    }
    public void delete() {
        // Removes the stored content, including any temporary file on disk; the item's data should
        // not be read after this.
        _item.delete();
    }

    /**
     * @see com.belbelio.libs.fileutil.Upload#getContentType()
     */
    public String getContentType() {
        return _item.getContentType();
    }

    /**
     * @see com.belbelio.libs.fileutil.Upload#getSize()
     */
    public long getSize() {
        return _item.getSize();
    }

    /**
     * For debugging.
     * {@inheritDoc}
     */
    public String toString() {
        // For example, a field "doc" holding "a.pdf" prints as "doc=a.pdf".
        return getFieldname() + "=" + getFilename();
    }
}
