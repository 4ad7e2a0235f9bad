package com.belbelio.libs.oif.cm;

import com.belbelio.libs.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cache for the CMObject instances of an object manager.
 */
public final class CMObjectCache {
    
    /**
     * Logging of the consistency-checking flag happens once per cache instance, in the
     * constructor.
     */
    private static Log _log = LogFactory.getLog(CMObjectCache.class);
    
    /**
     * True, if consistency checking is enabled.
     */
    private final boolean _checkingEnabled = 
        Boolean.getBoolean("com.belbelio.libs.oif.cm.objectCacheChecking");

    /**
     * Map from object ids to CMObject instances. Keys are object IDs, 
     * values are instances of CMMicroObject, or CMMiniObject, CMObject,
     * or the Java Void class, which indicates that the object has been
     * deleted.
     */
    private Map _objectCache = new HashMap();

    /**
     * Map from object IDs to the set of handles of the child objects
     * that are cached.
     */
    private Map _parentCache = new HashMap();

    /**
     * A lookup table that contains objects keyed by their paths.
     * All objects that can be looked up via object IDs can also be
     * found through their path here.
     */
    private Map _objectsByPath = new HashMap();

    /**
     * Cached permission entries which map from an object ID to 
     * CMObjectPermissions instances.
     */
    private Map _objectPermissionsCache = new HashMap();

    /**
     * Creates a new cache instance.
     */
    public CMObjectCache() {
        // The two pieces join as "enabled" or "disabled"; the leading space in " en" yields "is
        // enabled".
        _log.info("Object cache consistency checking is " + 
            (_checkingEnabled ? " en" : "dis") + "abled.");
    }
    
    /**
     * Refreshes all cached information about an object, or adds it to
     * the cache it not yet in it. Cached children that are not present
     * in the new object's child handles are forgotten if the user may
     * read them, otherwise they are added to its child handles.
     *
     * @param newObject the object data to add to the cache
     */
    public void add(CMMicroObject newObject) {
        // A parent's cached-child set must only hold children listed in its new handle list, so
        // stale cached children are reconciled before the new object replaces the old entry.
        Set cachedChildren = (Set) _parentCache.get(newObject.getId());

        List newHandles = newObject.getChildHandles(); 
        if (newHandles != null && cachedChildren != null) {
            Set newCachedChildren = new HashSet(cachedChildren);
            Iterator i = cachedChildren.iterator();
            while (i.hasNext()) {
                CMObjectHandle child = (CMObjectHandle) i.next();

                // A child missing from the new list was either removed or is hidden from the user;
                // read permission tells the two cases apart.
                if (!newHandles.contains(child)) {
                    // Note: we cannot use isDeleted() here in order to be
                    // able to detect problems -- deleted object are specified
                    // as Void.class values, which would force us to return
                    // null from getById, and that way we miss the IllegalState.
                    Object o = _objectCache.get(child.getObjectId());
                    // A cached-child entry always has a live object entry, so a missing or deleted
                    // one means the indices have drifted apart.
                    if (o == null || o == Void.class) {
                        throw new IllegalStateException("Cache inconsistency: " +
                            "Object " + child.getObjectId() + " is " + 
                            "registered as cached child of " + 
                            newObject.getId() + " but is is not cached.");

                    } else {
                        CMMicroObject mo = (CMMicroObject) o;
                        if (mo.userHasReadPermission()) {
                            // A readable child that is no longer listed by
                            // its parent is dropped from the cache.
                            forgetInternal(mo);
                            // Removal happens on the copy, because removing from cachedChildren
                            // during iteration would break the iterator.
                            newCachedChildren.remove(child);
                        } else {
                            // An unreadable child is kept in the handle list.
                            newHandles.add(child);
                            newObject.childHandlesHaveChanged();
                        }
                    }
                }
            }

            // Empty sets are never kept, which checkConsistency relies on when it compares the map
            // with one rebuilt from the objects.
            if (!newCachedChildren.isEmpty()) {
                _parentCache.put(newObject.getId(), newCachedChildren);
            } else {
                _parentCache.remove(newObject.getId());
            }
        }

        if (newObject.getParentId() != null) {
            // The object is about to be cached, so it is also recorded in the parent's
            // cached-child set.
            addToChildrenList(newObject.getParentId(), newObject.getHandle(), 
                true);
        }

        _objectsByPath.put(newObject.getPath(), newObject);
        // The object picks its own map value, which lets a subclass decide how it is stored.
        newObject.storeInCache(_objectCache, newObject.getId());
        checkConsistency();
    }

