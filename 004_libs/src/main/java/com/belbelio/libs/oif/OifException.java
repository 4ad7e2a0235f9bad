package com.belbelio.libs.oif;

/**
 * Base class for all exceptions thrown by OIF classes.
 */
public class OifException extends Exception {

    /**
     * Constructs an OifException.
     * @param message The message for this exception.
     */
    public OifException(String message) {
        // Checked exception, so every OIF caller has to handle or declare it.
        super(message);
    }

}
