package com.belbelio.libs.page;

/**
 * Exception thrown by <code>gatherComponents(...)</code> to signal 
 * that some part of the component tree is not used correctly.
 */
public class InvalidComponentHierarchyException 
        extends RuntimeException {
    
    /**
     * Unchecked, so gatherComponents can throw it without declaring it.
     */
    public InvalidComponentHierarchyException(String message) {
        super(message);
    }
    
}