    /**
     * Returns the permission cache that is used to cache permissions
     * locally. May be changed by the caller.
     */
    public Map getPermissionCache() {
        return _objectPermissionsCache;
    }

    
    /**
     * Moves an object to another position in the tree.
     * @param movedObjectHandle the handle of the moved document
     * @param newParentHandle new parent for moved document
     */
    public void move(CMObjectHandle movedObjectHandle, 
        CMObjectHandle newParentHandle) 
    {
        Object oldEntry = _objectCache.get(movedObjectHandle.getObjectId());
        String oldPath = null;
        if (oldEntry != null && oldEntry != Void.class) {
            CMMicroObject oldObject = (CMMicroObject) oldEntry; 
            oldPath = oldObject.getPath();
        }
        
        // With onlyMoved true the ID is not marked as deleted, so the object can be fetched again
        // at its new place.
        deleteInternal(movedObjectHandle, true);
        
        // The moved object is no longer cached after deleteInternal, so it is added to the new
        // parent's handle list but not to its cached-child set.
        addToChildrenList(newParentHandle.getObjectId(), movedObjectHandle, false);
        
        // The old path is read before deleteInternal drops the entry; a second forget on it finds
        // nothing and only makes sure descendants under the old path are gone.
        if (oldPath != null) {
            forgetSubtree(oldPath, -1); // forget all descendants regardless of caching
        }
        
        checkConsistency();
    }

    /**
     * Drop cached information about an object. In contrast to
     * forgetObject and forgetSubtree, this method assumes that the
     * object has been deleted. It will update the parent child handle lists
     * and will remember that the object was deleted.
     *
     * @param h the handle of the object to delete
     */
    public void delete(CMObjectHandle h) {
        deleteInternal(h, false);
    }

    /**
     * Must only be used by move() and delete() to remove cached
     * information for an object and its descendants.
     *
     * @param h the handle of the object
     * @param onlyMoved true, if delete() is called from move().
     */
    public void deleteInternal(CMObjectHandle h, boolean onlyMoved) {
        Object o = _objectCache.get(h.getObjectId());
        if (o != null && o != Void.class) {
            CMMicroObject mo = (CMMicroObject) o;
            if (mo.getParentId() != null) {
                Object po = _objectCache.get(mo.getParentId());
                if (po != null && po != Void.class
                    && ((CMMicroObject) po).getChildHandles() != null) {
                    CMMicroObject parent = (CMMicroObject) po;
                    // A cached parent must list every cached child, so a failed remove means the
                    // cache is inconsistent.
                    if (!parent.getChildHandles().remove(h)) {
                        throw new IllegalStateException("The parent " + 
                            parent.getId() + " of object " + mo.getId() + 
                            " does not contain " + mo.getId() + 
                            " among its children " + parent.getChildHandles() 
                            + ".");
                    } else {
                        parent.childHandlesHaveChanged();
                    }
                }
            }

            // This also removes the object from its parent's cached-child set through
            // forgetObject.
            forgetSubtree(mo.getPath(), -1);
        }

        if (!onlyMoved) {
            // Void.class marks the ID as deleted, so getById returns null and isDeleted returns
            // true until the entry is forgotten.
            _objectCache.put(h.getObjectId(), Void.class);
        }
    }

