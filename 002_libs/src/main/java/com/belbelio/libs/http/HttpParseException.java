package com.belbelio.libs.http;

/**
 * Thrown when an HTTP request cannot be parsed.
 */
public class HttpParseException extends Exception {

    /**
     * Keeps the underlying failure as the cause, so its stack trace is kept.
     */
    public HttpParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
