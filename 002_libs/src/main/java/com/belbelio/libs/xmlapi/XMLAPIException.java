/*
 * Abstract base for XML API errors, passing a localizable message id and optional values to
 * LocalizableException.
 */
package com.belbelio.libs.xmlapi;

import com.belbelio.libs.util.LocalizableException;

public abstract class XMLAPIException extends LocalizableException {

    
    protected XMLAPIException(String id) {
        super(id);
    }
    
    
    protected XMLAPIException(String id, Object values[]) {
        super(id, values);
    }
    
}
