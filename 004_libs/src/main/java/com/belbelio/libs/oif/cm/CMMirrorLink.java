package com.belbelio.libs.oif.cm;

/**
 * Models a link from a given target object to a source object of a
 * CM mirror object structure.
 */
public class CMMirrorLink extends CMAbstractSuperlink {
    
    
    ////////// Package Constructors //////////
    
    CMMirrorLink(CMObjectHandle sourceObjectHandle, CMObjectHandle targetObjectHandle, 
                 String sourcePath, CMObjectType sourceObjectType,
                 CMObjectHandle sourceParentHandle) {
        super(sourceObjectHandle, targetObjectHandle, sourcePath, sourceObjectType);
        // The parent handle is stored as given and may be null.
        _sourceParentHandle = sourceParentHandle;
    }

    
    ////////// Public Methods //////////
    
    /**
     * Gets the handle to the parent object of this source link.
     * 
     * @return the handle to the parent object of this source link
     */
    public CMObjectHandle getSourceParentHandle() {
        return _sourceParentHandle;
    }

    
    ////////// Private Instance Variables //////////
    
    private final CMObjectHandle _sourceParentHandle;
}
