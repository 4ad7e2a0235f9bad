/*
 * Represents one object by its identifier and forwards every read, cache and workflow request to
 * the CMObjectManager it was created with, holding no object data itself. Fetch methods pass the
 * raw identifier, while workflow steps (reject, take, forward, sign and so on) and createChild
 * pass this handle. Two handles compare equal whenever their identifiers match, so a handle can be
 * recreated from an identifier and still match set or map entries.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.util.List;
import java.util.Set;

public final class CMObjectHandleImpl implements CMObjectHandle {
    private final CMObjectManager _manager;
    private final String _objectId;

    /**
     * The asserts only run when assertions are enabled; otherwise a null or empty identifier is
     * accepted here and fails later, for example in hashCode.
     */
    CMObjectHandleImpl(CMObjectManager manager, String objectId) {
        _manager = manager;
        _objectId = objectId;
        assert objectId != null;
        assert !"".equals(objectId);
    }

    /**
     * Unlike the no-argument overload, this one returns a CMMicroObject and lets the manager
     * decide, through the flag, whether a micro object is acceptable.
     */
    public CMMicroObject fetchMiniObject(boolean allowMicroObject)
            throws ObjectDoesNotExistException, OifException {
        return _manager.fetchMiniObject(_objectId, allowMicroObject);
    }

    public CMMiniObject fetchMiniObject()
        throws ObjectDoesNotExistException, NoReadPermissionException, OifException {
        return _manager.fetchMiniObject(_objectId);
    }

    public CMObject fetchObject(boolean fetchContents)
        throws ObjectDoesNotExistException, OifException, ContentDoesNotExistException
    {
        return _manager.fetchObject(_objectId, fetchContents);
    }

    public void setCachedChildrenListIsPotentiallyIncomplete() {
        _manager.setCachedChildrenListIsPotentiallyIncomplete(_objectId);
    }

    /**
     * Contents are always fetched, so the copy wraps a full object; a null from the manager gives
     * a null result rather than an exception.
     */
    public CMModifiableObject createModifiableObject()
        throws ObjectDoesNotExistException, OifException, ContentDoesNotExistException
    {
        CMObject object = _manager.fetchObject(_objectId, true);
        return object == null ? null : new CMModifiableObject(object);
    }

    public CMObjectHandle createChild(String name, CMObjClassHandle objectClass)
            throws OifException {
        return _manager.createObject(this, name, objectClass);
    }

    public List<CMSuperlink> fetchSuperlinks() throws OifException {
        return _manager.fetchSuperlinks(_objectId);
    }

    public List<CMMirrorLink> fetchMirrorLinks() throws OifException {
        return _manager.fetchMirrorLinks(_objectId);
    }

    public CMObjectPermissions fetchPermissions() throws OifException {
        return _manager.fetchObjectPermissions(_objectId);
    }

    /**
     * Any CMObjectHandle implementation with the same identifier counts as equal, not only this
     * class, which is why hashCode uses the identifier alone.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof CMObjectHandle &&
            ((CMObjectHandle)object).getIdentifier().equals(_objectId);
    }

    @Override
    public int hashCode() {
        return _objectId.hashCode();
    }

    @Override
    public String toString() {
        return "Object handle: " + _objectId;
    }

    public String getIdentifier() {
        return _objectId;
    }

    public void reject(String comment) throws OifException {
        _manager.reject(this, comment);
    }

    public void take(String comment) throws OifException {
        _manager.take(this, comment);
    }

    public void edit(String contentId, String comment) throws OifException {
        _manager.edit(this, contentId, comment);
    }

    public void forward(String comment) throws OifException {
        _manager.forward(this, comment);
    }

    public void sign(String comment) throws OifException {
        _manager.sign(this, comment);
    }

    public void revert(String comment) throws OifException {
        _manager.revert(this, comment);
    }

    public void commit(String comment) throws OifException {
        _manager.commit(this, comment);
    }

    public void release(String comment) throws OifException {
        _manager.release(this, comment);
    }

    public void unrelease(String comment) throws OifException {
        _manager.unrelease(this, comment);
    }

    public void give(CMPeopleHandle newResponsible, String comment)
        throws OifException {
        _manager.give(this, newResponsible, comment);
    }

    public void deactivate(String comment) throws OifException {
        _manager.deactivate(this, comment);
    }

    /**
     * Only tells the manager to forget the cached entry for this identifier; nothing is fetched
     * until the next fetch call.
     */
    public void refresh() {
        _manager.forgetObject(_objectId);
    }

    /**
     * The mini object is fetched first, so a missing object or missing read permission fails here
     * before the manager's delete runs.
     */
    public void delete() throws OifException {
        _manager.deleteObject(fetchMiniObject());
    }

    public Set<CMObjClassHandle> fetchValidObjectClassHandles() throws OifException {
        return _manager.fetchValidObjectClassHandles(this);
    }
}
