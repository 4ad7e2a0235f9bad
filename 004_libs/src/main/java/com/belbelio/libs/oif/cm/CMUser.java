/*
 * Holds one user's data as loaded through a CMUserManager: login, names, lock and superuser flags,
 * owner, default group, group handles, permission sets and external attributes. The constructor
 * stores all values once and no method changes them. Reads are plain getters, except that
 * fetchMissingGroups asks the manager to load group data. getHandle rebuilds a lightweight handle
 * from the login, and the title and label methods wrap the login or the display title for display.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.AbstractNPSObject;
import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.OifException;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Repraesentiert einen User-NPS-Objekt.
 */
@SuppressWarnings({"unchecked"})
public class CMUser extends AbstractNPSObject implements CMPeople, DisplayableNpsObject {
    private String login;
    private String realName;
    private String displayTitle;
    private Set groups;
    // Kept for the calls back to the manager that load groups and build handles.
    protected final CMUserManager manager;
    private CMUserHandle owner;
    private CMGroupHandle defaultGroup;
    private boolean userLocked;
    private String emailAddress;
    private Set globalPermissions;
    // The user's own permissions, as opposed to globalPermissions, which hasGlobalPermission
    // checks instead.
    private Set _personalGlobalPermissions;
    private boolean userIsSuperUser;
    private List _externalAttributes;

    /** <strong>Nicht benutzen.</strong> */
    protected CMUser(CMUserManager manager, String login, String realName, String displayTitle, boolean userLocked, String emailAddress, boolean userIsSuperUser, CMUserHandle owner, CMGroupHandle defaultGroup, Set groups, Set globalPermissions, Set personalGlobalPermissions, List externalAttributes) {
        this.manager = manager;
        this.login = login;
        this.displayTitle = displayTitle;
        this.realName = realName;
        // Collections.unmodifiableSet throws NullPointerException on null, so groups and both
        // permission sets must be non-null when passed in; callers get read-only views.
        this.groups = Collections.unmodifiableSet(groups);
        this.owner = owner;
        this.userLocked = userLocked;
        this.userIsSuperUser = userIsSuperUser;
        this.emailAddress = emailAddress;
        this.defaultGroup = defaultGroup;
        // With assertions off, a null default group is stored without any check.
        assert defaultGroup != null;
        this.globalPermissions = Collections.unmodifiableSet(globalPermissions);
        this._personalGlobalPermissions = Collections.unmodifiableSet(personalGlobalPermissions);
        // Stored as passed, without the read-only wrapper the sets get.
        this._externalAttributes = externalAttributes;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public String getLogin() {
        return login;
    }

    public String getRealName() {
        return realName;
    }

    public Set getGroupHandles() {
        return groups;
    }

    // Loads nothing by itself: it passes the group handles to the manager and then returns the
    // same read-only set.
    public Set fetchMissingGroups() throws OifException {
        manager.fetchMissingGroups(getGroupHandles());
        return getGroupHandles();
    }

    public boolean isMemberOf(CMGroupHandle group) {
        return groups.contains(group);
    }

    public CMUserHandle getOwner() {
        return owner;
    }

    public CMGroupHandle getDefaultGroup() {
        return defaultGroup;
    }

    public boolean isLocked() {
        return this.userLocked;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public CMUserHandle getHandle() {
        // Builds a new handle on each call; CMUserHandle compares and hashes by login alone, so
        // two handles for the same user are equal.
        return new CMUserHandle(manager, this.login);
    }

    /**
     * Gibt standardmaessig den Login zurück.
     */
    public LocalizedString getShortTitle() {
        // Short titles always show the login, even when a display title is set.
        return new LocalizedText(login);
    }

    /**
     * Gibt den Anzeigetitel zurück.
     */
    public LocalizedString getLongTitle() {
        return new LocalizedText(displayTitle);
    }

    public boolean isSuperUser() {
        return userIsSuperUser;
    }

    public Set getGlobalPermissions() {
        if (this.globalPermissions == null) return Collections.EMPTY_SET;
        else return this.globalPermissions;
    }

    public boolean hasGlobalPermission(GlobalPermission permission) {
        if (this.globalPermissions == null) return false;
        else return this.globalPermissions.contains(permission);
    }

    public boolean isDirectGlobalPermission(GlobalPermission permission) {
        if(_personalGlobalPermissions == null) return false;
        else return _personalGlobalPermissions.contains(permission);
    }

    /**
     * Gibt die ggf. vorhandenen externen Benutzerdaten zurück.
     *
     * @return Liste der {@link ExternalAttribute}.
     */
    public List getExternalAttributes() {
        return this._externalAttributes;
    }

    // Returns the bare login, whereas the handle's identifier is the login with the prefix "u",
    // e.g. "u" + "anna" gives "uanna".
    public String getIdentifier() {
        return this.getLogin();
    }

    public LocalizedString getLabel() {
        return this.getLongTitle();
    }
}
