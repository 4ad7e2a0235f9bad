package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.OifException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents an object as it is represented by the
 * object index.
 *
 */
public class CMObject extends CMMiniObject implements DisplayableNpsObject {

    // CMS attribute names
    public static final String ATTRIBUTE_OBJ_CLASS = "objClass";
    public static final String ATTRIBUTE_WORKFLOW = "workflow";
    public static final String ATTRIBUTE_SUPPRESS_EXPORT = "suppressexport"; 
    /**
     * The visible path of this object returned by the CMS, or null
     * if the CMS failed to include this information in the object
     * index line.
     */
    private final String _visiblePath;
    
    /**
     * The handle of the workflow if this object has a worflow, 
     * or null else.
     */
    protected CMWorkflowHandle _workflow;

    /**
     * The version of the object.
     */
    private final int _version;

    /**
     * true, if the object must not be exported, false otherwise.
     */
    protected boolean _suppressExport;
    
    /**
     * The valid object class handles of this object; immutable.
     */
    protected final Set _validObjectClasses;
    
    /**
     * true, if the current user has write permission for this
     * object, else false.
     */
    protected final boolean _isGrantedPermissionWrite;
    
    /**
     * true, if the current user has root permission for this
     * object, else false.
     */
    protected final boolean _isGrantedPermissionRoot;
    
    /**
     * true, if the current user has permission to create children for this
     * object, else false.
     */
    protected final boolean _isGrantedPermissionCreateChildren;
    
    /**
     * true, if the current user has read permission for this
     * object, else false.
     */
    protected final boolean _isGrantedPermissionRead;
    
    /**
     * The flag which indicates, the the conent type may be exported.
     */
    private final boolean _isExportable;

    /**
     * The set of valid object class handles with which new children
     * may be created.
     */
    protected final Set _validCreateObjectClasses;

    /**
     * A list of workflow actions that are permitted on this object.
     */
    private final List _workflowActions;

        
    /**
     * Creates a new CMObject object.
     *
     * @param manager the object manager to which this object will belong.
     * @param id the object id of the object.
     * @param name the name of the object.
     * @param path the path from root to this object.
     * @param objectsToRoot the id path from root to this object.
     * @param visiblePath the visible path of the object, or null.
     * @param type the object type.
     * @param objClass the handle of the object class,
     * @param workflow the handle for the worflow, or null,
     *        if the workflow has not been set or has been removed.
     * @param version the version of this object (0 means: current version)
     * @param suppressExport true, if this objetc is excluded from export
     * @param isExportable true, if the content type of this object may be exported
     * @param editedContent the handle for the edited content for
     *        the object, or null if there is no such content.
     * @param releasedContent the handle for the released content
     *        for the object, or null if there is no such content.
     * @param isCommitted true, if the object has committed data.
     * @param validObjectClasses a Set of valid object class handles; must not be null.
     * @param validCreateObjectClasses a set of CMObjClassHandle's for the
     *        classes the user can instantiate with the createObject method
     *        on this object; if null, an empty set is used.
     * @param workflowActions a list of allowed actions onto this object;
     *        if null, an empty list is used.
     * @param hasChildren the flag which indicates, that this objact has at least one child.
     * @param isGrantedPermissionRead a flag indicating the
     *            permission of the user for this object.
     *            false means, that the current user does not have the read access.
     * @param isGrantedPermissionWrite see param isGrantedPermissionRead 
     * @param isGrantedPermissionRoot see param isGrantedPermissionRead 
     * @param isGrantedPermissionCreateChildren see param isGrantedPermissionRead
     **/ 
    CMObject(CMObjectManager manager, String id, String name, String path,
        CMObjectIdPath objectsToRoot,
        String visiblePath, CMObjectType type, CMObjClassHandle objClass,
        CMWorkflowHandle workflow, int version, boolean suppressExport,
        boolean isExportable, CMContentHandle editedContent,
        CMContentHandle releasedContent, boolean isCommitted,
        Set validObjectClasses,
        Set validCreateObjectClasses, List workflowActions,
        boolean hasChildren, boolean isGrantedPermissionRead, boolean isGrantedPermissionWrite,
        boolean isGrantedPermissionRoot, boolean isGrantedPermissionCreateChildren)
    {
        super(manager, id, name, path, type, objectsToRoot, hasChildren,
            editedContent, releasedContent, isCommitted,
            objClass);
        _isGrantedPermissionWrite = isGrantedPermissionWrite;
        _isGrantedPermissionRoot = isGrantedPermissionRoot;
        _isGrantedPermissionRead = isGrantedPermissionRead;
        _isGrantedPermissionCreateChildren = isGrantedPermissionCreateChildren;
        _visiblePath = visiblePath;
        _workflow = workflow;
        _version = version;
        _suppressExport = suppressExport;
        _isExportable  = isExportable;

        // Unlike the other two collections, validObjectClasses gets no null fallback, so a null
        // argument fails here rather than yielding an empty set.
        _validObjectClasses = Collections.unmodifiableSet(validObjectClasses);
        // A null set becomes the shared empty set, so callers of getValidCreateObjectClassHandles
        // never see null.
        _validCreateObjectClasses = validCreateObjectClasses != null
            ? Collections.unmodifiableSet(validCreateObjectClasses) : Collections.EMPTY_SET;

        // A null list becomes the shared empty list, so isWorkflowActionAllowed and
        // isEditingAvailableForCurrentUser can call contains without a null check.
        _workflowActions = workflowActions != null
            ? Collections.unmodifiableList(workflowActions) : Collections.EMPTY_LIST;
    }
    
