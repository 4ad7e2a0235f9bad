/*
 * Holds a read-only snapshot of one link and of the object it comes from: the source object's
 * handle, path, visible path, type, readability and attribute name. All values are set once in the
 * constructor. Most getters check validity first; getSourceObjectType and isSourceReadable do not.
 * getHandle turns the manager and id into a CMLinkHandle, through which the link can be looked up
 * again.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.AbstractNPSObject;

public class CMSuperlink extends AbstractNPSObject {

    protected final String _id;

    protected String _title;

    protected String _displayTitle;

    protected CMObjectHandle _sourceObjectHandle;

    protected String _sourcePath;

    protected String _sourceVisiblePath;

    protected final boolean _isSourceReadable;

    protected final CMObjectType _sourceObjectType;

    protected String _sourceAttributeName;

    /**
     * Used only to build the handle returned by getHandle.
     */
    protected final CMObjectManager _manager;

    CMSuperlink(
            CMObjectManager manager,
            String id,
            String title,
            String displayTitle,
            CMObjectHandle sourceObjectHandle,
            boolean isSourceReadable,
            String sourcePath,
            String sourceVisiblePath,
            CMObjectType sourceObjectType,
            String sourceAttributeName) {
        _manager = manager;
        _id = id;
        _title = title;
        _displayTitle = displayTitle;
        _sourceObjectHandle = sourceObjectHandle;
        _isSourceReadable = isSourceReadable;
        _sourcePath = sourcePath;
        _sourceVisiblePath = sourceVisiblePath;
        _sourceObjectType = sourceObjectType;
        _sourceAttributeName = sourceAttributeName;

        // These checks run only with assertions enabled; _sourceAttributeName is not checked and
        // may be null.
        assert _id != null;
        assert _title != null;
        assert _displayTitle != null;
        assert _sourceObjectType != null;
        assert _sourceObjectHandle != null;
        assert _sourcePath != null;
        assert _sourceVisiblePath != null;
    }

    public String getDisplayTitle() {
        ensureValidity();
        return _displayTitle;
    }

    public String getId() {
        ensureValidity();
        return _id;
    }

    public CMObjectHandle getSourceObjectHandle() {
        ensureValidity();
        return _sourceObjectHandle;
    }

    public String getSourcePath() {
        ensureValidity();
        return _sourcePath;
    }

    public String getSourceVisiblePath() {
        ensureValidity();
        return _sourceVisiblePath;
    }

    public String getTitle() {
        ensureValidity();
        return _title;
    }

    /**
     * Returns without a validity check, unlike the neighbouring getters.
     */
    public CMObjectType getSourceObjectType() {
        return _sourceObjectType;
    }

    public boolean isSourceReadable() {
        return _isSourceReadable;
    }

    public String getSourceAttributeName() {
        ensureValidity();
        return _sourceAttributeName;
    }

    public CMLinkHandle getHandle() {
        // Each call builds a new handle that carries only the manager and id, none of the data
        // held here.
        return new CMLinkHandle(_manager, _id);
    }

    public String toString() {
        // Relies on the source handle that the constructor asserts to be non-null.
        return super.toString() + " " + _title + "#" + _id + " from "
                + _sourceObjectHandle.getObjectId();
    }
}
