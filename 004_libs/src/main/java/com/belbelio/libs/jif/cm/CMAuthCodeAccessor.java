/*
 * Fetches an authorization code from a remote XML API in a single round trip. getAuthCode builds a
 * request payload carrying one command element, sends it through the inherited
 * performRemoteAction, then decodes the string held in the child of the response's code element
 * that has the same command name. getXMLName supplies this accessor's XML name to the base class.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessor;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import org.w3c.dom.Element;

public class CMAuthCodeAccessor extends XMLAPIRemoteAccessor {

  // sub commands
  private static final String CMD_AUTH_CODE = "authCode";
  
  // xml API tags
  
  public static final String XML_ELEMENT_AUTH_CODE = "app"; // [sic!]
  
  /**
   * @param config The {@link XMLAPIConfig} to use
   * @param client A {@link XMLAPIClient} that performs the communication with the XML API.
   */
  public CMAuthCodeAccessor(XMLAPIConfig config, XMLAPIClient client) {
    super(config, client);
  }
  
  @Override
  public String getXMLName() {    
    return XML_ELEMENT_AUTH_CODE;
  }

  public String getAuthCode() throws XMLAPIException {
    // build request
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest request = requestPayload.createAndRegisterRequest();
    // The command element carries no attributes or content; only its name tells the remote side
    // what is requested.
    request.createAndRegisterElement(getXMLElementNameForCmd(CMD_AUTH_CODE));
    
    // perform request
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    
    // process response
    XMLAPICode code = getCodeElementFromResponse(responsePayload);
    Element codeElement = code.getCodeElementClone();
    // The lookup reuses the request's element name, so renaming CMD_AUTH_CODE changes both the
    // request sent and the child read here.
    Element authCodeElement = XMLAPIUtils.getExistingChild(codeElement, getXMLElementNameForCmd(CMD_AUTH_CODE));
    return XMLAPIDecoder.decodeString(authCodeElement);
  }

}
