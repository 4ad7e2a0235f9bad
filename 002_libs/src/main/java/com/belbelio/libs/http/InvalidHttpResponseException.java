package com.belbelio.libs.http;

import com.belbelio.libs.util.LocalizableException;

/**
 * Localizable exception for an invalid HTTP response.
 */
public class InvalidHttpResponseException extends LocalizableException {

    /**
     * Carries no message arguments, unlike InvalidHttpStatusException.
     */
    public InvalidHttpResponseException(String message) {
        super(message);
    }

}
