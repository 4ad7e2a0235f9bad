/*
 * Concrete mini object that keeps the edited and released titles passed in at construction and
 * returns them after ensureValidity. The copy constructor copies both titles along with the
 * superclass state. Neither title is checked for null, so a getter can return null if it was built
 * that way.
 */
package com.belbelio.libs.oif.cm;

public class CMMiniObjectImpl extends CMMiniObject {

	private String _editedTitle;

	private String _releasedTitle;

	CMMiniObjectImpl(final CMObjectManager manager, final String id, final String name,
			final String editedTitle, final String releasedTitle, final String path,
			final CMObjectType type, final CMObjectIdPath objectsToRoot, final boolean hasChildren,
			final CMContentHandle editedContent, final CMContentHandle releasedContent,
			final boolean isCommitted, final CMObjClassHandle objClass) {
		super(manager, id, name, path, type, objectsToRoot, hasChildren, editedContent,
				releasedContent, isCommitted, objClass);

		_editedTitle = editedTitle;
		_releasedTitle = releasedTitle;
	}

	protected CMMiniObjectImpl(final CMMiniObjectImpl source) {
		super(source);
		_editedTitle = source._editedTitle;
		_releasedTitle = source._releasedTitle;
	}

	public String getEditedTitle() {
		ensureValidity();
		return _editedTitle;
	}

	public String getReleasedTitle() {
		ensureValidity();
		return _releasedTitle;
	}

}
