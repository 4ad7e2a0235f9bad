package com.belbelio.libs.oif;

import java.util.Date;

/**
 * All OIF objects that are managed by the OIF have to implement this interface.
 * It does not force the implementation to offer an bean style API but instead
 * gives the ability to combine different interfaces to the same objects.
 */
public interface NPSObject {
    
    /**
     * Returns true if this instance has not been marked invalid by the CMS.
     * 
     * @return True if the object represented by the given instance is still
     * accessible in the CMS or false if not.
     */
    public boolean isValid();

    /**
     * @return The date when this instance was created.
     */
    public Date getInstanceCreationDate();

    /**
     * Throws an IllegalStateException if this object is not valid anymore.
     * @throws IllegalStateException If this object is not valid anymore.
     */
    public void ensureValidity() throws IllegalStateException;
    
}
