/*
 * Refers to a workflow by name and loads it on demand through the CMRtcManager given when the
 * handle was created; the handle itself holds no workflow data.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;

/**
 * Handle referencing a workflow by its name.
 */
public final class CMWorkflowHandle implements CMRtcHandle {
    private final String name;

    private final CMRtcManager manager;

    CMWorkflowHandle(CMRtcManager manager, String name) {
        this.manager = manager;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CMWorkflow fetchWorkflow() throws OifException {
        return this.manager.fetchWorkflow(this.name);
    }

    public String toString() {
        return "Workflow: " + name;
    }

    /**
     * Only the name is compared, so two handles with the same name are equal even when they belong
     * to different managers.
     */
    public boolean equals(Object object) {
        return object != null
                && object instanceof CMWorkflowHandle
                && ((CMWorkflowHandle) object).name.equals(this.name);
    }

    public int hashCode() {
        return this.name.hashCode();
    }

    public DisplayableNpsObject fetchDisplayableNpsObject() throws OifException, DoesNotExistException {
        return fetchWorkflow();
    }

    public String getIdentifier() {
        return getName();
    }
}
