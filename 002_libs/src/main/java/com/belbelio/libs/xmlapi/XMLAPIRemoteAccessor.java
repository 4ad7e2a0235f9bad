package com.belbelio.libs.xmlapi;

import org.w3c.dom.Element;

/**
 * This is the root class of all FirstClass Objects, or better, of all the
 * classes that model your data internally.
 * <p>
 * - It holds a communication pointer to the client which allows it to forward
 *   requests.
 * - It facilitates default actions and default handling of errors (or other
 *   issues).
 */
public abstract class XMLAPIRemoteAccessor implements XMLAPIAccessor {

  // start constants

  /** Indicates a successfully processed request. */
  public static final int CODE_STATUS_OK = 200;

  /** Indicates a missing authentication. */
  public static final int CODE_MISSING_AUTHENTICATION = 10006;

  /** Indicates a failed authentication. */
  public static final int CODE_AUTHENTICATION_FAILED = 20002;

  /**
   * Indicates that the search command didn't find any object matching the
   * condition(s).
   */
  public static final int CODE_NO_ENTRIES_FOUND = 60001;

  /** Indicates that the requested object does not exist. */
  public static final int CODE_OBJECT_NOT_FOUND = 60009;

  /**
   * Indicates that the user has already a too high number of open connections.
   */
  public static final int CODE_MAX_CU_COUNT_REACHED = 85004;

  // Localizable Strings

  private static final String LCL_TOO_MANY_CODE_ELEMENTS =
    "too_many_code_elements";

  /**
   * Used whenever the payload holds any number of responses other than one, zero included.
   */
  private static final String LCL_TOO_MANY_RESPONSES =
    "too_many_responses";

  private static final String LCL_MISSING_CODE_ELEMENTS =
    "missing_code_elements";

  // end constants

  protected XMLAPIClient client = null;

  /** Prefix, version and sender of the payloads this accessor builds. */
  private XMLAPIConfig config = null;


  /**
   * Creates a new <c>XMLAPIRemoteAccessor</c>.
   * @param aClient the <c>XMLAPIClient</c> implementation that will
   * communicate with the Web Studio.
   */
  public XMLAPIRemoteAccessor(XMLAPIClient aClient) {
    // Going through the setter means a subclass override of setClient also applies at
    // construction.
    setClient(aClient);
  }


  /**
   * Creates a new <c>XMLAPIRemoteAccessor</c> building its payloads with the given config.
   */
  public XMLAPIRemoteAccessor(XMLAPIConfig aConfig, XMLAPIClient aClient) {
    this(aClient);
    config = aConfig;
  }


  /**
   * Returns the config the payloads of this accessor are built with.
   */
  protected XMLAPIConfig getConfig() {
    return config;
  }


  /**
   * Returns the <c>XMLAPIClient</c> implementation that will communicate with
   * the Web Studio.
   * @return the <c>XMLAPIClient</c> implementation that will communicate
   * with the Web Studio.
   */
  public XMLAPIClient getClient() {
    return client;
  }


  /**
   * Sets the <c>XMLAPIClient</c> implementation that will communicate with
   * the Web Studio.
   * @param aClient the new <c>XMLAPIClient</c> implementation.
   */
  public void setClient(XMLAPIClient aClient) {
    client = aClient;
  }


  /**
   * Returns the name of the XML element that represents this
   * <c>XMLAPIRemoteAccessor</c> for received queries (i.e. responses).
   * <p>
   * It is also used to create the name of the XML element representing a
   * query of this type by appending '-&lt;cmdName&gt;'.
   * @return the name of the XML element that represents this
   * <c>XMLAPIRemoteAccessor</c>.
   */
  public abstract String getXMLName();


  /**
   * Returns the name of the XML element for the given cmd name.
   * @param cmdName name of the command that is represented in this instance.
   * @return the name of the XML element for the given cmd name.
   */
  public String getXMLElementNameForCmd(String cmdName) {
    // For example, XML name "obj" and command "where" give the element name "obj-where".
    return getXMLName() + "-" + cmdName;
  }


  // remote methods

  /**
   * Does the communication with the Web Studio by passing the payload to the
   * client.
   * @param requestPayload the <c>XMLAPIRequestPayload</c> implementation
   * holding the request to the Web Studio.
   * @return the <c>XMLAPIResponsePayload</c> implementation corresponding
   * to the request holding the response from the Web Studio.
   * @throws XMLAPIException if an error occurs.
   */
  public XMLAPIResponsePayload performRemoteAction(
    XMLAPIRequestPayload requestPayload)
    throws XMLAPIException
  {
    // The client is not checked here. Calling this with no client set throws NullPointerException.
    return client.query(requestPayload);
  }


