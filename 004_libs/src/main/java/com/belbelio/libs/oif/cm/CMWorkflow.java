package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.AbstractNPSObject;
import com.belbelio.libs.oif.DisplayableNpsObject;

import java.util.List;

/**
 * <p>This class represents a workflow.</p>
 */
public class CMWorkflow extends AbstractNPSObject implements DisplayableNpsObject
{
    /**
     * All fields are set only in the constructor and have no setters.
     */
    private String _name;
    private LocalizedString _title;
    private LocalizedString _displayTitle;
    private boolean _isEnabled;
    private boolean _allowsMultipleSignatures;
    /**
     * Returned as given by getEditGroups, so callers share this list with the workflow.
     */
    private List _editGroups;
    private List _signatureDefs;

    CMWorkflow(String name,
               LocalizedString title,
               LocalizedString displayTitle,
               boolean isEnabled,
               boolean allowsMultipleSignatures,
               List editGroups,
               List signatureDefs)
    {
        _name = name;
        _title = title;
        _displayTitle = displayTitle;
        _isEnabled = isEnabled;
        _allowsMultipleSignatures = allowsMultipleSignatures;
        _editGroups = editGroups;
        _signatureDefs = signatureDefs;
    }

    /**
     * <p>Returns the workflow title.</p>
     */
    public LocalizedString getTitle() {
        return _title;
    }

    /**
     * <p>Returns the user suitable name.</p>
     */
    public LocalizedString getDisplayTitle() {
        return _displayTitle;
    }

    /**
     * <p>Returns the internal workflow name.</p>
     */
    public String getName() {
        return _name;
    }

    /**
     * <p>Returns <code>true</code>, if a contents workflow process can be
     * signed more than once.</p>
     */
    public boolean allowsMultipleSignatures() {
        return _allowsMultipleSignatures;
    }

    /**
     * <p>Returns <code>true</code>, if the workflow is enabled.</p>
     */
    public boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * <p>Returns a list of the workflow edit groups.</p>
     *
     * @return a list of CMGroupHandle
     */
    public List getEditGroups() {
        return _editGroups;
    }

    /**
     * <p>Returns the signature definitions of the workflow.</p>
     *
     * @return a list of SignatureDefinition
     */
    public List getSignatureDefinitions() {
        return _signatureDefs;
    }

    /**
     * <p>Structure class holding data about a signature definition of a
     * workflow.</p>
     */
    public static class SignatureDefinition
    {
        private CMAttributeHandle _attributeHandle;
        private CMGroupHandle _groupHandle;

        /**
         * <p>Creates a new instance.</p>
         */
        public SignatureDefinition(CMAttributeHandle attributeHandle,
                                   CMGroupHandle groupHandle)
        {
            _attributeHandle = attributeHandle;
            _groupHandle = groupHandle;
        }

        /**
         * <p>Returns the attribute handle of the signature definition.</p>
         */
        public CMAttributeHandle getAttributeHandle() {
            return _attributeHandle;
        }

        /**
         * <p>Returns the group handle of the signature definition.</p>
         */
        public CMGroupHandle getGroupHandle() {
            return _groupHandle;
        }
    }

    /**
     * The workflow name also serves as the identifier, which matches
     * CMWorkflowHandle.getIdentifier.
     */
    public String getIdentifier() {
        return getName();
    }

    /**
     * The label is the display title.
     */
    public LocalizedString getLabel() {
        return getDisplayTitle();
    }
}