    /**
     * Copy constructor: the collections are shared with the source rather than copied, which holds
     * up because both objects see them only through the unmodifiable wrappers.
     */
    protected CMObject(CMObject source) {
        super(source);
        
        _isGrantedPermissionRead = source._isGrantedPermissionRead;
        _isGrantedPermissionWrite = source._isGrantedPermissionWrite;
        _isGrantedPermissionRoot = source._isGrantedPermissionRoot;
        _isGrantedPermissionCreateChildren = source._isGrantedPermissionCreateChildren;
        _visiblePath = source._visiblePath;
        _workflow = source._workflow;
        _version = source._version;
        _suppressExport = source._suppressExport;
        _isExportable  = source._isExportable;

        _validObjectClasses = source._validObjectClasses;
        _validCreateObjectClasses = source._validCreateObjectClasses;

        _workflowActions = source._workflowActions;
    }

    /**
     * Returns null when there is no edited content handle or the handle yields no content;
     * fetchContent may go to the CMS and throw.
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
     * Same as getEditedTitle, but for the released content.
     */
    public String getReleasedTitle() throws OifException {
        String result = null;

        CMContentHandle handle = getReleasedContentHandle();
        if (handle != null) {
            CMContent content = handle.fetchContent();
            if (content != null) {
                result = content.getDisplayTitle();
            }
        }

        return result;
    }
    
    /**
     * Returns a list of all allowed workflow actions. 
     * 
     * @return list of workflow actions
     */
    public List getWorkflowActions() {
        // The returned list is unmodifiable, or the shared empty list when none was given.
        return _workflowActions;
    }
    
    /**
     * Checks, if the current user has the root permssion for this object
     * 
     * @return true, if the current user has the root permssion, 
     * else false.
     */
    public boolean isGrantedPermissionRoot() {
        return _isGrantedPermissionRoot;
    }


    /**
     * Checks, if the current user has the write permssion for this object
     * 
     * @return true, if the current user has the write permssion, 
     * else false.
     */
    public boolean isGrantedPermissionWrite() {
        return _isGrantedPermissionWrite;
    }
    
