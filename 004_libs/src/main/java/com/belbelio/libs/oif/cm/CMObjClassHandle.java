/*
 * Lightweight handle that names an object class and resolves it through the manager on demand. Two
 * handles are equal when their names match, whatever their manager, and hashCode uses the name so
 * it agrees with equals. Each fetch asks the manager again, because this class stores nothing but
 * the name and manager.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;

/**
 * Serves as a unique handle for object classes in the Content Manager.
 */
public final class CMObjClassHandle implements CMRtcHandle {

	private final String name;

	private final CMRtcManager manager;

	CMObjClassHandle(final CMRtcManager manager, final String name) {

		// These checks run only when assertions are enabled.
		assert (name != null);
		assert (!"".equals(name));

		this.manager = manager;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public CMObjClass fetchObjClass() throws ObjClassDoesNotExistException, OifException {
		return manager.fetchObjClass(name);
	}

  public boolean equals(final Object object) {
		return object != null && object instanceof CMObjClassHandle && ((CMObjClassHandle)object).name.equals(name);
  }

  public int hashCode() {
		return name.hashCode();
  }

	public String toString() {
		return "Object class: " + name;
	}

  public DisplayableNpsObject fetchDisplayableNpsObject() throws OifException, DoesNotExistException {
    return this.fetchObjClass();
  }

  public String getIdentifier() {
    return getName();
  }

}
