/*
 * Signals that no executed request is available; the second constructor passes the I/O error's
 * message as an argument and keeps the error as the cause.
 */
package com.belbelio.libs.http;

import com.belbelio.libs.util.LocalizableException;

import java.io.IOException;

/**
 * Localizable exception for a missing connection.
 */
public class NoConnectionException extends LocalizableException {

    public NoConnectionException(String message) {
        super(message);
    }

    public NoConnectionException(String message, IOException e) {
        super(message, new Object[] { e.getMessage() });
        initCause(e);
    }
}
