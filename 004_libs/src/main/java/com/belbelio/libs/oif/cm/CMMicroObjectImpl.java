package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.OifException;

import java.util.ArrayList;
import java.util.List;

/**
   Basic implementation of <tt>CMMicroObject</tt> holding the uniform object
   data shared by all "normal" objects.
*/
public class CMMicroObjectImpl implements CMMicroObject {
  public static final String ATTRIBUTE_NAME = "name";

  private final String _id;
  protected String _name;
  private final CMObjectType _type;
  private final boolean _isActive;
  private final boolean _isMirror;
  private final boolean _isExplicitMirror;
  private List<CMObjectHandle> _childHandles;
  private boolean _isChildrenListKnownToBeComplete;
  private final CMObjectManager _manager;
  private final CMObjectIdPath _objectsToRoot;

  CMMicroObjectImpl(CMObjectManager manager, String id, String name, CMObjectType type,
                    boolean isActive, CMObjectIdPath objectsToRoot,
                    boolean isMirror, boolean isExplicitMirror) {
    // id, type and name are mandatory
    assert id != null;
    assert type != null;
    assert name != null;

    _manager = manager;
    _id = id;
    _name = name;
    _type = type;
    _isActive = isActive;
    // Types that cannot have children keep a null list; setChildHandles enforces the same rule.
    _childHandles = type.mayHaveChildren() ? new ArrayList<>() : null;
    _isChildrenListKnownToBeComplete = false;
    _objectsToRoot = objectsToRoot;
    _isMirror = isMirror;
    _isExplicitMirror = isExplicitMirror;
  }

  /**
   * Copies just the values accessible through the interface, not the
   * attributes.
   */
  protected CMMicroObjectImpl(CMMicroObject source) {
    _manager = source.getManager();
    _id = source.getId();
    _name = source.getName();
    _type = source.getType();
    _isActive = source.isActive();
    // The child list is copied, so changes to it do not affect the source; the handles themselves
    // are shared.
    _childHandles = (source.getChildHandles() == null) ? null
        : new ArrayList<CMObjectHandle>(source.getChildHandles());
    _isChildrenListKnownToBeComplete =
        source.isChildrenListKnownToBeComplete();
    _objectsToRoot = source.getObjectsToRoot();
    _isMirror = source.isMirror();
    _isExplicitMirror = source.isExplicitMirror();
  }

  /**
     Creates an empty placeholder instance without id, name, type or manager.
  */
  public CMMicroObjectImpl() {
    _childHandles = null;
    _id = null;
    _isActive = true;
    _isChildrenListKnownToBeComplete = false;
    _isExplicitMirror = false;
    _isMirror = false;
    _manager = null;
    _name = null;
    _objectsToRoot = null;
    _type = null;
  }

  public final boolean isChildrenListKnownToBeComplete() {
    return _isChildrenListKnownToBeComplete;
  }

  /** The object ID. */
  public String getId() {
    return _id;
  }

  /**
   * NOTE: This is a case-sensitive name that can't be used in URIs directly
   * for case-insensitive environments, like e.g. Windows/NTFS file systems!
   */
  public String getName() {
    return _name;
  }


  /**
   * NOTE: This is a case-sensitive path that can't be used in URIs directly
   * for case-insensitive environments, like e.g. Windows/NTFS file systems!
   */
  public String getPath() {
    return _objectsToRoot.getAbsolutePath();
  }

  public CMObjectType getType() {
    return _type;
  }

  public boolean isActive() {
    return _isActive;
  }

  public boolean isMirror() {
    return _isMirror;
  }

  /**
   * Makes sense for mirror objects only.
   */
  public boolean isExplicitMirror() {
    return _isExplicitMirror;
  }

  public boolean isPublication() {
    return CMObjectType.PUBLICATION.equals(getType());
  }

  public boolean isTemplate() {
    return CMObjectType.TEMPLATE.equals(getType());
  }

  public boolean isRootPublication() {
    // A root publication is a publication whose path to the root contains only itself.
    return isPublication() && _objectsToRoot.size() == 1;
  }

  /**
   * Always returns false.
   */
  public boolean userHasReadPermission() {
    // This base class never grants read permission; subclasses have to override it to report real
    // permissions.
    return false;
  }

  public final String toString() {
    // Final and it dereferences the path, so it throws on a placeholder without a path.
    return super.toString() + "(id=" + _id + ", path=" + _objectsToRoot.getAbsolutePath() + ", type=" + _type + ", children=" + _childHandles + ")";
  }

  /** {@inheritDoc} */
  public CMObjectHandle getHandle() {
    // A new handle is created on every call, bound to this object's manager and id.
    return new CMObjectHandleImpl(_manager, _id);
  }

  /** {@inheritDoc} */
  public LocalizedString getLabel() {
    return new LocalizedText(getTitle());
  }

  protected String getTitle() {
    return getName();
  }


  public String getIdentifier() {
    return getId();
  }

  /**
   * Convenience method. Returns whether this object is known to have children.
   * Since some objects cannot have children, you might want to use this
   * together with <tt>CMObjectType.mayHaveChildren</tt>.
   */
  public boolean hasChildren() {
    // Locks on the manager, so it must not be null here; reading is serialized with other code
    // that locks the same manager.
    synchronized (_manager) {
      if(_childHandles == null)
        return false;
      return ! _childHandles.isEmpty();
    }
  }

  public void setChildHandles(List<CMObjectHandle> handles) {
    // Same rule as the constructor: non-null exactly when the type may have children. Checked only
    // with assertions enabled.
    assert  getType().mayHaveChildren() ? handles != null : handles == null;
    _childHandles = handles;
    childHandlesHaveChanged();
  }

  public void setChildrenListIsKnownToBeComplete(boolean knownToBeComplete) {
    _isChildrenListKnownToBeComplete = knownToBeComplete;
    childHandlesHaveChanged();
  }

  public void childHandlesHaveChanged() {
  }

  public List<CMObjectHandle> getChildHandles() {
    return _childHandles;
  }

  public List<CMObjectHandle> fetchChildren() throws OifException {
    // The manager is expected to fill this object's child handles, so the returned list is the one
    // it has just set.
    _manager.fetchChildren(this);
    return _childHandles;
  }

  public String getParentId() {
    return _objectsToRoot.getParentId();
  }

  public CMObjectIdPath getObjectsToRoot() {
    return _objectsToRoot;
  }

  public CMObjectManager getManager() {
    return _manager;
  }
}
