/*
 * Editable copy of a CMObject that records the name at copy time, so nameIsChanged can compare it
 * with the current name. The setters write directly into inherited fields until store hands the
 * object to the manager.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

public class CMModifiableObject extends CMObject {

	private final String _originalName;

	public CMModifiableObject(final CMObject originalObject) {
		super(originalObject);
		this._originalName = _name;
	}

	public boolean nameIsChanged() {
		return (!this._originalName.equals(_name));
	}

	public void setName(final String name) {
		_name = name;
	}

	public void setObjClass(final CMObjClassHandle objClass) {
		_objClass = objClass;
	}

	public void setWorkflow(final CMWorkflowHandle workflow) {
		_workflow = workflow;
	}

	public void suppressExport(final boolean suppress) {
		_suppressExport = suppress;
	}

	public void store() throws ObjectDoesNotExistException, OifException {
		ensureValidity();
		_manager.storeObject(this);
	}

}
