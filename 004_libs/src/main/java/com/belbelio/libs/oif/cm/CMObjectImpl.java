/*
 * Holds a snapshot of one content-managed object: its permission flags, workflow state, version,
 * export flags and reminder are fixed when it is built, either from explicit values or copied from
 * another CMObject. Editing and deletion rights are worked out from those permission flags, the
 * version and whether the object is a mirror. Titles, activity, editor and last-modified time are
 * not stored here but are read by fetching content through the edited, released or general content
 * handle at each call. The stored workflow actions list drives the allowed-action checks, the
 * choice of the next action and whether the current user can start editing.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Concrete implementation of CMObject. */
public class CMObjectImpl extends AbstractCMMiniObject implements CMObject {

  /**
   * Priority order for getNextWorkflowAction, where the first entry also found in the object's own
   * actions wins. For example, if the object's actions are ["take", "commit"], then "commit" is
   * returned because it comes before "take" here.
   */
  public static final List<String> ONGOING_WORKFLOW_ACTIONS =
      Collections.unmodifiableList(Arrays.asList("forward", "commit", "sign", "release", "take"));

  private final String _visiblePath;
  protected CMWorkflowHandle _workflow;
  private final int _version;
  protected boolean _suppressExport;
  private final boolean _isGrantedPermissionWrite;
  private final boolean _isGrantedPermissionRoot;
  private final boolean _isGrantedPermissionCreateChildren;
  private final boolean _isGrantedPermissionRead;
  private final boolean _isExportable;
  private CMReminder _reminder;
  private final Set<CMObjClassHandle> _validCreateObjectClasses;
  private final List<String> _workflowActions;

  /**
   * Null validCreateObjectClasses or workflowActions become empty collections, so later contains
   * and iteration calls need no null check. Non-null ones are wrapped read-only, but the wrappers
   * are views, so later changes the caller makes to the passed collection still show through.
   */
  CMObjectImpl(CMObjectManager manager, String id, String name,
      CMObjectIdPath objectsToRoot, String visiblePath, CMObjectType type,
      boolean isActive, CMObjClassHandle objClass, CMWorkflowHandle workflow,
      int version, boolean suppressExport, boolean isExportable,
      CMContentHandle editedContent, CMContentHandle releasedContent,
      boolean isCommitted, Set<CMObjClassHandle> validCreateObjectClasses,
      List<String> workflowActions, boolean hasChildren,
      boolean isGrantedPermissionRead, boolean isGrantedPermissionWrite, boolean isGrantedPermissionRoot, boolean isGrantedPermissionCreateChildren,
      CMObjectHandle originalObject, boolean hasMirrors,
      boolean hasExplicitMirrors, CMReminder reminder, boolean isExplicitMirror,
      String permalink) {
    super(manager, id, name, type, isActive, objectsToRoot,
        hasChildren, editedContent, releasedContent, isCommitted, objClass,
        originalObject, hasMirrors, hasExplicitMirrors, isExplicitMirror, permalink);
    _isGrantedPermissionWrite = isGrantedPermissionWrite;
    _isGrantedPermissionRoot = isGrantedPermissionRoot;
    _isGrantedPermissionRead = isGrantedPermissionRead;
    _isGrantedPermissionCreateChildren = isGrantedPermissionCreateChildren;
    _visiblePath = visiblePath;
    _workflow = workflow;
    _version = version;
    _suppressExport = suppressExport;
    _isExportable = isExportable;
    _validCreateObjectClasses =
        validCreateObjectClasses != null ? Collections
            .unmodifiableSet(validCreateObjectClasses) : Collections.<CMObjClassHandle> emptySet();
    _workflowActions =
        workflowActions != null ? Collections.unmodifiableList(workflowActions)
            : Collections.<String> emptyList();
    _reminder = reminder;
  }

  /**
   * Takes every value from the other object through its getters; the two collections are kept as
   * returned, with no new wrapping or copying.
   */
  protected CMObjectImpl(CMObject object) {
    super(object);
    _isGrantedPermissionRead = object.isGrantedPermissionRead();
    _isGrantedPermissionWrite = object.isGrantedPermissionWrite();
    _isGrantedPermissionRoot = object.isGrantedPermissionRoot();
    _isGrantedPermissionCreateChildren = object.isGrantedPermissionCreateChildren();
    _visiblePath = object.getVisiblePath();
    _workflow = object.getWorkflowHandle();
    _version = object.getVersion();
    _suppressExport = object.isExportSuppressed();
    _isExportable = object.isExportable();
    _validCreateObjectClasses = object
        .getValidCreateObjectClassHandles();
    _workflowActions = object.getWorkflowActions();
    _reminder = object.getReminder();
  }

  /**
   * Returns null when there is no edited content handle or when fetching through it yields null;
   * the content is fetched again on every call.
   */
  public String getEditedTitle() throws OifException {
    String result = null;
    CMContentHandle handle = getEditedContentHandle();
    if (handle != null) {
      CMContent content = handle.fetchContent();
      if (content != null) {
        result = content.getDisplayTitle();
      }
    }
    return result;
  }

