package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.DoesNotExistException;
import com.belbelio.libs.oif.OifException;

/**
 * <i>Navi</i> - Represents a handle to some object in a CMS.
 * Including a possibility to get the referenced object.
 * 
 * 
 * 
 */
public interface CMHandle {

  /**
   * Returns the identifier of this class. Each CM object on a given host is
   * guaranteed one and only instance.
   * 
   * The identifier of an object is never modified within the lifetime of this
   * instance.
   * 
   * @return A <code>String</code> containing the identifier of this object.
   *         Is never changed.
   */
  public String getIdentifier();

  /**
   * Returns an NPS object wrapped in this handle.
   * 
   * @return A <code>DisplayableNPSObject</code> containing the NPS object
   *         wrapped in this handle.
   * @throws OifException if communication problems occur.
   * @throws DoesNotExistException
   */
  public DisplayableNpsObject fetchDisplayableNpsObject()
      throws DoesNotExistException, OifException;

}
