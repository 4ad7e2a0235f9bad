/*
 * Signals that a named attribute was not found, carrying that name, asserted non-null, alongside
 * the message passed to DoesNotExistException.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

public class AttributeDoesNotExistException extends DoesNotExistException {
    private static final long serialVersionUID = 8396594647157088511L;
    
    private String _attributeName;

    public AttributeDoesNotExistException(String message,
            String attributeName) {
        super(message);
        assert attributeName != null;
        _attributeName = attributeName;
    }
    
    public String getAttributeName() {
        return _attributeName;
    }
}
