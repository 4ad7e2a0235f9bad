/*
 * Refers to a task by id only and fetches the full CMTask from the manager on demand. Equality and
 * hash code depend on the id alone, not on the manager.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;

public final class CMTaskHandle implements CMHandle {

    private final String _taskId;

    private final CMObjectManager _manager;

    CMTaskHandle(CMObjectManager manager, String taskId) {
        _manager = manager;
        _taskId = taskId;
    }

    public String getTaskId() {
        return _taskId;
    }

    public String getIdentifier() {
        return getTaskId();
    }

    public CMTask fetchTask() throws TaskDoesNotExistException, OifException {
        // Each call asks the manager again; nothing is cached in the handle.
        return _manager.fetchTask(_taskId);
    }

    public DisplayableNpsObject fetchDisplayableNpsObject()
            throws DoesNotExistException, OifException {
        return fetchTask();
    }

    public boolean equals(Object object) {
        // Handles with the same id are equal even when they hold different managers, which matches
        // hashCode using only the id.
        return (object != null)
                && (object instanceof CMTaskHandle)
                && (((CMTaskHandle) object)._taskId.equals(_taskId));
    }

    public int hashCode() {
        return _taskId.hashCode();
    }

    public String toString() {
        return "Task: " + _taskId;
    }
}
