package com.belbelio.libs.webdav.server;

/**
 * This Exception signals that the user must authenticate for the request to be answered.
 *
 */
public class AuthenticationRequiredException extends Exception {

    /**
     * Constructor with message string.
     *
     * @param msg the message
     */
    public AuthenticationRequiredException(String msg) {
        super(msg);
    }

    /** Constructor without message string. */
    public AuthenticationRequiredException() {
        super();
    }

}
