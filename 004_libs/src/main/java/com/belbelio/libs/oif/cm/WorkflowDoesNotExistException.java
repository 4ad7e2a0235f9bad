package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Exception to be thrown if the connected CMS does not know a workflow of the given
 * name.
 */
public class WorkflowDoesNotExistException extends DoesNotExistException {

    private String _workflowName;

    public WorkflowDoesNotExistException(String message, String workflowName) {
        super(message);
        // The name is required because getWorkflowName hands it back unchecked; the assert only
        // runs when assertions are enabled.
        assert workflowName != null;
        this._workflowName = workflowName;
    }

    /**
     * Returns the name of the workflow which does not exist.
     */
    public String getWorkflowName() {
        return _workflowName;
    }

}