    /**
     * Checks, if the current user has the permssion for this object
     * to create a new object.
     * @return true, if the current user has the permssion to create
     * a new object for this parent object.
     */
    public boolean isGrantedPermissionCreateChildren() {
        return _isGrantedPermissionCreateChildren;
    }
    
    /**
     * A flag indicating the permission of the user for this object.
     * false means, that the current user does not have the read access.
     * @return true, if the current user has the read permssion, 
     * else false.
     */
    public boolean isGrantedPermissionRead() {
        // Unlike the root, write and create-children getters above, this one checks validity
        // first.
        ensureValidity();
        return _isGrantedPermissionRead;
    }
    
    /**
     * Returns true, if the conent type of this object may be exported.
     * 
     * @return the flag which indicates, that the content type may be exported.
     */
    public boolean isExportable() {
        ensureValidity();
        return _isExportable;        
    }
    
    /**
     * Returns the handle of the workflow for this object.
     * 
     * @return the handle for the workflow, or null if the workflow
     *         is removed or is not set at all
     */
    public CMWorkflowHandle getWorkflowHandle() {
        ensureValidity();
        return _workflow;
    }

    /**
     * Returns the version of this CMSObject.
     * 
     * @return the version
     */
    public int getVersion() {
        ensureValidity();
        return _version;
    }

    /**
     * Checks, if the user marked the object for suppressing the export.
     * 
     * @return true, if the user marked the object for suppressing the export.
     */
    public boolean isExportSuppressed() {
        ensureValidity();
        return _suppressExport;
    }
    
    
    /**
     * Returns the content handle that is associated with this object version:
     * the edited content if the object is edited or committed, otherwise
     * the released content if it is released.
     *
     * @return the handle for the associated content, or null if there is none.
     */
    public CMContentHandle getContentHandle() {
        ensureValidity();
        // Edited or committed content takes precedence over released content; an object that is
        // none of these has no content handle.
        if (isEditedOrCommitted()) {
            return getEditedContentHandle();
        } else if (isReleased()) {
            return getReleasedContentHandle();
        } else {
            return null;
        }        
    }
    
    /**
     * Returns an object related export path to the visible property.
     *
     * @param wantReleased if true, the released content is used to build
     *                     the path; if false, the edited content is
     *                     used (or the released content if there is no
     *                     edited content).
     *
     * @return object related visible property for the content's export path,
     *         or the object's path if there is no content
     **/
    public String getExportPath(boolean wantReleased) throws OifException{
        
        ensureValidity();

        CMContent content = null;

        // With wantReleased false the edited content is tried first; if it is missing or fetches
        // to null, the released content below is the fallback.
        if(!wantReleased && 
                getEditedContentHandle() != null){

            content = getEditedContentHandle().fetchContent();
        }

        if(content == null && 
                getReleasedContentHandle() != null){

            content = getReleasedContentHandle().fetchContent();
        }

        // With no content at all, the object path stands in for the visible path.
        if(content == null){

            return getPath();
        }
        else{
            return content.getVisiblePath();
        }
     } 
       
    /**
     * Returns the visible path of this object.
     * 
     * @return the visible property for this object, or null if 
     * this information is not known
     */
    public String getVisiblePath() {
        ensureValidity();
        return _visiblePath;
    }

    /**
     * Returns the set of CMObjClassHandle instances which are valid
     * object classes for this object.
     *
     * @return set of valid object class handles; the set is immutable
     */
    public Set getValidObjectClassHandles() {
        ensureValidity();
        return _validObjectClasses;
    }

    /**
     * Returns a set of CMObjClassHandle instances with which new children
     * may be created below this object.
     *
     * @return set of valid create object class handles; the set is immutable
     */
    public Set getValidCreateObjectClassHandles() {
        ensureValidity();
        return _validCreateObjectClasses;
    }

