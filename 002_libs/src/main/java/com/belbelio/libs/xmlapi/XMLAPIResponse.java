package com.belbelio.libs.xmlapi;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One request/response pair inside a payload: built either by parsing a received response element
 * or freshly for sending, in which case it creates and owns its own element.
 */
public class XMLAPIResponse {

  static final String XML_ELEMENT_RESPONSE = "response";
  private static final String XML_ATTRIBUTE_RESPONSE_ID = "response-id";
  private static final String XML_ATTRIBUTE_SUCCESS = "success";
  private static final String XML_ATTRIBUTE_SUCCESS_TRUE = "true";
  private static final String XML_ATTRIBUTE_SUCCESS_FALSE = "false";

  private static final String LCL_EXCEPTION_ILLEGAL_VALUE_OF_SUCCESS = "illegal_value_of_success";
  private static final String LCL_EXCEPTION_MISSING_ELEMENT_IN_RESPONSE =
      "missing_element_in_response";

  private List _codes;
  private XMLAPIResponsePayload _payload;
  private String _responseId;
  private String _requestId;
  private String _requestPayloadId;
  private boolean _isSuccessful;
  private Element _responseElement;

  /**
   * Creates a new XMLAPIResponse object where all necessary information is extracted from the DOM
   * tree rooted at responseElement.
   *
   * @throws XMLAPISyntaxException
   *           if the success attribute is neither "true" nor "false"
   */
  public XMLAPIResponse(XMLAPIResponsePayload payload, Element responseElement)
      throws XMLAPISyntaxException {
    // getAttribute returns an empty string, not null, for a missing attribute, so a missing
    // success attribute also ends in the exception below.
    String stringValueOfSuccess = responseElement.getAttribute(XML_ATTRIBUTE_SUCCESS);
    if (stringValueOfSuccess.equals(XML_ATTRIBUTE_SUCCESS_TRUE)) {
      _isSuccessful = true;
    } else if (stringValueOfSuccess.equals(XML_ATTRIBUTE_SUCCESS_FALSE)) {
      _isSuccessful = false;
    } else {
      throw new XMLAPISyntaxException(LCL_EXCEPTION_ILLEGAL_VALUE_OF_SUCCESS);
    }

    // Per DOM getAttribute, a missing response-id yields an empty string, so the null check inside
    // does not catch an absent attribute.
    _responseId = extractAttributeFromElement(responseElement, XML_ATTRIBUTE_RESPONSE_ID);

    // The request-id is optional, so it is read without checking.
    _requestId = responseElement.getAttribute("request-id");

    // The payload-id is only read on parsed responses; the building constructor leaves it null.
    _requestPayloadId = responseElement.getAttribute("payload-id");

    _responseElement = responseElement;
    _payload = payload;

    // Codes are taken from the parsed element; getElementsByTagName searches all descendants, so
    // nested code elements are collected too.
    _codes = new ArrayList();
    extractCodeElements(responseElement);
  }

  /**
   * Creates a new XMLAPIResponse object with the given responseId, requestId and success flag
   * for the given payload.
   */
  public XMLAPIResponse(XMLAPIResponsePayload payload, String responseId, String requestId,
      boolean isSuccessful) {

    _responseId = responseId;
    _requestId = requestId;
    _payload = payload;
    _isSuccessful = isSuccessful;
    _codes = new ArrayList();

    // The element is created by the payload but not attached here; the caller must append it to
    // the document.
    _responseElement = payload.createPrefixedElement(XML_ELEMENT_RESPONSE);

    setAttributesToResponseElement();
  }

  /**
   * Only response-id, request-id and success are written; the success flag becomes the text "true"
   * or "false", the same values the parsing constructor accepts.
   */
  private void setAttributesToResponseElement() {
    _responseElement.setAttribute(XML_ATTRIBUTE_RESPONSE_ID, _responseId);
    // A null request id leaves the attribute out entirely, since it is optional.
    if (_requestId != null) {
      _responseElement.setAttribute("request-id", _requestId);
    }
    _responseElement.setAttribute(XML_ATTRIBUTE_SUCCESS, String.valueOf(_isSuccessful));
  }

  private String extractAttributeFromElement(Element responseElement, String attributeName)
      throws XMLAPISyntaxException {
    String value = responseElement.getAttribute(attributeName);

    if (value == null) {
      throw new XMLAPISyntaxException(LCL_EXCEPTION_MISSING_ELEMENT_IN_RESPONSE,
          new Object[] { attributeName });
    }

    return value;
  }

  /**
   * Must run after _payload is set, because the tag name is built from the payload's config.
   */
  private void extractCodeElements(Element responseElement) throws XMLAPISyntaxException {
    String name = _payload.getConfig().getFullName("code");
    NodeList codeElements = responseElement.getElementsByTagName(name);
    int length;
    try {
      length = codeElements.getLength();
    } catch (NullPointerException exception) {
      // A failing node list is treated as empty
      length = 0;
    }
    for (int i = 0; i < length; i++) {
      // Every match is cast to Element; the list holds only element nodes because it comes from
      // getElementsByTagName.
      _codes.add(new XMLAPICode((Element) codeElements.item(i)));
    }
  }

  public XMLAPIResponsePayload getPayload() {
    return _payload;
  }

  Element getResponseElement() {
    return _responseElement;
  }

  /**
   * @return the content of this response as a DOM Element.
   */
  public Element getResponseBody() {
    // Returns the first child element, or null if there is none; with no body but registered
    // codes, the first code element is returned.
    return XMLAPIUtils.getChild(_responseElement);
  }

  public String getResponseId() {
    return _responseId;
  }

  public String getRequestId() {
    return _requestId;
  }

  public String getRequestPayloadId() {
    return _requestPayloadId;
  }

  public boolean isSuccessful() {
    return _isSuccessful;
  }

  /**
   * On a built response _codes starts empty, so this and getCodeAtIndex only report codes of parsed
   * responses.
   */
  public int getCodeCount() {
    return _codes.size();
  }

  public XMLAPICode getCodeAtIndex(int index) {
    return (XMLAPICode) _codes.get(index);
  }

  /**
   * Creates a response code from the given status code and error phrase and registers it with this
   * response.
   */
  public XMLAPICode createAndRegisterCode(int errorCode, String errorPhrase) {
    // The new code is appended to the response element and not to the code list, so getCodeCount
    // does not count it.
    return registerCode(new XMLAPICode(this, errorCode, errorPhrase));
  }

  /**
   * Registers the given code with this response.
   */
  public XMLAPICode registerCode(XMLAPICode code) {
    Element codeElement = code.getCodeElement();
    assert codeElement != null;
    // Codes go in document order after any body already present.
    _responseElement.appendChild(codeElement);
    return code;
  }

  public String toString() {
    return new StringBuffer().append("responseId=").append(_responseId).append(", requestId=")
        .append(_requestId).append(", isSuccessful=").append(_isSuccessful).append(", codes=")
        .append(_codes).append(", response body=").append(getResponseBody()).toString();
  }
}
