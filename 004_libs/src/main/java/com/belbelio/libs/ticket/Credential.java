package com.belbelio.libs.ticket;

/**
 * This is an internal data bean used in NetPublisher.
 *
 */
@SuppressWarnings({"HardCodedStringLiteral"})
public class Credential {

    /** The user's login. */
    private String _login;

    /** The user's password. */
    private String _password;

    /** The user's token. */
    private String _token;

    /** The path the credential was issued for. */
    private String _path;

    /** The time-stamp of the creation of this bean. */
    private long _stamp;

    // Password-based credential; the token is left null, so the ticket servlet takes this path
    // whenever a password parameter is present.
    public static Credential createWithPassword(String login, String password, String path) {
        return new Credential(login, password, null, path);
    }

    // Token-based credential; the password is left null.
    public static Credential createWithToken(String login, String token, String path) {
        return new Credential(login, null, token, path);
    }

    /**
     * Constructor.
     *
     * @param login    the user's login must not be null
     * @param password the user's password may be null
     * @param token    the user's token
     * @param path     the path
     */
    private Credential(String login, String password, String token, String path) {
        // Only the login is checked; password, token and path may all be null.
        if (login == null)
            throw new IllegalArgumentException("login must not be null");
        _login = login;
        _password = password;
        _token = token;
        _path = path;
        // The creation time starts the ticket timeout in TicketMachine, so each new instance,
        // including a copy, gets a fresh stamp.
        _stamp = System.currentTimeMillis();
    }

    /**
     * Copy constructor.
     */
    Credential(Credential credential) {
        // Goes through the main constructor, so the copy gets a new time stamp instead of the
        // original's.
        this(credential.getLogin(), credential.getPassword(), credential.getToken(), credential.getPath());
    }

    /**
     * Returns the login of this user.
     *
     * @return the user's login
     */
    public String getLogin() {
        return _login;
    }

    /**
     * Returns the password of this user.
     *
     * @return the user's password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Returns the token of this user.
     *
     * @return the user's token
     */
    public String getToken() {
        return _token;
    }

    /**
     * Returns the path of this credential.
     *
     * @return the path
     */
    public String getPath() {
        return _path;
    }

    /**
     * Returns the time-stamp of the creation of this bean.
     *
     * @return the time-stamp
     */
    public long getStamp() {
        return _stamp;
    }

    /**
     * Returns whether some object is equal to this credential.
     *
     * @param obj another object
     *
     * @return whether that object equals this credential
     */
    public boolean equals(Object obj) {
        // Equality compares login, password, token and path through toString; the time stamp is
        // not part of it.
        if (obj instanceof Credential) {
            return this.toString().equals(obj.toString());
        }
        return false;
    }

    /**
     * Returns a hash code for this credential.
     *
     * @return the hash code
     */
    public int hashCode() {
        // Kept consistent with equals, which also compares the toString output.
        return this.toString().hashCode();
    }

    /**
     * String representation of this credential.
     *
     * @return this credential as a string
     */
    public String toString() {
        // A null field appears as "null", so a null and the literal string "null" give the same
        // text and count as equal.
        return new StringBuffer()
                .append("Credential[")
                .append(_login)
                .append(", ")
                .append(_password)
                .append(", ")
                .append(_token)
                .append(", ")
                .append(_path)
                .append("]")
                .toString();
    }

}
