package com.belbelio.libs.xmlapi;

import com.belbelio.libs.xml.XmlUtil;

import org.w3c.dom.Element;

/**
 * Encapsulate a request for the XML API.
 *
 */
public class XMLAPIRequest {

  // start constants

  public static final String XML_ELEMENT_REQUEST = "request";

  public static final String XML_ATTRIBUTE_REQUEST_ID = "request-id";

  public static final String XML_ATTRIBUTE_PRECLUSIVE = "preclusive";

  // localizable strings

  private static final String LCL_EXCEPTION_MISSING_ELEMENT_IN_REQUEST =
    "missing_element_in_request";

  // end constants

  /** The payload that holds the request. */
  private XMLAPIRequestPayload _payload;

  /** Flag that indicates the request is preclusive. */
  private boolean _preclusive;

  /**
   * The id of the request. Must be part of the response identifying it.
   */
  private String _requestId;


  /** The request element. Internally only, not exported to the outside. */
  private Element _requestElement;


  /**
   * Creates request identified with <c>requestId</c>.
   * <p>
   * <b>Important: The <c>requestId</c> must be unique within the associated
   * {@link XMLAPIPayload}, because it identifies the request in the
   * corresponding response.</b>
   * @param payload the <c>XMLAPIRequestPayload</c> implementation associated
   * to this object.
   * @param requestId the id of the request. Must be part of the
   * response identifying it.
   * @param preclusive Flag that indicates the request is preclusive.
   */
  public XMLAPIRequest(
    XMLAPIRequestPayload payload,
    String requestId,
    boolean preclusive)
  {
    // Responses are matched to requests by this id, so it must be unique within the payload.
    _requestId = requestId;
    _preclusive = preclusive;
    _payload = payload;
    // The element is created through the payload so it belongs to the payload document. It is not
    // attached to the tree here.
    _requestElement = payload.createPrefixedElement(XML_ELEMENT_REQUEST);
    _requestElement.setAttribute(XML_ATTRIBUTE_REQUEST_ID, requestId);
    // Written as "true" or "false", the form read back by the parsing constructor.
    _requestElement.setAttribute(
          XML_ATTRIBUTE_PRECLUSIVE, String.valueOf(preclusive));
  }


  /**
   * Creates request from a given (and probably parsed) request element.
   * @param payload the <c>XMLAPIRequestPayload</c> implementation associated
   * to this object.
   * @param parsedRequestElement the <c>Element</c> implementation holding
   * the request.
   * @throws XMLAPISyntaxException if there is a syntax problem with the
   * received <c>XMLAPIRequestPayload</c> implementation.
   */
  public XMLAPIRequest(
    XMLAPIRequestPayload payload,
    Element parsedRequestElement)
    throws XMLAPISyntaxException
  {
    super();
    _requestId =
      extractAttributeFromElement(
        parsedRequestElement,
        XML_ATTRIBUTE_REQUEST_ID);
    // Read directly, without the presence check used for the request id.
    _preclusive =
      XmlUtil.parseBoolean(
        parsedRequestElement.getAttribute(XML_ATTRIBUTE_PRECLUSIVE));
    // The parsed element is used as is, so later createAndRegisterElement calls change the parsed
    // tree itself.
    _requestElement = parsedRequestElement;
    _payload = payload;
  }


  /**
   * Extracts the attribute <c>attributeName</c> from <c>requestElement</c>.
   * Throws an exception if the attribute value is <c>null</c>.
   * @param requestElement a request element.
   * @param attributeName the name of the attribute to be extracted.
   * @return The attribute value.
   * @throws XMLAPISyntaxException If attribute could not be found.
   */
  private String extractAttributeFromElement(
    Element requestElement,
    String attributeName)
    throws XMLAPISyntaxException
  {
    String result = requestElement.getAttribute(attributeName);
    if (result == null) {
      throw new XMLAPISyntaxException(
        LCL_EXCEPTION_MISSING_ELEMENT_IN_REQUEST, new Object[] {attributeName});
    }
    return result;
  }


  /**
   * Returns the internal request element.
   * @return the internal request element.
   */
  Element getRequestElement() {
    return _requestElement;
  }


  /**
   * Returns the request body as a single element.
   * @return the request body.
   */
  public Element getRequestBody() {
    // The body is taken to be a single child of the request element.
    return XMLAPIUtils.getChild(_requestElement);
  }


  /**
   * @return the <c>XMLAPIRequestPayload</c> implementation where this request is placed.
   */
  public XMLAPIRequestPayload getPayload() {
    return _payload;
  }


  /**
   * Creates a new child element and appends it to the request body.
   * @param elementName the full name of the child element to be created.
   * @return the created element.
   */
  public Element createAndRegisterElement(String elementName) {
    // The assertion is only active with assertions enabled.
    assert(elementName != null);
    Element result = _payload.createElement(elementName);
    // Appended directly to the request element, next to any body already there.
    _requestElement.appendChild(result);
    return result;
  }


  /**
   * @return Flag that indicates the request is preclusive.
   */
  public boolean getPreclusive() {
    return _preclusive;
  }


  /**
   * @param flag Flag that indicates the request is preclusive.
   */
  public void setPreclusive(boolean flag) {
    _preclusive = flag;
    _requestElement.setAttribute(
          XML_ATTRIBUTE_PRECLUSIVE, String.valueOf(flag));
  }


  /**
   * @return receive the id (= Handle into the response).
   */
  public String getRequestId() {
    return _requestId;
  }


  /**
   * Returns a string representation of all elements of the request.
   * @return a string representation of the request.
   */
  public String toString() {
    // The body is included through getRequestBody, so its string form depends on the DOM element's
    // toString.
    return
      "requestId=" + _requestId +
      ", preclusive=" + _preclusive +
      ", request body=" + getRequestBody();
  }
}
