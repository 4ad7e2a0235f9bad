package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * Exception to be thrown if the connected CMS does not know a given task.
 */
public class TaskDoesNotExistException extends DoesNotExistException {

    private String _taskId;

    public TaskDoesNotExistException(String message, String taskId) {
        super(message);
        // The id is required because getTaskId hands it back unchecked; the assert only runs when
        // assertions are enabled.
        assert taskId != null;
        this._taskId = taskId;
    }

    /**
     * Returns the id of the task which does not exist.
     */
    public String getTaskId() {
        return _taskId;
    }
}
