/*
 * Base for content-managed objects that hold an optional edited and an optional released content
 * version, plus class, mirror, commit and permalink state set at construction. Subclasses supply
 * the titles, activity flags, modification date and editor. From these, this class derives the
 * display title, export path and current content handle, preferring edited content over released
 * content. The children flag is the one private field that can change later, through
 * childHandlesHaveChanged.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.Date;

public abstract class AbstractCMMiniObject extends CMMicroObjectImpl implements CMMiniObject {
	private boolean _hasChildren;
	private final CMContentHandle _editedContent;
	private final CMContentHandle _releasedContent;
	private final boolean _isCommitted;
	private final CMObjectHandle _originalObject;
	private final boolean _hasMirrors;
	private final boolean _hasExplicitMirrors;
	protected CMObjClassHandle _objClass;
	protected String _permalink;

	AbstractCMMiniObject(
			CMObjectManager manager,
			String id,
			String name,
			CMObjectType type,
			boolean active,
			CMObjectIdPath objectIdPath,
			boolean hasChildren,
			CMContentHandle editedContent,
			CMContentHandle releasedContent,
			boolean isCommitted,
			CMObjClassHandle objClass, 
			CMObjectHandle originalObject, 
			boolean hasMirrors,
			boolean hasExplicitMirrors,
			boolean isExplicitMirror, 
			String permalink) {

		// The seventh superclass argument is true exactly when an original object handle is given.
		super(manager, id, name, type, active, objectIdPath, originalObject != null, isExplicitMirror);
		assert type != null;
		assert objClass != null;
		
		_editedContent = editedContent;
		_releasedContent = releasedContent;
		_hasChildren = hasChildren;
		_isCommitted = isCommitted;
		_objClass = objClass;
		_originalObject = originalObject;
		_hasMirrors = hasMirrors;
		_hasExplicitMirrors = hasExplicitMirrors;
		_permalink = permalink;
	}

	/**
	 * Copies every field through the interface getters of the source, so no content is fetched
	 * here.
	 */
	protected AbstractCMMiniObject(CMMiniObject o) {
		super(o);

		_hasChildren = o.hasChildren();
		_editedContent = o.getEditedContentHandle();
		_releasedContent = o.getReleasedContentHandle();
		_isCommitted = o.isCommitted();
		_objClass = o.getObjClassHandle();
		_originalObject = o.getOriginalObjectHandle();
		_hasMirrors = o.hasMirrors();
		_hasExplicitMirrors = o.hasExplicitMirrors();
		_permalink = o.getPermalink();
	}

	@Override
	protected String getTitle() {
		// The edited title wins whenever it is non-null. A blank edited title such as "  " skips
		// the released title and goes straight to the default. Any OifException also yields the
		// default.
		try {
			String title = getEditedTitle();
			if (title == null) {
				title = getReleasedTitle();
			}
			// Falls back to the default title if the title is empty:
			if (title == null || title.trim().length() == 0) {
				title = super.getTitle();
			}
			return title;
		} catch (OifException ignore) {
			return super.getTitle();
		}
	}

	@Override
	public abstract String getEditedTitle() throws OifException;

	@Override
	public abstract String getReleasedTitle() throws OifException;

	@Override
	public abstract boolean isEditedContentActive() throws OifException;

	@Override
	public abstract boolean isReleasedContentActive() throws OifException;

	@Override
	public final boolean hasChildren() {
		return _hasChildren;
	}

	@Override
	public void childHandlesHaveChanged() {
		// Nothing changes until a child list is loaded. A true superclass answer always sets the
		// flag. A false answer clears it only when the list is known to be complete, so a partial
		// list cannot hide children reported at construction.
		if (getChildHandles() != null) {
			boolean hasChildren = super.hasChildren();
			if (hasChildren || isChildrenListKnownToBeComplete()) {
				_hasChildren = hasChildren;
			}
		}
	}

	@Override
	public boolean isEditedOrCommitted() {
		// True for committed edits as well. With edited content present and committed, this
		// returns true while isEdited returns false.
		return _editedContent != null;
	}

	@Override
	public boolean isEdited() {
		return _editedContent!= null && !_isCommitted;
	}

	@Override
	public CMContentHandle getEditedContentHandle() {
		return _editedContent;
	}

	@Override
	public boolean isReleased() {
		return _releasedContent != null;
	}

	@Override
	public CMContentHandle getReleasedContentHandle() {
		return _releasedContent;
	}

	@Override
	public boolean isCommitted() {
		return _isCommitted;
	}

	@Override
	public CMObjClassHandle getObjClassHandle() {
		return _objClass;
	}

	@Override
	public final boolean userHasReadPermission() {
		return true;
	}

	@Override
	public CMObjectHandle getOriginalObjectHandle() {
		return _originalObject;
	}

	@Override
	public boolean hasMirrors() {
		return _hasMirrors;
	}

	@Override
	public boolean hasExplicitMirrors() {
		return _hasExplicitMirrors;
	}

	@Override
	public abstract Date getLastModified() throws OifException;

	@Override
	public abstract CMUserHandle getEditor() throws OifException;

	@Override
	public String getExportPath(final boolean preferEdited) throws OifException {
		CMContent content = null;
		// Edited content is tried only when preferEdited is set. If it is absent or fetchContent
		// returns null, released content is tried, and the plain path is the last resort.
		if ( preferEdited &&  getEditedContentHandle() != null ) {
			content = getEditedContentHandle().fetchContent();
		}
		if ( content == null && getReleasedContentHandle() != null ) {
			content = getReleasedContentHandle().fetchContent();
		}
		if ( content == null ) {
			return getPath();
		}
		return content.getVisiblePath(this, content.getType());
	}

	@Override
	public CMContentHandle getContentHandle() {
		// Edited content is chosen whether or not it is committed. Null means neither version
		// exists.
		if ( isEditedOrCommitted() ) {
			return getEditedContentHandle();
		} else if ( isReleased() ) {
			return getReleasedContentHandle();
		}
		return null;
	}

	@Override
	public String getPermalink() {
		return _permalink;
	}
}
