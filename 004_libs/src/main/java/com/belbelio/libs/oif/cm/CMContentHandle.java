/*
 * A lightweight handle that names a content by id and holds no content state of its own. Each
 * fetch method delegates to the CMObjectManager with that id, so every call goes back to the
 * manager. Equality and hash code depend only on the content id, so two handles with the same id
 * compare equal even if they hold different managers.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * A pointer to a CMContent.
 */
public final class CMContentHandle {

    private final String contentId;
    private final CMObjectManager manager;


    CMContentHandle(CMObjectManager manager, String contentId) {
        this.manager = manager;
        this.contentId = contentId;
        // The asserts run after assignment and only when assertions are enabled; otherwise a null
        // or empty id is accepted.
        assert contentId != null;
        assert !"".equals(contentId);
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * Returns whatever the manager has cached for this id and does not fetch.
     */
    public CMContent getCachedContent() {
        return manager.getCachedContent(contentId);
    }

    public CMContent fetchContent()
            throws ContentDoesNotExistException, OifException, ObjectDoesNotExistException {
        return manager.fetchContent(contentId);
    }

    public CMDetailedContent fetchDetailedContent()
            throws OifException, ContentDoesNotExistException, 
            ObjectDoesNotExistException, LinkDoesNotExistException {
        return manager.fetchDetailedContent(contentId);
    }

    public String fetchHtmlSource(CMHtmlSourceParameters params)
            throws ContentDoesNotExistException, OifException, ObjectDoesNotExistException {
        return manager.fetchHtmlSource(contentId, params);
    }

    public CMContentSortOrder fetchSortOrder() throws ContentDoesNotExistException, OifException {
        return manager.fetchSortOrderForContent(contentId);
    }

    /**
     * Package-private. The given sort order is stored through the manager, and this handle's id is
     * not passed to that call.
     */
    void store(CMContentSortOrder sortOrder)
            throws ContentDoesNotExistException, OifException {
        manager.storeContentSortOrder(sortOrder);
    }

    public CMModifiableContent createModifiableContent()
            throws ContentDoesNotExistException, OifException,
            ObjectDoesNotExistException, LinkDoesNotExistException {
        // Fetches the detailed content from the manager and wraps it, so each call builds a new
        // modifiable content.
        return new CMModifiableContent(manager.fetchDetailedContent(contentId));
    }

    /**
     * Tests for object equality.
     *
     * @return True if the supplied object is another CMContentHandle with the same contentId.
     */
    public boolean equals(Object o) {
        return o != null && o instanceof CMContentHandle
                && ((CMContentHandle)o).contentId.equals(contentId);
    }

    /**
     * Consistent with equals, since both use only contentId.
     */
    public int hashCode() {
        return contentId.hashCode();
    }

    public String toString() {
        return "Content: " + contentId;
    }

}