  /**
   * Does the communication with the Webstudio and returns the response.
   * If the response is malformed or contains an error code, an exception
   * is thrown.
   * @param requestPayload the <c>XMLAPIRequestPayload</c> implementation
   * holding the request to the Web Studio.
   * @throws XMLAPIException in every case an error occurs.
   * @return The (specific) response element.
   */
  public Element performRemoteActionAndProcessResponse(
    XMLAPIRequestPayload requestPayload)
    throws XMLAPIException
  {
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    // Any malformed response or non-OK code ends in an exception, so a returned element always
    // comes from a successful answer.
    return processResponse(responsePayload);
  }


  /**
   * Processes the response and returns the corresponding element.
   * <p>
   * Messages with more or less than one response are invalid.
   * <p>
   * Responses without code elements or with more than one code element are
   * also invalid.
   * <p>
   * Codes with a status value different from <c>CODE_STATUS_OK</c> cause an
   * exception to be thrown.
   * @param responsePayload the XML API response payload.
   * @return The (specific) response element.
   * @throws XMLAPISyntaxException If the XML API syntax is not met.
   * @throws XMLAPIServerAnswerException If a Web Studio error code is found.
   */
  protected Element processResponse(XMLAPIResponsePayload responsePayload)
    throws XMLAPISyntaxException, XMLAPIServerAnswerException
  {
    // Returns only if there is exactly one response with exactly one code whose status is
    // CODE_STATUS_OK (200).
    XMLAPICode code = getCodeElementFromResponse(responsePayload);
    Element result = code.getCodeElementClone();
    // The result is the child of the code element named by getXMLName.
    return XMLAPIUtils.getExistingChild(result, getXMLName());
  }


  /**
   * If the response contains exactly one code element,
   * this one is returned.
   * @param responsePayload the XML API response payload.
   * @return The code of the response.
   * @throws XMLAPISyntaxException If the XML API syntax is not met.
   * @throws XMLAPIServerAnswerException If a Web Studio error code is found.
   */
  protected XMLAPICode getCodeElementFromResponse(
    XMLAPIResponsePayload responsePayload)
    throws XMLAPISyntaxException, XMLAPIServerAnswerException
  {
    // start checking status codes of the response
    handlePossibleResponseErrors(responsePayload);

    // extract the code from the message
    XMLAPIResponse response = responsePayload.getResponseByIndex(0);
    // Index 0 is valid here because handlePossibleResponseErrors has already required exactly one
    // response.
    return getCodeElementFromResponse(response);
  }


  /**
   * If the response contains exactly one code element,
   * this one is returned.
   * @param response the XML API response.
   * @return The code of the response.
   * @throws XMLAPISyntaxException If the XML API syntax is not met.
   * @throws XMLAPIServerAnswerException If a Web Studio error code is found.
   */
  protected XMLAPICode getCodeElementFromResponse(
    XMLAPIResponse response)
    throws XMLAPISyntaxException, XMLAPIServerAnswerException
  {
    // start checking status codes of the response
    if (response.getCodeCount() == 0) {
      // A response with no code element is a syntax error, not a server answer.
      throw new XMLAPISyntaxException(LCL_MISSING_CODE_ELEMENTS);
    } else if (response.getCodeCount() == 1) {
      XMLAPICode code = response.getCodeAtIndex(0);
      // Any status other than 200 is reported as a server answer exception carrying the code. This
      // includes informational codes such as CODE_NO_ENTRIES_FOUND.
      if (code.getStatusCode() != CODE_STATUS_OK) {
        throw new XMLAPIServerAnswerException(code);
      }
      return code;
    }
    // handle too many code elements
    throw new XMLAPISyntaxException(LCL_TOO_MANY_CODE_ELEMENTS);
  }


  /**
   * Checking the status codes of the response.
   * @param responsePayload the XML API response payload.
   * @throws XMLAPISyntaxException If the XML API syntax is not met.
   */
  protected void handlePossibleResponseErrors(
    XMLAPIResponsePayload responsePayload)
    throws XMLAPISyntaxException
  {
    // response must have exactly one response element
    if (responsePayload.getNumberOfResponses() != 1) {
      // Both zero responses and several responses take this path, since the check is for exactly
      // one.
      throw new XMLAPISyntaxException(LCL_TOO_MANY_RESPONSES);
    }

    // and this response must have at least one code element.
    XMLAPIResponse response = responsePayload.getResponseByIndex(0);

    // Only the zero-code case is checked here. Rejecting more than one code is left to
    // getCodeElementFromResponse(XMLAPIResponse).
    if (response.getCodeCount() == 0) {
      throw new XMLAPISyntaxException(LCL_MISSING_CODE_ELEMENTS);
    }
  }
}
