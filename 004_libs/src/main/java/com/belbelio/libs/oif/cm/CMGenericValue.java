package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;

/**
 * <i>Navi</i> - Represents attribute values that contain binary data that is not of known
 * mime type.
 * 
 * 
 */
public class CMGenericValue extends CMStreamableBinaryValue {

  /**
   * @see CMStreamableBinaryValue#CMStreamableBinaryValue(String, boolean, XMLAPIClient, CMContent)
   */
  CMGenericValue(String name,
                 boolean isInternalAttribute,
                 XMLAPIClient client,
                 CMContent content) {
    super(name, isInternalAttribute, client, content);
  }

  /* (non-Javadoc)
   * @see com.belbelio.libs.oif.cm.CMAttributeValue#copy(com.belbelio.libs.oif.cm.CMContent)
   */
  public CMAttributeValue copy(CMContent content) {
    // The copy keeps the name, internal flag and client and binds to the given content; no binary
    // data is held here to carry over.
    return new CMGenericValue(getName(), isInternalAttribute(), getClient(), content);
  }

}
