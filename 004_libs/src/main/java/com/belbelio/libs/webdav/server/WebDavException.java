package com.belbelio.libs.webdav.server;

import javax.servlet.ServletException;

/**
 * This exception signals an error during the processing of a NetPublisher WebDAV request.
 * An instance of this type contains an HTTP status code to be sent back to the WebDAV client
 * and therefore normally results in an early termination of the request processing.
 */
public class WebDavException extends ServletException {

    /** The HTTP status that should be send back to the client. */
    private final int status;

    /**
     * Constructor.
     *
     * @param status the status to send back to the client
     * @param msg    a message (might be logged)
     */
    public WebDavException(int status, String msg) {
        super(msg);
        // The status is sent to the client with sendError by WebDavServlet.service.
        this.status = status;
    }

    /**
     * Constructor.
     *
     * @param status    the status to send back to the client
     * @param msg       a message (might be logged)
     * @param rootCause a Throwable
     */
    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    public WebDavException(int status, String msg, Throwable rootCause) {
        // ServletException passes the root cause on as the cause, so getCause returns it too.
        super(msg, rootCause);
        this.status = status;
    }

    /**
     * Constructor.
     *
     * @param status    the status to send back to the client
     * @param rootCause a Throwable
     */
    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    public WebDavException(int status, Throwable rootCause) {
        // The message becomes the cause's toString.
        super(rootCause);
        this.status = status;
    }

    /**
     * Returns the HTTP status.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Yields a string representation of this exception
     *
     * @return a string representation of this exception
     */
    public String toString() {
        // Shows the status, e.g. "...WebDavException: 404 not found".
        return new StringBuffer()
                .append(getClass().getName())
                .append(": ")
                .append(status)
                .append(" ")
                .append(getMessage())
                .toString();
    }

}
