/*
 * Gives an editable view of detailed content, built from an existing CMDetailedContent through the
 * superclass constructor with the flag set to true. Each setter looks up one internal attribute by
 * a fixed name and writes the given value into it. store hands this whole object to the shared
 * manager.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CMModifiableContentImpl extends CMDetailedContentImpl implements CMModifiableContent {

  CMModifiableContentImpl(CMDetailedContent originalContent) {
    super(originalContent, true);
  }

  public void setType(String type) {
    CMAttributeValue<String> valueObj = getInternalAttributeValue("contentType");
    valueObj.setValue(type);
  }
  
  public void setTitle(String title) {
    CMAttributeValue<String> valueObj = getInternalAttributeValue("title");
    valueObj.setValue(title);
  }
  
  public void setValidFrom(Date date) {
    CMAttributeValue<Date> valueObj = getInternalAttributeValue("validFrom");
    valueObj.setValue(date);
  }
  
  public void setValidUntil(Date date) {
    CMAttributeValue<Date> valueObj = getInternalAttributeValue("validUntil");
    valueObj.setValue(date);
  }
  
  public void setChannels(List<String> channels) {
    CMAttributeValue<List<String>> valueObj = getInternalAttributeValue("channels");
    valueObj.setValue(channels);
  }
  
  /**
   * Unchecked cast: the element type is taken from the caller's variable and not from the stored
   * value, so a mismatch such as a non-Date attribute for validFrom is not caught here.
   */
  @SuppressWarnings("unchecked")
  private <E> CMAttributeValue<E> getInternalAttributeValue(String name) {
    return (CMAttributeValue<E>)getAttributeValue(name);
  }
  
  public void store() throws OifException, ContentDoesNotExistException, IOException,
      LinkDoesNotExistException, ObjectDoesNotExistException {
    // Passes this object, including all values changed by the setters, to the manager; any of the
    // declared exceptions comes from there.
    _manager.storeContent(this);
  }

}
