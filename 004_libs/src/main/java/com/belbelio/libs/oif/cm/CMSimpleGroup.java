package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.NpsObject;

/**
 * A <code>CMSimpleGroup</code> instance is an immutable object containing the
 * general information about an <b>Obvius Content Manager group</b>.
 * This object can be retrieved for an instance of {@link CMGroupHandle} or from
 * a {@link CMGroupManager}.
 * Compared with <code>CMGroup</code>, this class does not know about its
 * members. Thus it is less expensive to fetch such an idea instance.
 *
 * @see CMGroupManager
 * @see CMGroup
 */
public class CMSimpleGroup implements CMPeople, NpsObject {
    /**
     * The lower-case name used as identifier, handle key and short title; the display title only
     * feeds the long title.
     */
    private final String _name;
    private final String _realName;
    private final String _displayTitle;
    private final CMGroupManager _manager;

    protected CMSimpleGroup(final CMGroupManager manager, final String name,
           final String realName, final String displayTitle) {
        _manager = manager;
        _name = name;
        _displayTitle = displayTitle;
        _realName = realName;
    }

    /**
     * Copy constructor; shares the manager and copies the three strings, so subclasses can be
     * built from a plain group.
     */
    protected CMSimpleGroup(final CMSimpleGroup group) {
        this(group._manager, group._name, group._realName, group._displayTitle);
    }

    /**
     * Returns the display title of the group.
     *
     * @return the display title.
     */
    public String getDisplayTitle() {
        return _displayTitle;
    }

    /**
     * Returns the name of a group.
     * Use this name to identify a group, e.g. with {@link
     * CMGroupManager#fetchGroup(java.lang.String)
     * #fetchGroup(String lowerCaseGroupName)}. 
     *
     * @return the name.
     */
    public String getName() {
        return _name;
    }

    public String getRealName() {
        return _realName;
    }

    /**
     * Builds a fresh handle on each call from the manager and the name; equal names give handles
     * to the same group.
     */
    public CMGroupHandle getHandle() {
        return new CMGroupHandle(_manager, _name);
    }

    /**
     * The short title is the raw name, not localized by language.
     */
    public LocalizedString getShortTitle() {
        return new LocalizedText(_name);
    }

    public LocalizedString getLongTitle() {
        return new LocalizedText(_displayTitle);
    }

    public String getIdentifier() {
        return getName();
    }
}
