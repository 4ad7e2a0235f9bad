package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Exception to be thrown if the connected CMS does not know a user with the given
 * login.
 */
public class UserDoesNotExistException extends DoesNotExistException {

    private String _login;

    public UserDoesNotExistException(String message, String login) {
        super(message);
        // The login is required because getUserLogin hands it back unchecked; the assert only runs
        // when assertions are enabled.
        assert login != null;
        this._login = login;
    }

    /**
     * Returns the login of the user which does not exist.
     */
    public String getUserLogin() {
        return _login;
    }

}
