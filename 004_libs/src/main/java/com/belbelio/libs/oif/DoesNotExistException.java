/*
 * Abstract OifException subtype whose constructor just passes its message upward.
 */
package com.belbelio.libs.oif;

public abstract class DoesNotExistException extends OifException {

    public DoesNotExistException(String message) {
        super(message);
    }

}
