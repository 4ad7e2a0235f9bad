/*
 * Base for handles that carry a short title, an identifier and the user manager they came from.
 * Subclasses supply fetchPeople, and the displayable fetch simply returns its result.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;

public abstract class CMPeopleHandle
implements CMRtcHandle {

    private final String _shortTitle;
    private final String _identifier;
    protected final CMUserManager manager;

    protected CMPeopleHandle(
        CMUserManager manager,
        String shortTitle,
        String identifier) {

        this.manager = manager;
        _shortTitle = shortTitle;
        _identifier = identifier;
    }

    public final String getShortTitle() {
        return _shortTitle;
    }

    public String getIdentifier() {
        return _identifier;
    }

    public abstract CMPeople fetchPeople()
    throws OifException, DoesNotExistException;

    public DisplayableNpsObject fetchDisplayableNpsObject()
    throws OifException, DoesNotExistException {
        return fetchPeople();
    }

    /**
     * Editability is not stored per handle: every handle from an internal manager reports true,
     * any other false.
     */
    public boolean isEditable() {
        return manager.isInternal();
    }

    public CMUserManager getUserManager() {
        return manager;
    }

}