    /**
     * Returns the subset of object class handles for with which it is
     * permissible to call create object for a given Content type.
     *
     * @param contentType the internal Content type used to test
     *        compliance of the OCs; does not support wildcards,
     *        should be a resolved Content type
     * @return a set of CMObjClassHandle's; in general, this will not
     *         be the internal set of _validCreateObjectClasses
     */
    public Set getValidCreateObjectClassHandles(String contentType)
        throws OifException 
    {
        Set valid = getValidCreateObjectClassHandles();

        // Unreachable with the shown constructors, which always store a non-null set; kept so the
        // method returns null rather than failing if that ever changes.
        if (valid == null) return null;

        // work on a copy, the internal set is immutable
        valid = new HashSet(valid);
        Iterator i = valid.iterator();
        while (i.hasNext()) {
            CMObjClassHandle handle = (CMObjClassHandle) i.next();
            CMObjClass objClass = handle.fetchObjClass();
            // Each class handle is resolved with a fetch that may reach the CMS, so the cost grows
            // with the number of create classes.
            if (!objClass.isAcceptableContentType(contentType)) {
                i.remove();
            }
        }

        return valid;
    }

    /**
     * Checks, if a given workflow action is permitted on this object
     * by comparing the supplied action name against the allowed actions.
     *
     * @param name name of the action
     * @return true, if the action is permitted
     */
    public boolean isWorkflowActionAllowed(String name) {
        ensureValidity();
        return _workflowActions.contains(name);
    }

    /**
     * Tests, if the current user may edit this object, i.e. has
     * root or write permission for it.
     * @see CMObjectPermissions
     *
     * @return true if the object may be modified
     */
    public boolean isEditingAllowed() {
        ensureValidity();
        return _isGrantedPermissionRoot || _isGrantedPermissionWrite;
    }
    
    /**
     * Returns true, if the given user is registered as editor of 
     * the edited content of this object.
     * 
     * @param user the user to check; if null, the current user is used
     * @return true, if the user is registered as editor of this object.
     * @throws OifException if the edited content can not be fetched
     */
    public boolean isEditor(CMUserHandle user) throws OifException {
        CMContentHandle content = getEditedContentHandle();
        if (content != null) {
            if (user == null) {
                user = _manager.getCurrentUser();
            }
            // fetchContent may return null, and then this throws NullPointerException instead of
            // returning false.
            return user.equals(content.fetchContent().getEditorHandle());
        }
        return false;
    }
    
    /**
     * Returns true, if editing is allowed and the current user is the
     * editor of this object or the workflow permits an edit, take or
     * reject action, else false.
     * 
     * @return true, if editing is available for the current user, else false.
     * @throws OifException if the handle for the edited content can not be resolved.
     */
    public boolean isEditingAvailableForCurrentUser() throws OifException {
        if (!isEditingAllowed()) {
            return false;
        }
        // The permission check comes first, so without root or write permission no fetch happens
        // and the workflow actions are not consulted.
        return isEditor(_manager.getCurrentUser())
                || _workflowActions.contains("edit")
                || _workflowActions.contains("take")
                || _workflowActions.contains("reject");
    }
    
    
    /**
     * Returns true, if the abstract currently logged in user
     * may delete this object, else false.
     * 
     * @return true, if the abstract currently logged in user may delete this object, else false.
     */
    public boolean isDeletionAllowed() {
        ensureValidity();
        // Write permission alone allows deletion only for version 0, the current version; root
        // permission allows it for any version.
        return _isGrantedPermissionRoot || (_isGrantedPermissionWrite && _version == 0);
    }
    
    /**
     * Fetches the object permissions. 
     * @return instance of CMObjectPermissions with permissions of the object for the current user.
     * @throws ObjectDoesNotExistException if a object does not exist
     * @throws OifException if an error during the operation occurs
     */
    public CMObjectPermissions getPermissions() throws ObjectDoesNotExistException, OifException {
        ensureValidity();
        // Not cached here; each call asks the manager, which may use the cache's permission map.
        return _manager.fetchObjectPermissions(getId());
    }
}
