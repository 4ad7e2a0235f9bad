/*
 * Holds the state of a lightweight object on top of CMMicroObject: a child flag, edited and
 * released content handles, a commit flag and an object class handle. The child flag starts from
 * the constructor value and is recalculated each time the inherited child handle list or its
 * completeness mark is updated. Most getters call ensureValidity before returning, and loading
 * children is delegated to the object manager with this object as the parent.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.List;

public abstract class CMMiniObject extends CMMicroObject {

	/**
	 * Not final because checkChildren overwrites the initial value once the child handles show the
	 * real answer.
	 */
	private boolean _hasChildren;

	private final CMContentHandle _editedContent;

	private final CMContentHandle _releasedContent;

	private final boolean _isCommitted;

	protected CMObjClassHandle _objClass;

	private boolean _childrenFetched;

	CMMiniObject(final CMObjectManager manager, final String id, final String name,
			final String path, final CMObjectType type, final CMObjectIdPath objectsToRoot,
			final boolean hasChildren, final CMContentHandle editedContent,
			final CMContentHandle releasedContent, final boolean isCommitted,
			final CMObjClassHandle objClass) {
		super(manager, id, name, path, type, objectsToRoot);

		assert (type != null);
		assert (objClass != null);

		_editedContent = editedContent;
		_releasedContent = releasedContent;
		_hasChildren = hasChildren;
		_isCommitted = isCommitted;
		_objClass = objClass;
		_childrenFetched = false;
	}

	protected CMMiniObject(final CMMiniObject source) {
		super(source);
		_hasChildren = source._hasChildren;
		_editedContent = source._editedContent;
		_releasedContent = source._releasedContent;
		_isCommitted = source._isCommitted;
		_objClass = source._objClass;
		_childrenFetched = source._childrenFetched;
	}

	public abstract String getEditedTitle() throws OifException;

	public abstract String getReleasedTitle() throws OifException;

	public final boolean hasChildren() {
		ensureValidity();
		return _hasChildren;
	}

	void setChildrenListIsKnownToBeComplete(final boolean knownToBeComplete) {
		super.setChildrenListIsKnownToBeComplete(knownToBeComplete);
		checkChildren();
	}

	/**
	 * The flag changes only when the evidence is conclusive: a list marked complete, or a
	 * non-empty list. For example, an object built with hasChildren true that then receives an
	 * empty list not yet marked complete keeps true. Once that list is marked complete, the flag
	 * becomes false.
	 */
	private void checkChildren() {
		if (isChildrenListKnownToBeComplete()
				|| (getChildHandles() != null && !getChildHandles().isEmpty())) {
			_hasChildren = !getChildHandles().isEmpty();
		}
	}

	void setChildHandles(final List handles) {
		super.setChildHandles(handles);
		checkChildren();
	}

	public List fetchChildren() throws OifException {
		return _manager.fetchChildren(this, true);
	}

	/**
	 * Also true for committed objects, because a committed object still carries an edited content
	 * handle; isEdited excludes those.
	 */
	public boolean isEditedOrCommitted() {
		ensureValidity();
		return (_editedContent != null);
	}

	public boolean isEdited() {
		ensureValidity();
		return (_editedContent != null && !_isCommitted);
	}

	public CMContentHandle getEditedContentHandle() {
		ensureValidity();
		return _editedContent;
	}

	public boolean isReleased() {
		ensureValidity();
		return (_releasedContent != null);
	}

	public CMContentHandle getReleasedContentHandle() {
		ensureValidity();
		return _releasedContent;
	}

	public boolean isCommitted() {
		return _isCommitted;
	}

	public CMObjClassHandle getObjClassHandle() {
		ensureValidity();
		return _objClass;
	}

	public final boolean userHasReadPermission() {
		return true;
	}

}
