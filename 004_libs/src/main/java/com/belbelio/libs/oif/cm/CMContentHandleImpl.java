/*
 * A lightweight handle that holds only a content ID and the manager, and sends its fetch,
 * sort-order and refresh calls to that manager with the ID. It keeps no content itself, so each
 * call's result depends on the manager's state at that moment. Handles compare by identifier, so
 * two handles for the same ID are equal however they were made.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/**
 * Handle to a content, identified by its ID.
 */
public final class CMContentHandleImpl implements CMContentHandle {
	private final String _contentId;
	private final CMObjectManager _manager;

	CMContentHandleImpl(CMObjectManager manager, String contentId) {
		// These checks run only with assertions enabled; without them a null ID is stored and
		// reaches hashCode, which calls a method on it.
		assert contentId != null; // Be strict on content IDs.
		assert !("".equals(contentId)); // Empty content IDs are usually unintended.

		_manager = manager;
		_contentId = contentId;
	}

	public CMContent getCachedContent() {
		return _manager.getCachedContent(_contentId);
	}

	public CMContent fetchContent()
			throws ContentDoesNotExistException, OifException, ObjectDoesNotExistException {
		return _manager.fetchContent(_contentId);
	}

	public CMDetailedContent fetchDetailedContent() throws OifException, ContentDoesNotExistException,
																							 ObjectDoesNotExistException, LinkDoesNotExistException
	{
		return _manager.fetchDetailedContent(_contentId);
	}

	public String fetchHtmlSource(CMHtmlSourceParameters parameterSet) throws ContentDoesNotExistException, OifException,
																			  ObjectDoesNotExistException
	{
		return _manager.fetchHtmlSource(_contentId, parameterSet);
	}

	public CMContentSortOrder fetchSortOrder()
			throws ContentDoesNotExistException, OifException {
		return _manager.fetchSortOrderForContent(_contentId);
	}

	public void store(CMContentSortOrder sortOrder)
			throws ContentDoesNotExistException, OifException {
		// Only the sort order is passed on; this handle's ID is not given to the manager here.
		_manager.storeContentSortOrder(sortOrder);
	}

	public CMModifiableContent createModifiableContent() throws ContentDoesNotExistException,
			  OifException, ObjectDoesNotExistException, LinkDoesNotExistException {
		// The modifiable wrapper is built from freshly fetched detailed content, not from the
		// cached copy.
		return new CMModifiableContentImpl(_manager.fetchDetailedContent(_contentId));
	}

	public boolean equals(Object object) {
		// Any CMContentHandle implementation with an equal identifier counts as equal, and
		// hashCode uses the same ID string, so the two stay consistent.
		return object instanceof CMContentHandle &&
			   ((CMContentHandle) object).getIdentifier().equals(getIdentifier());
	}

	public int hashCode() {
		return _contentId.hashCode();
	}

	public String toString() {
		return "Content: " + _contentId;
	}

	public void refresh() {
		// Refreshing only drops the manager's entry for this ID; this handle keeps no state that
		// needs resetting.
		_manager.forgetContent(_contentId);
	}

	public String getIdentifier() {
		return _contentId;
	}
}
