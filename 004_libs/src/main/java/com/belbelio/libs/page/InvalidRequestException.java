package com.belbelio.libs.page;

/**
 * Exception thrown by <code>dispatch()</code> to signal that the
 * incoming request did not have correct action-parameters or that 
 * an object obtained in a dispatch call or a DialogPage does not 
 * behave as expected (in cases such as a Page Stack where at least 
 * one object on the stack must be expected to implement the DialogPage
 * interface).
 */
public class InvalidRequestException extends Exception {
    
    /**
     * Checked; dispatch callers must handle it.
     */
    public InvalidRequestException(String message) {
        super(message);
    }
    
}
