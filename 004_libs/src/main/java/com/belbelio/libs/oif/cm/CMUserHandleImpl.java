/*
 * Resolves a login into its full user record on demand through the manager kept by the parent
 * handle. fetchPeople delegates to fetchUser, so both give the same result, and a login with no
 * user yields null rather than an exception.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

/** User Handle implementation */
public final class CMUserHandleImpl extends CMPeopleHandleImpl implements CMUserHandle {
    /** don't try to call this constructor. just use CMUserManager.getUserHandle. */
    CMUserHandleImpl(CMUserManager manager, String login) {
        super(manager, login);
    }

    @Override
    public CMPeople fetchPeople() throws OifException {
        return fetchUser();
    }

    @Override
    public CMUser fetchUser() throws OifException {
        try {
            return ((CMUserManager)_manager).fetchUser(getIdentifier());
        } catch (UserDoesNotExistException e) {
            // Only UserDoesNotExistException becomes null here; any other OifException from the
            // manager still propagates to the caller.
            return null;
        }
    }

    @Override
    public String toString() {
        return "User: " + getIdentifier();
    }
}
