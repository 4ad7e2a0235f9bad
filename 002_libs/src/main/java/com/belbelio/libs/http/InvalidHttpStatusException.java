package com.belbelio.libs.http;

import com.belbelio.libs.util.LocalizableException;

/**
 * Localizable exception for an unexpected HTTP status code; the status code and the
 * response message are passed as message arguments.
 */
public class InvalidHttpStatusException extends LocalizableException {

    private int statusCode;
    private String responseMessage;

    /**
     * The status code is at index 0 and the response message at index 1. The message may be null.
     */
    private static Object[] getArgumentList(int statusCode, String responseMessage) {
        return new Object[] {
            new Integer(statusCode),
            responseMessage
        };
    }

    /**
     * HttpClient passes the response's status text as responseMessage.
     */
    public InvalidHttpStatusException(String message, int statusCode, String responseMessage) {
        super(message, getArgumentList(statusCode, responseMessage));
        this.responseMessage = responseMessage;
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String responseMessage() {
        return responseMessage;
    }

}
