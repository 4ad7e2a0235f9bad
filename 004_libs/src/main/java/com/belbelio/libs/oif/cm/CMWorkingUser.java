/*
 * Holds a user's working details on top of the base user fields: group membership, global
 * permissions, a default group and a super-user flag. The group and permission sets are wrapped
 * read-only at construction, and isMemberOf and hasGlobalPermission answer from those wrapped
 * sets.
 */
package com.belbelio.libs.oif.cm;

import java.util.Collections;
import java.util.Set;

/**
 * A user with working details: groups, default group, global permissions and
 * super user flag.
 */
public class CMWorkingUser extends CMUser {
    private final Set<CMGroupHandle> _groups;
    private final Set<GlobalPermission> _globalPermissions;
    private final CMGroupHandle _defaultGroup;
    private final boolean _userIsSuperUser;

    /** Visible package internal (and package external!). */
    protected CMWorkingUser(CMUserManager manager,
            String login,
            String realName,
            String displayTitle,
            String emailAddress,
            boolean userIsSuperUser,
            CMGroupHandle defaultGroup,
            Set<CMGroupHandle> groups,
            Set<GlobalPermission> globalPermissions) {
        super(manager, login, realName, displayTitle, emailAddress);
        // The caller's set is wrapped as a read-only view, not copied, so later changes made
        // through the caller's own reference still show here; a null set throws
        // NullPointerException.
        _groups = Collections.unmodifiableSet(groups);
        _globalPermissions = Collections.unmodifiableSet(globalPermissions);
        _userIsSuperUser = userIsSuperUser;
        _defaultGroup = defaultGroup;
        // This assert runs only when assertions are enabled, so otherwise a null default group is
        // accepted.
        assert defaultGroup != null;
    }

    public Set<CMGroupHandle> getGroupHandles() {
        return _groups;
    }

    public boolean isMemberOf(CMGroupHandle group) {
        // Membership follows the handles' equals and hashCode as used by the passed-in set.
        return _groups.contains(group);
    }

    public Set<GlobalPermission> getGlobalPermissions() {
        if (_globalPermissions == null) {
            return Collections.emptySet();
        } else {
            return _globalPermissions;
        }
    }

    public boolean hasGlobalPermission(String name) {
        for (GlobalPermission perm : getGlobalPermissions()) {
            // Names are compared exactly and case-sensitively; the first match returns true, and
            // an unknown name or an empty set returns false.
            if (perm.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public CMGroupHandle getDefaultGroup() {
        return _defaultGroup;
    }

    public boolean isSuperUser() {
        return _userIsSuperUser;
    }
}
