package com.belbelio.libs.jif;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessor;

/**
 * An abstract subclass of {@link XMLAPIRemoteAccessor} for the cm service.
 * 
 */
public abstract class DefaultAccessor extends XMLAPIRemoteAccessor {

  private XMLAPIConfig config;

  public DefaultAccessor(XMLAPIClient client) {
    super(client);
    // Every accessor built on this class sends the same fixed configuration values with each
    // request.
    config = new XMLAPIConfig("cm", "5", "4711", "gui");
  }

  protected XMLAPIConfig getConfig() {
    return config;
  }

}
