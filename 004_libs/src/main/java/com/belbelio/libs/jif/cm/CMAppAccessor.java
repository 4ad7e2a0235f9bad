/*
 * Sends app-level commands to a remote application through the client handed to the
 * DefaultAccessor superclass: removing a path below the current user's tmp directory, and reading
 * the server's time zone and current local time. Each method builds a fresh request payload from
 * getConfig(), registers a single request holding one command element and sends it with
 * performRemoteAction. The two fetch methods differ only in the child element they ask for and in
 * how they decode it. Each fetch looks its answer up under an "app-get" element in a clone of the
 * response's code element.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.DefaultAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import org.w3c.dom.Element;

public class CMAppAccessor extends DefaultAccessor implements CMConstants {

  //
  // Static final fields:

  public static final String XML_ELEMENT_APP = "app";
  public static final String XML_ATTRIBUTE_PATH = "path";

  private static final String CMD_REMOVE_IN_USER_TMP_DIR = "removeInUserTmpDir";
  private static final String CMD_GET = "get";

  /**
   * Names of child elements placed inside the get command; the answer comes back in a child with
   * the same name.
   */
  private static final String KEY_TIME_ZONE = "timeZone";
  private static final String KEY_NOW = "now";
  private static final String KEY_APP = "app";

  //
  // Constructor:

  public CMAppAccessor(XMLAPIClient client) {
    super(client);
  }

  /** {@inheritDoc} */
  public String getXMLName() {
    return XML_ELEMENT_APP;
  }

  /** Accessor specific methods */

	/**
	 * @param path  string relative to the current user's tmp directory
	 * @throws LocalizableException
	 */
	public void removeInUserTmpDir(String path) throws LocalizableException {
		XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
		final XMLAPIRequest request = requestPayload.createAndRegisterRequest();
		Element commandElement = request.createAndRegisterElement(KEY_APP + "-" + CMD_REMOVE_IN_USER_TMP_DIR);
		// The path is sent as an attribute of the command element, not as child text.
		XMLAPIUtils.addAttribute(commandElement, XML_ATTRIBUTE_PATH, path);
		// The response payload is not read, so this method returns nothing from the server.
		performRemoteAction(requestPayload);
	}

	/**
	 * @return time zone (e.g. "Europe/Berlin") from server
	 * @throws LocalizableException
	 */
	public String fetchServerTimeZone() throws LocalizableException {
		XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
		final XMLAPIRequest request = requestPayload.createAndRegisterRequest();
		// Only the timeZone child is added, so the request asks for that single value.
		Element commandElement = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET));
		XMLAPIUtils.addElement(commandElement, KEY_TIME_ZONE);
		final XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
		final XMLAPICode codeElement = getCodeElementFromResponse(responsePayload);

		// getExistingChild is used for both steps, so the answer must contain an "app-get" element
		// with a timeZone child.
		Element appElement = XMLAPIUtils.getExistingChild(codeElement.getCodeElementClone(), KEY_APP + "-" + CMD_GET);
		Element timeZoneElement = XMLAPIUtils.getExistingChild(appElement, KEY_TIME_ZONE);
		return XMLAPIDecoder.decodeString(timeZoneElement);
	}

	/**
	 * @return current (local) time from server
	 * @throws LocalizableException
	 */
	public XMLAPICalendar fetchServerTime() throws LocalizableException {
		XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
		final XMLAPIRequest request = requestPayload.createAndRegisterRequest();
		Element commandElement = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET));
		XMLAPIUtils.addElement(commandElement, KEY_NOW);
		final XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
		final XMLAPICode codeElement = getCodeElementFromResponse(responsePayload);

		// Same lookup path as in fetchServerTimeZone, but the now child is decoded as an
		// XMLAPICalendar instead of a string.
		Element appElement = XMLAPIUtils.getExistingChild(codeElement.getCodeElementClone(), KEY_APP + "-" + CMD_GET);
		Element nowElement = XMLAPIUtils.getExistingChild(appElement, KEY_NOW);
		return XMLAPIDecoder.decodeXMLAPICalendar(nowElement);
	}

}