    /**
     * Removes all entries for a given subtree from the cache. This method
     * may be used, for example, when an object and possibly all its 
     * descendants are required to be fetched from the CMS.
     * 
     * @param pathToRoot the path that identifies the root of the subtree
     * @param depth the number of levels to descend in the subtree. A
     *              negative depth means that the whole subtree including
     *              all its descendants will be forgotten regardless of
     *              nesting depth. A depth of 0 means that only the object
     *              with the given path will be forgotten.
     */
    public void forgetSubtree(String pathToRoot, int depth) {
        CMMicroObject root = (CMMicroObject) _objectsByPath.get(pathToRoot);
        if (root != null) {
            String id = root.getId();
            // The root comes out through forgetObject so its parent's cached-child set stays
            // correct; descendants are dropped below without that bookkeeping.
            forgetObject(root.getHandle());

            // also forget the set of cached children of the root
            if (depth != 0) {
                // With depth 0 the root's cached-child set stays, because its children remain
                // cached.
                _parentCache.remove(id);
            }
        }
        
        if (depth == 0) {
            checkConsistency();
            return;
        }
            
        List objectsToDelete = new ArrayList();

        // A trailing slash keeps "/a/b" from matching "/a/bc" when compared with startsWith.
        if (pathToRoot.charAt(pathToRoot.length() - 1) != '/') {
            pathToRoot += "/";
        }
        
        // Matches are gathered first and removed afterwards, because removing from _objectCache
        // while iterating its values would break the iterator.
        Iterator i = _objectCache.values().iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o == Void.class) {
                continue;
            } else {
                CMMicroObject item = (CMMicroObject) o;
                // add slash at end to avoid confusing sibling paths
                if ((item.getPath() + "/").startsWith(pathToRoot)) {
                    if (depth >= 0) {
                        // Depth counts slashes after the prefix: with root "/a/" the item "/a/b"
                        // has 0, "/a/b/c" has 1, so depth 1 keeps both and skips "/a/b/c/d".
                        int itemDepth = StringUtils 
                            .count(item.getPath().substring(pathToRoot.length()), 
                                    '/');
                        
                        if (itemDepth > depth) {
                            continue;
                        }
                    }
                    
                    objectsToDelete.add(item);
                    if (item.getParentId() != null) {
                        // The parent's whole cached-child set is dropped, not just this entry,
                        // because all its cached children are being forgotten at once.
                        _parentCache.remove(item.getParentId());
                    }
                }
            }
        }
        
        i = objectsToDelete.iterator();
        while (i.hasNext()) {
            forgetInternal((CMMicroObject) i.next());
        }
        
        checkConsistency();
    }

    /**
     * Removes an entry from the three ID and path indices, but not from _parentCache; callers must
     * fix that map themselves.
     */
    private void forgetInternal(CMMicroObject o) {
        String id = o.getId();
        String path = o.getPath();
        
        _objectCache.remove(id);
        _objectsByPath.remove(path);
        _objectPermissionsCache.remove(id);
    }

    
    /**
     * Drops cached information about an object. This method is used
     * to forget about an object but not to mark it as deleted. It
     * updates the parent and child cache indices accordingly.
     *
     * @param h the handle of the object to forget
     */
    public void forgetObject(CMObjectHandle h) {
        Object o = _objectCache.get(h.getObjectId());
        if (o != null && o != Void.class) {
            CMMicroObject mo = (CMMicroObject) o;

            if (mo.getParentId() != null) {
                Set parentsCachedChildren = (Set) 
                    _parentCache.get(mo.getParentId());

                // Every cached object with a parent ID must be in its parent's cached-child set;
                // this fails loudly when it is not.
                if (parentsCachedChildren == null || 
                    !parentsCachedChildren.remove(mo.getHandle())) 
                {
                    throw new IllegalStateException("Object " + mo.getId() 
                        + " has parent " + mo.getParentId() 
                        + ", but it is not contained in the parent's "
                        + "child set: " + parentsCachedChildren);
                }

                if (parentsCachedChildren.isEmpty()) {
                    _parentCache.remove(mo.getParentId());
                }
            }

            forgetInternal(mo);

        } else if (o == Void.class) {
            // For a deleted marker, forgetting only clears the marker, so the ID is no longer
            // reported as deleted.
            _objectCache.remove(h.getObjectId());
        }

        checkConsistency();
    }

    /**
     * Checks whether a given object ID is cached as being deleted.
     *
     * @param id the object ID to check.
     *
     * @return true, if the object is cached as being deleted, false otherwise.
     */
    public boolean isDeleted(String id) {
        return _objectCache.get(id) == Void.class;
    }

    /**
     * Returns a cached objects given its ID.
     *
     * @param id the ID of the cached object
     *
     * @return a CMObject, or null, if no object with the given ID is cached.
     */
    public CMMicroObject getById(String id) {
        Object o = _objectCache.get(id);
        // A deleted ID and an unknown ID both give null here; use isDeleted to tell them apart.
        return o != Void.class ? (CMMicroObject) o : null;
    }

    /**
     * Returns a cached objects given its path.
     *
     * @param path the path of the cached object.
     *
     * @return the requested object, or null, if the object was not found in the cache.
     */
    public CMMicroObject getByPath(String path) {
        return (CMMicroObject) _objectsByPath.get(path);
    }

    /**
     * Forgets all cached information.
     */
    public void forget() {
        // New maps are made rather than clearing the old ones, so a map already handed out by
        // getPermissionCache keeps its old contents and is no longer used by the cache.
        _objectsByPath = new HashMap();
        _objectCache = new HashMap();
        _parentCache = new HashMap();
        _objectPermissionsCache = new HashMap();
    }

    /**
     * Performs a consistency check on the cache. This call iterates over all cached objects and
     * performs set operations on object handles and therefore takes some time. Consider using this
     * function only as a debugging aid.
     */
    public void checkConsistency() {
        // Enabled by the system property com.belbelio.libs.oif.cm.objectCacheChecking; otherwise
        // every mutating method skips this full scan.
        if (!_checkingEnabled) {
            return;
        }
        
        StringBuffer sb = null;

        // The parent cache is rebuilt from each object's parent ID and compared with the real one
        // at the end; since empty sets are never stored, both sides hold only non-empty sets.
        Map freshParentCache = new HashMap();

        // Objects in object lists must not be seen twice and they must be consistent with the known
        // children in the parent index.
        Set childrenInObjects = new HashSet();

        // Children registered in the parent index shall be seen only once.
        Set childrenInParentCache = new HashSet();

        Iterator i = _objectCache.values().iterator();
        while (i.hasNext()) {
            Object o = i.next();
            if (o == Void.class) {
                continue;
            } else {
                CMMicroObject mo = (CMMicroObject) o;

                // Cached children must be contained in the known child handles.
                Set cachedChildren = (Set) _parentCache.get(mo.getId());
                if (cachedChildren != null && mo.getChildHandles() != null) {
                    if (!mo.getChildHandles().containsAll(cachedChildren)) {
                        if (sb == null) {
                            sb = new StringBuffer();
                        }
                        sb.append("For object " + mo.getId() + " the list of known children " 
                            + mo.getChildHandles() + " does not contain all cached children "
                            + cachedChildren + ".\n");
                    }
                }

                if (cachedChildren != null) {
                    Set intersection = new HashSet(cachedChildren);
                    intersection.retainAll(childrenInParentCache);
                    if (!intersection.isEmpty()) {
                        if (sb == null) {
                            sb = new StringBuffer();
                        }
                        sb.append("For parent " + mo.getId() + " the set of cached children " + cachedChildren
                                + " contains objects " + intersection
                                + " that are already children of a different objects.\n");
                    }
                    childrenInParentCache.addAll(cachedChildren);
                }

                // Check seeing children twice.
                if (mo.getChildHandles() != null) {
                    Set intersection = new HashSet(mo.getChildHandles());
                    intersection.retainAll(childrenInObjects);
                    if (!intersection.isEmpty()) {
                        if (sb == null) {
                            sb = new StringBuffer();
                        }
                        sb.append("For parent " + mo.getId() + " the set of known children " 
                            + mo.getChildHandles()
                            + " contains objects " + intersection
                            + " that are already children of a different objects.\n");
                    }
                    childrenInObjects.addAll(mo.getChildHandles());
                }

                // Every object except the root must have a parent that lists it among its cached children.
                if (mo.getParentId() == null) {
                    // Only ID "2001" may be cached without a parent ID; any other parentless
                    // object is reported.
                    if (!"2001".equals(mo.getId())) {
                        if (sb == null) {
                            sb = new StringBuffer();
                        }
                        sb.append("The object " + mo.getId() + " is not the rootpub but does not have a "
                                + "parent id.\n");
                    }
                } else {
                    Set parentsCachedChildren = (Set) _parentCache.get(mo.getParentId());
                    if (parentsCachedChildren == null || !parentsCachedChildren.contains(mo.getHandle())) {
                        if (sb == null) {
                            sb = new StringBuffer();
                        }
                        sb.append("The cached object " + mo.getId()
                            + " is not contained in its parent's (" 
                            + mo.getParentId() 
                            + ") list of cached children: "
                            + parentsCachedChildren
                            + "\n");
                    }

                    if (!freshParentCache.containsKey(mo.getParentId())) {
                        freshParentCache.put(mo.getParentId(), new HashSet());
                    }
                    ((Set) freshParentCache.get(mo.getParentId())).add(mo.getHandle());
                }
            }
        }

        // Map equality compares the sets by their elements, so any missing or extra cached child
        // shows up here.
        if (!freshParentCache.equals(_parentCache)) {
            if (sb == null) {
                sb = new StringBuffer();
            }
            sb.append("The parent cache does not match the object cache.\n");
            sb.append("Parent cache: " + _parentCache + "\n");
            sb.append("Reconstructed from the object cache: " + freshParentCache + "\n");
        }

        if (sb != null) {
            throw new IllegalStateException("Cache consistency error.\n" + sb.toString()
                + "\nCache is:\n" + visualizeCacheContent());
        }
    }
    
    /**
     * Returns the number of cache entries (including objects that have been deleted).
     * @return the number of the cache entries.
     */
    public int getSize() {
        return _objectCache.size();
    }
    
    /**
     * Creates a String representation of the cache content.
     * @return String representation of the cache content.
     */
    public String toString() {
        return visualizeCacheContent();
    }
    
    /**
     * Adds the handle of an object to its parent's child list and, if the
     * child is cached, to the parent cache.
     *
     * @param parentId the ID of the parent object
     * @param newHandle the handle of the child
     */
    public void addToChildrenList(String parentId, CMObjectHandle newHandle) {
        // Records the child in the parent cache only if the ID has an entry, and a deleted marker
        // counts as an entry.
        addToChildrenList(parentId, newHandle, _objectCache.containsKey(newHandle.getObjectId()));
    }

    private void addToChildrenList(String parentId, CMObjectHandle newHandle,
        boolean childIsCached) 
    {
        // Checked only when assertions are enabled; a null ID would otherwise be used as a map
        // key.
        assert parentId != null;

        Object o = _objectCache.get(parentId);
        if (o != null && o != Void.class) {
            CMMicroObject parent = (CMMicroObject) o;
            // Adding is skipped for a handle already present, so repeated calls do not duplicate
            // it in the handle list.
            if (parent.getChildHandles() != null
                && !parent.getChildHandles().contains(newHandle)) {
                List childHandles = parent.getChildHandles();
                childHandles.add(newHandle);
                parent.childHandlesHaveChanged();
            }
        }

        if (childIsCached) {
            Set childrenSet = (Set) _parentCache.get(parentId);
            if (childrenSet == null) {
                childrenSet = new HashSet();
                _parentCache.put(parentId, childrenSet);
            }
            childrenSet.add(newHandle);
        }
    }

    /**
     * Creates a human-readable representation out of the cache. This method is intended for debugging.
     * @return the string to visualize the cache man-readable.
     */
    protected String visualizeCacheContent() {
        StringBuffer sb = new StringBuffer();

        List roots = new ArrayList();
        List deleted = new ArrayList();

        Iterator i = _objectCache.keySet().iterator();
        while (i.hasNext()) {
            String id = (String) i.next();
            Object o = _objectCache.get(id);
            if (o == Void.class) {
                deleted.add(id);
            } else {
                CMMicroObject mo = (CMMicroObject) o;
                if (mo.getParentId() == null) {
                    roots.add(mo);
                } else if (!_objectCache.containsKey(mo.getParentId())) {
                    roots.add(mo);
                }
            }
        }

        Iterator i2 = roots.iterator();
        while (i2.hasNext()) {
            CMMicroObject o = (CMMicroObject) i2.next();
            visualizeCachedSubtree(sb, o.getHandle(), 0);
        }

        sb.append("Deleted: ");
        sb.append(deleted.toString());

        return sb.toString();
    }

    /**
     * Visualizes a cached subtree in the StringBuffer.
     *
     * @param sb the StringBuffer in which to represent the cached subtree.
     * @param rootHandle the handle of the root object, which is to serve as a start point for visualisation.
     * @param level the level of the current cache visualisation.
     */
    private void visualizeCachedSubtree(StringBuffer sb, CMObjectHandle rootHandle, int level) {
        Object o = _objectCache.get(rootHandle.getObjectId());
        if (o == Void.class) {
            return;
        }

        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }

        CMMicroObject root = (CMMicroObject) o;

        String objectIdentifier = rootHandle.getObjectId();
        // The child handle may name an ID that is not cached; then only the bare ID is printed.
        if (root != null) {
            if (level == 0) {
                objectIdentifier = root.getPath();
            } else {
                objectIdentifier = root.getName();
            }

            objectIdentifier = objectIdentifier + "(" + root.getId();
        }

        sb.append(objectIdentifier);

        sb.append(",");
        if (root != null) {
            if (root instanceof CMObject) {
                sb.append("object)");
            } else if (root instanceof CMMiniObject) {
                sb.append("mini)");
            } else {
                sb.append("micro)");
            }
    
            List childHandles = root.getChildHandles();
            if (childHandles == null) {
                sb.append(" children unknown\n");
            } else {
                sb.append('\n');

                Iterator i = childHandles.iterator();
                while (i.hasNext()) {
                    CMObjectHandle child = (CMObjectHandle) i.next();
                    visualizeCachedSubtree(sb, child, level + 1);
                }
            }
        } else {
            sb.append('\n');
        }
    }
}
