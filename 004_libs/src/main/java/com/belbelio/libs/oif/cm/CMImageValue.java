/*
 * Binary attribute value for images; beyond the streamable binary base it only adds a copy that
 * binds a new instance to another content.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;

public class CMImageValue extends CMStreamableBinaryValue {

  CMImageValue(String name, boolean isInternalAttribute, XMLAPIClient client, CMContent content) {
    super(name, isInternalAttribute, client, content);
  }

  public CMAttributeValue copy(CMContent content) {
    return new CMImageValue(getName(), isInternalAttribute(), getClient(), content);
  }
}
