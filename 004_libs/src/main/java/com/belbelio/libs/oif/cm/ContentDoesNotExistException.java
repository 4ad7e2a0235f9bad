package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * <p>This exception is thrown when a content with the specified id is not found.</p>
 */
public class ContentDoesNotExistException extends DoesNotExistException
{
    private String _contentId;

    public ContentDoesNotExistException(String message, String contentId) {
        super(message);
        // The id must not be null, but this is only checked when assertions are enabled.
        assert contentId != null;
        _contentId = contentId;
    }

    /**
     * <p>Returns the id of the content that cannot be found.</p>
     */
    public String getContentId() {
        return _contentId;
    }
}
