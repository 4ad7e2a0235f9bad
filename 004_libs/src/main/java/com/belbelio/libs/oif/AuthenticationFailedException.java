package com.belbelio.libs.oif;

/**
 * Exception thrown while a login to the CMS.
 */
public class AuthenticationFailedException extends OifException {

    /**
     * Convenience constructor. The message will be taken from the given underlying exception.
     * @param e The underlying exception.
     */
    public AuthenticationFailedException(Throwable e) {
        // e must not be null, since its message is read before the cause is set.
        super(e.getMessage());
        // The cause is set here rather than passed on because OifException only offers a message
        // constructor.
        this.initCause(e);
    }
}
