package com.belbelio.libs.webdav.server;

/**
 * The user that issued a WebDAV request, as decoded from the request's Basic authentication
 * header. The listener checks the login and password.
 */
public class WebDavUser {

    /** The user's login, null if the header gave none. */
    private final String login;

    /** The user's password, null if the header gave none. */
    private final String password;

    /** The host the request came from. */
    private final String remoteHost;

    /**
     * Constructor.
     *
     * @param login      the user's login
     * @param password   the user's password
     * @param remoteHost the host the request came from
     */
    public WebDavUser(String login, String password, String remoteHost) {
        // All fields are final, so a user is fixed once built; the login and password may be null.
        this.login = login;
        this.password = password;
        this.remoteHost = remoteHost;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

}
