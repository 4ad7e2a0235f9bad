package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.AbstractNPSObject;

public abstract class CMAbstractAttributeValue extends AbstractNPSObject implements CMAttributeValue {
    private final String _name;
    private final boolean _isInternalAttribute;
    private final CMContent _content;
    protected boolean _wasChanged;

    protected CMAbstractAttributeValue(String name,
            boolean isInternalAttribute, CMContent content) {
        assert name != null;
        assert content != null;
        
        _name = name;
        _isInternalAttribute = isInternalAttribute;
        _content = content;
        _wasChanged = false; 
    }
    
    public CMContent getContent() {
        return _content;
    }

    public boolean wasChanged() {
        return _wasChanged;
    }

    public String getName() {
        return _name;
    }
    
    public boolean isInternalAttribute() {
        return _isInternalAttribute;
    }
    
    /**
     * Modifiability is delegated to the owning content, so every value of that content shares the
     * same state.
     */
    boolean isModifiable() {
        return _content.isModifiable();
    }

    /**
     * Ensures that this value object is modifiable. If it is not modifiable,
     * an IllegalStateException is thrown. Otherwise the internal changed-flag
     * is set to true. This method should therefore be called in every
     * modifying method.
     */
    protected void ensureIsModifiable() throws IllegalStateException {
        // The check comes before the flag is set, so a rejected change never marks the value as
        // changed.
        if (!isModifiable()) {
            throw new IllegalStateException(
                    "This value object can not be modified: " + this);
        }
        _wasChanged = true;
    }
    
    public String toString() {
        // Reads the content id field directly, which relies on access within this package.
        return super.toString() + " (contentId=" + _content.id + "): " + _name;
    }
}