  /**
   * Same lookup as getEditedTitle, but through the released content handle.
   */
  public String getReleasedTitle() throws OifException {
    String result = null;
    CMContentHandle handle = getReleasedContentHandle();
    if (handle != null) {
      CMContent content = handle.fetchContent();
      if (content != null) result = content.getDisplayTitle();
    }
    return result;
  }

  /**
   * Gives false rather than failing when there is no edited content to check.
   */
  public boolean isEditedContentActive() throws OifException {
    CMContentHandle handle = getEditedContentHandle();
    if (handle != null) {
      CMContent content = handle.fetchContent();
      if (content != null) return content.isActive();
    }
    return false;
  }

  public boolean isReleasedContentActive() throws OifException {
    CMContentHandle handle = getReleasedContentHandle();
    if (handle != null) {
      CMContent content = handle.fetchContent();
      if (content != null) return content.isActive();
    }
    return false;
  }

  public List<String> getWorkflowActions() {
    return _workflowActions;
  }

  public boolean isGrantedPermissionRoot() {
      return _isGrantedPermissionRoot;
  }

  public boolean isGrantedPermissionWrite() {
      return _isGrantedPermissionWrite;
  }

  public boolean isGrantedPermissionCreateChildren() {
      return _isGrantedPermissionCreateChildren;
  }

  public boolean isGrantedPermissionRead() {
      return _isGrantedPermissionRead;
  }

  public boolean isExportable() {
    return _isExportable;
  }

  public CMWorkflowHandle getWorkflowHandle() {
    return _workflow;
  }

  public int getVersion() {
    return _version;
  }

  public boolean isExportSuppressed() {
    return _suppressExport;
  }

  public String getVisiblePath() {
    return _visiblePath;
  }

  public Set<CMObjClassHandle> getValidCreateObjectClassHandles() {
    return _validCreateObjectClasses;
  }

  /**
   * Filters a copy, so the stored read-only set is left untouched. Each class handle is fetched
   * and kept only if its class accepts contentType; for example, with classes A and B where only B
   * accepts the type, the result is {B}.
   */
  public Set<CMObjClassHandle> getValidCreateObjectClassHandles(String contentType) throws OifException {
    Set<CMObjClassHandle> valid = getValidCreateObjectClassHandles();
    if (valid != null) {
      valid = new HashSet<CMObjClassHandle>(valid);
      for (Iterator<CMObjClassHandle> i = valid.iterator(); i.hasNext();) {
        CMObjClassHandle handle = i.next();
        CMObjClass objClass = handle.fetchObjClass();
        if (!objClass.isAcceptableContentType(contentType)) {
          i.remove();
        }
      }
    }
    return valid;
  }

  public boolean isWorkflowActionAllowed(String name)  {
    return _workflowActions.contains(name);
  }

  /**
   * Returns null when none of the ongoing actions is in this object's workflow actions.
   */
  public String getNextWorkflowAction() {
    for (String action: ONGOING_WORKFLOW_ACTIONS) {
      if (isWorkflowActionAllowed(action)) {
        return action;
      }
    }
    return null;
  }

  public boolean isEditingAllowed() {
    // A mirror is never editable, whatever permissions it carries; otherwise either root or write
    // permission is enough.
    return !isMirror() && (_isGrantedPermissionRoot || _isGrantedPermissionWrite);
  }

  /**
   * A null user is replaced by the manager's current user. Without edited content nobody counts as
   * editor; otherwise the user must equal the editor handle of the fetched content.
   */
  public boolean isEditor(CMUserHandle user) throws OifException {
    CMContentHandle content = getEditedContentHandle();
    if (content != null) {
      if (user == null) {
        user = getManager().getCurrentUser();
      }
      return user.equals(content.fetchContent().getEditorHandle());
    } else {
      return false;
    }
  }

  /**
   * Permission and mirror checks come first; after that the current user must already be the
   * editor, or the workflow must offer "edit", "take" or "reject" so editing can begin.
   */
  public boolean isEditingAvailableForCurrentUser() throws OifException {
    if (!isEditingAllowed()) return false;
    return isEditor(getManager().getCurrentUser())
        || _workflowActions.contains("edit")
        || _workflowActions.contains("take")
        || _workflowActions.contains("reject");
  }

  /**
   * Because && binds tighter than ||, this reads as root || (write && version 0). For example,
   * write permission at version 3 without root gives false.
   */
  public boolean isDeletionAllowed() {
    // Without root permission, only objects at version 0 may be deleted
    return _isGrantedPermissionRoot || _isGrantedPermissionWrite && _version == 0;
  }

  /**
   * Returns null only when there is no content handle; otherwise the content is fetched and asked
   * for its time.
   */
  public Date getLastModified() throws OifException {
    CMContentHandle handle = getContentHandle();
    if (handle != null) {
      CMContent content = handle.fetchContent();
      return content.getLastModified();
    }
    return null;
  }

  /**
   * Null when there is no edited content handle or the fetched content is null.
   */
  public CMUserHandle getEditor() throws OifException {
    CMContentHandle handle = getEditedContentHandle();
    if (handle != null) {
      CMContent content = handle.fetchContent();
      if (content != null) {
        return content.getEditorHandle();
      }
    }
    return null;
  }

  public CMReminder getReminder() {
    return _reminder;
  }
}
