/*
 * Wraps one object id together with the manager that owns it and forwards every read, creation and
 * workflow call to that manager, so the handle itself holds no object data. Reads pass the id
 * string, while creation and the workflow actions from reject to give pass the handle itself. Two
 * handles are equal whenever their ids match, whatever manager each carries.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;

import java.util.List;

public final class CMObjectHandle implements CMHandle {

    private final String objectId;
    private final CMObjectManager manager;

    /**
     * Package-private, so only code in this package creates handles; the asserts reject a null or
     * empty id only when assertions are enabled.
     */
    CMObjectHandle(CMObjectManager manager, String objectId) {
        this.manager = manager;
        this.objectId = objectId;
        assert objectId != null;
        assert ! "".equals(objectId);
    }

    public String getObjectId() {
        return objectId;
    }

    public CMMicroObject fetchMiniObject(boolean exists)
    throws ObjectDoesNotExistException, OifException {
        return manager.fetchMiniObject(objectId, exists);
    }

    public CMMiniObject fetchMiniObject()
    throws ObjectDoesNotExistException, NoReadPermissionException, OifException {
        return manager.fetchMiniObject(objectId);
    }

    public CMObject fetchObject(boolean exists)
    throws ObjectDoesNotExistException, OifException, ContentDoesNotExistException {
        return manager.fetchObject(objectId, exists);
    }

    public CMModifiableObject createModifiableObject()
    throws ObjectDoesNotExistException, OifException, ContentDoesNotExistException {
        // Passes true as the exists flag and wraps the fetched object in a new modifiable object;
        // when the manager returns null, this returns null rather than a wrapper.
        CMObject object = manager.fetchObject(objectId, true);
        return object == null ? null : new CMModifiableObject(object);
    }

    public CMObjectHandle createChild(String type, CMObjClassHandle objClassHandle)
    throws OifException {
        return manager.createObject(this, type, objClassHandle);
    }

    public List fetchSuperlinks()
    throws ObjectDoesNotExistException, OifException {
        return manager.fetchSuperlinks(objectId);
    }

    public boolean equals(Object o) {
        // Compares ids only, matching hashCode below, so handles for the same id act as one key in
        // hash-based sets and maps.
        return o != null && o instanceof CMObjectHandle
               && ((CMObjectHandle) o).objectId.equals(this.objectId);
    }

    public int hashCode() {
        return objectId.hashCode();
    }

    public String toString() {
        return "Object handle: " + objectId;
    }

    public DisplayableNpsObject fetchDisplayableNpsObject()
    throws OifException, DoesNotExistException {
        // Returns the result of the one-argument fetchMiniObject, the overload typed
        // CMMicroObject, not the no-argument CMMiniObject fetch.
        return fetchMiniObject(true);
    }

    public String getIdentifier() {
        return getObjectId();
    }

    public void reject()
    throws OifException {
        // Each workflow method from here to give hands this handle to the same-named manager
        // method and returns nothing; a failure reaches the caller as an OifException.
        manager.reject(this);
    }

    public void take()
    throws OifException {
        manager.take(this);
    }

    public void edit(String comment)
    throws OifException {
        manager.edit(this, comment);
    }

    public void forward()
    throws OifException {
        manager.forward(this);
    }

    public void sign()
    throws OifException {
        manager.sign(this);
    }

    public void revert()
    throws OifException {
        manager.revert(this);
    }

    public void commit()
    throws OifException {
        manager.commit(this);
    }

    public void release()
    throws OifException {
        manager.release(this);
    }

    public void unrelease()
    throws OifException {
        manager.unrelease(this);
    }

    public void give(CMPeopleHandle peopleHandle)
    throws OifException {
        manager.give(this, peopleHandle);
    }

}
