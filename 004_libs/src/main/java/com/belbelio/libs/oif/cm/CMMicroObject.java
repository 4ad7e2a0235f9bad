package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.AbstractNPSObject;
import com.belbelio.libs.oif.DisplayableNpsObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight object view holding id, name, path, type and optional child handles.
 */
public class CMMicroObject extends AbstractNPSObject implements DisplayableNpsObject {
  public static final String ATTRIBUTE_NAME = "name";

  private final String _id;
  private final String _path;
  private final CMObjectType _type;
  /**
   * List of {@link CMObjectHandle}s to child objects. <code>null</code> if the object type
   * does not support this notion.
   */
  private List _childHandles;

  private boolean _isChildrenListKnownToBeComplete;

  protected String _name;
  protected final CMObjectManager _manager;
  protected final CMObjectIdPath _objectsToRoot;

  CMMicroObject(
      CMObjectManager manager,
      String id,
      String name,
      String path,
      CMObjectType type,
      CMObjectIdPath objectsToRoot) {
    // Assertions only run when enabled; with them off, nulls are accepted here.
    assert manager != null;
    assert id != null;
    assert type != null;
    assert name != null;
    assert path != null;
    _manager = manager;
    _id = id;
    _name = name;
    _path = path;
    _type = type;
    // Only types that may have children get a child list; the others keep null. setChildHandles
    // asserts this state stays the same.
    _childHandles = type.mayHaveChildren() ? new ArrayList() : null;
    _isChildrenListKnownToBeComplete = false;
    _objectsToRoot = objectsToRoot;
  }

  /**
   * Copies references except the child list; _objectsToRoot is shared with the source.
   */
  protected CMMicroObject(CMMicroObject source) {
    _manager = source._manager;
    _id = source._id;
    _name = source._name;
    _path = source._path;
    _type = source._type;

    // The copy gets its own list of child handles, if the source has one.
    _childHandles = (source._childHandles == null
        ? null
        : new ArrayList(source._childHandles));
    _isChildrenListKnownToBeComplete = source._isChildrenListKnownToBeComplete;
    _objectsToRoot = source._objectsToRoot;
  }

  /**
   * Returns <code>true</code> when the list of child handles is known to be complete.
   */
  final boolean isChildrenListKnownToBeComplete() {
    return _isChildrenListKnownToBeComplete;
  }

  public String getId() {
    ensureValidity();
    return _id;
  }

  public String getName() {
    ensureValidity();
    return _name;
  }

  public String getPath() {
    ensureValidity();
    return _path;
  }

  public CMObjectType getType() {
    ensureValidity();
    return _type;
  }

  /**
   * @return <code>true</code> if the represented object is a publication.
   */
  public boolean isPublication() {
    return CMObjectType.PUBLICATION.equals(_type);
  }

  /**
   * @return <code>true</code> if the represented object is a root publication.
   */
  public boolean isRootPublication() {
    // A root publication is a publication whose path is exactly "/".
    return isPublication() && _path.equals("/");
  }

  /**
   * Users do not have read rights for microobjects by default.
   */
  public boolean userHasReadPermission() {
    // Subclasses must override to grant read access.
    return false;
  }

  public String toString() {
    return new StringBuffer()
      .append(super.toString())
      .append("(id=").append(_id)
      .append(", path=").append(_path)
      .append(", type=").append(_type)
      .append(", children=").append(this._childHandles)
      .append(")")
      .toString();
  }

  /**
   * Returns the {@link CMObjectHandle} representing this object.
   */
  public CMObjectHandle getHandle() {
    return new CMObjectHandle(_manager, _id);
  }

  /**
   * Provides the label, built from the object's name.
   */
  public LocalizedString getLabel() {
    return new LocalizedText(getName());
  }

  /**
   * Provides the identifying string, which is the object's id.
   */
  public String getIdentifier() {
    return getId();
  }

  /**
   * Returns false both for types without children and for an empty child list.
   */
  public boolean hasChildren() {
    ensureValidity();
    if (_childHandles != null) {
      return !_childHandles.isEmpty();
    } else {
      return false;
    }
  }

  void setChildHandles(List handles) {
    // The list may be replaced but never switched between null and non-null.
    assert (_childHandles == null ? handles == null : handles != null);
    _childHandles = handles;
  }

  void setChildrenListIsKnownToBeComplete(boolean knownToBeComplete) {
    _isChildrenListKnownToBeComplete = knownToBeComplete;
  }

  /**
   * Reassigns the current list to itself, so the invariant assertion runs again.
   */
  void childHandlesHaveChanged() {
    setChildHandles(_childHandles);
  }

  /**
   * Returns the internal list itself, not a copy; may be null.
   */
  List getChildHandles() {
    return _childHandles;
  }

  /**
   * Returns the id of the represented object's parent.
   */
  public String getParentId() {
    // Skips ensureValidity, unlike getObjectsToRoot.
    return _objectsToRoot.getParentId();
  }

  /**
   * Returns the IDs by which this object can be reached
   * beginning from the root of the CMS hierarchy.
   */
  public CMObjectIdPath getObjectsToRoot() {
    ensureValidity();
    return _objectsToRoot;
  }
}
