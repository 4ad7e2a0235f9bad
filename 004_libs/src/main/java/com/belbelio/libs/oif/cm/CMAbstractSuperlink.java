/*
 * Holds the fixed parts of a link between two objects: the source and target handles, the source
 * object's type and a path within the source. All four are asserted non-null after assignment and
 * are never changed afterwards. Subclasses supply them through the protected constructor.
 */
package com.belbelio.libs.oif.cm;

public abstract class CMAbstractSuperlink {
    
    private final CMObjectHandle _targetObjectHandle;
    private final CMObjectHandle _sourceObjectHandle;
    private final CMObjectType _sourceObjectType;
    private final String _sourcePath;
    
    protected CMAbstractSuperlink(CMObjectHandle sourceObjectHandle, 
            CMObjectHandle targetObjectHandle, String sourcePath,
            CMObjectType sourceObjectType) {
        _sourceObjectHandle = sourceObjectHandle;
        _targetObjectHandle = targetObjectHandle;
        _sourcePath = sourcePath;
        _sourceObjectType = sourceObjectType;
        assert _targetObjectHandle != null;
        assert _sourceObjectType != null;
        assert _sourceObjectHandle != null;
        assert _sourcePath != null;
    }
    
    public CMObjectHandle getSourceObjectHandle() {
        return _sourceObjectHandle;
    }

    public CMObjectHandle getTargetObjectHandle() {
        return _targetObjectHandle;
    }
    
    public CMObjectType getSourceObjectType() {
        return _sourceObjectType;
    }

    public String getSourcePath() {
        return _sourcePath;
    }
    
    /**
     * Prints the target object id before the arrow and the source id after it, so the arrow runs
     * from target to source.
     */
    public String toString() {
        return super.toString() + " " 
                + _targetObjectHandle.getObjectId() + " -> "
                + _sourceObjectHandle.getObjectId();
    }
}
