package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;

/**
 * Instanzen dieser Klasse identifizieren einen <code>CMUser</code> eindeutig,
 * enthalten aber selbst keine detaillierten Informationen über diesen User.
 * Das Nachladen der Information kann sehr teuer sein,
 * sei es durch einen CO- oder durch einen Content-Server-Aufruf.
 */

public final class CMUserHandle extends CMPeopleHandle {
    static final String IDENTIFIER_PREFIX = "u";

    /**
     * <strong>Nicht benutzen.</strong>
     */
    CMUserHandle(CMUserManager manager, String login) {
        // The identifier prefixes the login with "u", e.g. login "anna" gives "uanna", which keeps
        // user identifiers apart from other people handles.
        super(manager, login, IDENTIFIER_PREFIX + login);
        this.login = login;
        // Asserted after use, so a null login has already failed when building the identifier
        // above.
        assert login != null;
        assert !"".equals(login);
    }


    private final String login;

    public String getLogin() {
        return login;
    }

    /**
     * Holt User Details aus der Datenbank bzw.
     * Content-Server (singleThreaded). <b>Teuer!</b>
     */
    public CMPeople fetchPeople()
            throws OifException, DoesNotExistException {
        return fetchUser();
    }

    /**
     * Holt User Details aus der Datenbank bzw.
     * Content-Server (singleThreaded). <b>Teuer!</b>
     */
    public CMUser fetchUser()
            throws OifException, UserDoesNotExistException {
        // Each call goes to the manager again; nothing is cached in the handle.
        return manager.fetchUser(login);
    }

    public boolean fetchIsOwnerOf(CMPeopleHandle userOrGroup)
            throws OifException {
        return manager.fetchIsOwnerOf(this, userOrGroup);
    }

    public String toString() {
        return "User: " + login;
    }

    public boolean equals(Object object) {
        // Identity depends on the login alone and ignores the manager, so handles from different
        // managers with the same login are equal.
        return object instanceof CMUserHandle &&
                login.equals(((CMUserHandle) object).login);
    }

    public int hashCode() {
        return login.hashCode();
    }



}
