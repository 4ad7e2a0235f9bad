package com.belbelio.libs.jif;

import com.belbelio.libs.licensekey.LicenseKey;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import org.w3c.dom.Element;

/**
 * This class handles all methods for logging out the user from the licence
 * manager and checking, if there are licences available. 
 * <p>
 * Calling <code>getXMLName()</code> method on this instance will 
 * return the <code>String</code> <code>LicenseManagerAccessor.XML_ELEMENT_LICENSE_MANAGER</code>.
 */
public class LicenseManagerAccessor extends DefaultAccessor {
  /**
   * The name of the service element (node) for calling the command
   * in the XML API-Server
   */
  public static final String CMD_LOGOUT = "logout";
  private static final String CMD_CHECK_LICENSE = "checkLicense";
  private static final String CMD_LICENSE = "license";
  private static final String XML_ELEMENT_LICENSE_MANAGER = "licenseManager";
  /**
   * The name of the XML Attribute for getting the application name
   */
  public static final String XML_ATTRIBUTE_APP_NAME = "appName";
  /**
   * The name of the XML Attribute for getting the appl. version
   */
  public static final String XML_ATTRIBUTE_VERSION = "version";

  /**
   * Creates a LicenseManagerAccessor for the given client.
   */

  public LicenseManagerAccessor(XMLAPIClient client) {
    super(client);
  }

  public String getXMLName() {
    return XML_ELEMENT_LICENSE_MANAGER;
  }

  /**
   * Logs the current user out from the licence manager.
   */
  public void logout()
    throws LocalizableException {
    logout(null, null);
  }

  /**
   * Logs a specified user out from the licence manager.
   * 
   * @param login With this login  the user is logged out.
   */
  public void logout(String login)
    throws LocalizableException {
    // Only checked when assertions are enabled; with them off, a null login logs out the current
    // user, as logout() does.
    assert (login != null);
    logout(login, null);
  }

  /**
   * Logs a specified user out from the licence manager.
   * 
   * @param login If not <code>null</code> this login identifies the user.
   * @param session If not <code>null</code> this session identifies the user.   
   */
  public void logout(String login, String session)
    throws LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    Element logoutCommand =
      xmlRequest.createAndRegisterElement(getXMLElementNameForCmd(CMD_LOGOUT));
    // Attributes are added only for non-null arguments, so logout(null, null) sends a bare command
    // that identifies the current user.
    if (login != null) {
      XMLAPIUtils.addAttribute(logoutCommand, "login",
        login);
    }
    if (session != null) {
      XMLAPIUtils.addAttribute(logoutCommand,
        "session", session);
    }

    performRemoteAction(requestPayload);
  }

  /**
   * Throws an exception if the license is not valid.
   * 
   * @throws XMLAPIServerAnswerException No correct licence available. 
   */
  public void checkLicense(String applicationName, String version)
    throws XMLAPIServerAnswerException, LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    // The element name is written out literally here, not built with getXMLElementNameForCmd like
    // the other commands.
    Element xmlCommand =
      xmlRequest.createAndRegisterElement("licenseManager-checkLicense");

    XMLAPIUtils.addAttribute(xmlCommand, XML_ATTRIBUTE_APP_NAME,
      applicationName);
    XMLAPIUtils.addAttribute(xmlCommand, XML_ATTRIBUTE_VERSION, version);

    XMLAPIResponsePayload xmlAPIResponse = performRemoteAction(requestPayload);
    // The result is discarded; the call only makes the server's error answer surface as an
    // exception when the license is invalid.
    getCodeElementFromResponse(xmlAPIResponse);
  }

  /**
   * @return the serial created from the license element of the response.
   */
  public String authenticationHash()
    throws LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    xmlRequest.createAndRegisterElement(getXMLElementNameForCmd(CMD_LICENSE));
    XMLAPIResponsePayload xmlAPIResponse = performRemoteAction(requestPayload);
    Element responseElement =
      getCodeElementFromResponse(xmlAPIResponse).getCodeElementClone();

    Element licenseElement = 
      XMLAPIUtils.getExistingChild(responseElement, getXMLElementNameForCmd(CMD_LICENSE));
    return LicenseKey.createSerial(licenseElement);
  }
}
