package com.belbelio.libs.jif;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessor;

/**
 * An abstract subclass of {@link XMLAPIRemoteAccessor} for the cm service.
 * 
 */
public abstract class DefaultAccessor extends XMLAPIRemoteAccessor {

  public DefaultAccessor(XMLAPIClient client) {
    // An accessor built without a config sends the same fixed configuration values with each
    // request.
    this(new XMLAPIConfig("cm", "5", "4711", "gui"), client);
  }

  public DefaultAccessor(XMLAPIConfig config, XMLAPIClient client) {
    super(config, client);
  }

}
