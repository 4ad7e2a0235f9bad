package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.AbstractNPSObject;

import java.util.Collections;
import java.util.List;

/**
 * CMObjectPermissions encapsulates the CM-permissions for an CM-Object.
 * The CM-permissions are identified by their permission-names.
 * <br />
 * The granted users/gropus for every permission are represented by
 * a list.
 * <br />
 * Instance of this class are immutable.
 */
public class CMObjectPermissions extends AbstractNPSObject {

    /**
     * errorcode for a not found permission-string
     */
    public static final String ERRORCODE_PERMISSION_NOT_FOUND = "60023";

    /**
     * permission-name for administering a permission set.
     * Allows to create, edit and delete CollaborationObjects.
     */
    public static final String PERMISSION = "permission";

    /**
     * permission-name for granting the right to create children
     */
    public static final String PERMISSION_CREATE_CHILDREN = "permissionCreateChildren";

    /**
     * permission-name for granting the right to write properties of an object
     */
    public static final String PERMISSION_WRITE = "permissionWrite";

    /**
     * permission-name for granting the right to read or write access to associations.
     */
    public static final String PERMISSION_READ = "permissionRead";

    /**
     *  permission-name for granting the right to define operation permissions for a specific object.
     */
    public static final String PERMISSION_ROOT = "permissionRoot";

    /**
     * permission-name for granting the permission to read an object on the LiveServer
     */
    public static final String PERMISSION_LIVE_SERVER_READ = "permissionLiveServerRead";

    /**
     * Array with all possible permission-names.
     */
    public static final String[] ALL_PERMISSIONS = {
            PERMISSION_CREATE_CHILDREN,
            PERMISSION_WRITE,
            PERMISSION_READ,
            PERMISSION_ROOT,
            PERMISSION_LIVE_SERVER_READ
        };

    /**
     * The lists are kept as passed, not copied; whoever passes them must not change them
     * afterwards for the instance to stay immutable.
     */
    protected String objectId = null;
    protected List permissionCreateChildren = null;
    protected List permissionWrite = null;
    protected List permissionRead = null;
    protected List permissionRoot = null;
    protected List permissionLiveServerRead = null;

    /**
     * Copy constructor for subclasses; it shares the list references of rhs rather than copying
     * them.
     */
    protected CMObjectPermissions(CMObjectPermissions rhs) {
        super();
        this.objectId = rhs.objectId;
        this.permissionCreateChildren = rhs.permissionCreateChildren;
        this.permissionWrite = rhs.permissionWrite;
        this.permissionRead = rhs.permissionRead;
        this.permissionRoot = rhs.permissionRoot;
        this.permissionLiveServerRead = rhs.permissionLiveServerRead;
    }

    CMObjectPermissions(String objectId,
            List permissionCreateChildren,
            List permissionWrite,
            List permissionRead,
            List permissionRoot, List permissionLiveServerRead) {
        super();
        this.objectId = objectId;
        this.permissionCreateChildren = permissionCreateChildren;
        this.permissionWrite = permissionWrite;
        this.permissionRead = permissionRead;
        this.permissionRoot = permissionRoot;
        this.permissionLiveServerRead = permissionLiveServerRead;
    }

    /**
     * Returns the id of the object for which these are the permissions.
     *
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * Returns the permission for the given permission-name.
     *
     * @param permName The permission-name
     * @return The permission or null if the given permission-name is unknown.
     */
    public List getPermissionWithName(String permName) {
        // Unknown or null names give null, which matches a permission whose list was never set;
        // callers cannot tell the two apart.
        if (permName == null) {
            return null;
        }
        if (PERMISSION_CREATE_CHILDREN.equals(permName)) {
            return permissionCreateChildren;
        }
        if (PERMISSION_WRITE.equals(permName)) {
            return permissionWrite;
        }
        if (PERMISSION_READ.equals(permName)) {
            return permissionRead;
        }
        if (PERMISSION_ROOT.equals(permName)) {
            return permissionRoot;
        }
        if (PERMISSION_LIVE_SERVER_READ.equals(permName)) {
            return permissionLiveServerRead;
        }
        return null;
    }

    /**
     * These getters wrap the stored list on each call; a null list makes unmodifiableList throw,
     * unlike getPermissionWithName, which returns the raw list or null.
     */
    public List getPermissionCreateChildren() {
        return Collections.unmodifiableList(permissionCreateChildren);
    }

    public List getPermissionWrite() {
        return Collections.unmodifiableList(permissionWrite);
    }

    public List getPermissionRead() {
        return Collections.unmodifiableList(permissionRead);
    }

    public List getPermissionRoot() {
        return Collections.unmodifiableList(permissionRoot);
    }

    public List getPermissionLiveServerRead() {
        return Collections.unmodifiableList(permissionLiveServerRead);
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b
                .append("PERMISSIONS for obj withId '").append(this.objectId)
                .append("'\n");
        b.append("permCreatChildren : ").append(permissionCreateChildren)
                .append("\n");
        b.append("permWrite : ").append(permissionWrite).append("\n");
        b.append("permRead : ").append(permissionRead).append("\n");
        b.append("permRoot : ").append(permissionRoot).append("\n");
        b.append("permLiveServerRead : ").append(permissionLiveServerRead);
        return b.toString();
    }

}
