package com.belbelio.libs.xmlapi;

import java.io.IOException;
import java.io.Reader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A payload of one or more responses; parsing requires at least one response element.
 */
public class XMLAPIResponsePayload extends XMLAPIPayload {
  private static final String LCL_EXCEPTION_NO_RESPONSE_ELEMENTS = "no_response_elements";
  /**
   * Shared across all payloads and only read and incremented under the class lock in
   * getResponseLevelUniqueId.
   */
  private static int responseLevelUniqueNumber = 0;

  private List _responses;
  private Map _requestIdToIndexMap;

  public XMLAPIResponsePayload(XMLAPIConfig config, String xml) throws XMLAPISyntaxException {
    super(config, XMLAPIUtils.getXmlDocumentFromString(xml));
  }

  public XMLAPIResponsePayload(XMLAPIConfig config, Reader reader) throws XMLAPISyntaxException,
      IOException {
    super(config, reader);
  }

  /**
   * Extracts all responses of this payload and indexes them by their request id.
   */
  protected void initializeFromPayloadElement(Element payloadElement) throws XMLAPISyntaxException {
    // Called during parsing; fails with a syntax exception if no response element is present.
    _responses = extractContents(payloadElement);

    _requestIdToIndexMap = new HashMap();

    // Maps request id to list position; responses without the attribute map from the empty string,
    // and with duplicate ids the later response wins.
    int idx = 0;
    for (Iterator i = _responses.iterator(); i.hasNext(); idx++) {
      XMLAPIResponse response = (XMLAPIResponse) i.next();
      _requestIdToIndexMap.put(response.getRequestId(), new Integer(idx));
    }
  }

  private List extractContents(Element payloadElement) throws XMLAPISyntaxException {
    String name =
        getConfig().getFullName(XMLAPIResponse.XML_ELEMENT_RESPONSE);
    NodeList responseNodes = payloadElement.getElementsByTagName(name);

    // Kept as a guard even though DOM implementations return an empty list rather than null.
    if (responseNodes == null) {
      throw new XMLAPISyntaxException(LCL_EXCEPTION_NO_RESPONSE_ELEMENTS);
    }
    int length = responseNodes.getLength();
    if (length == 0) {
      throw new XMLAPISyntaxException(LCL_EXCEPTION_NO_RESPONSE_ELEMENTS);
    }

    List result = new ArrayList();
    for (int i = 0; i < length; i++) {
      result.add(new XMLAPIResponse(this, (Element) responseNodes.item(i)));
    }

    return result;
  }

  /**
   * Example: payload id "p" and counter 3 give "p-3"; the counter then becomes 4, so ids stay
   * unique within the JVM.
   */
  private static synchronized String getResponseLevelUniqueId() {
    return new StringBuffer().append(getPayloadLevelUniqueId()).append("-")
        .append(String.valueOf(responseLevelUniqueNumber++)).toString();
  }

  public int getNumberOfResponses() {
    return _responses.size();
  }

  /**
   * @return the response contained at the given index (ie. the n-th response). The index starts
   *         at 0 (ie. the first response element has index 0).
   */
  public XMLAPIResponse getResponseByIndex(int index) {
    return (XMLAPIResponse) _responses.get(index);
  }

  /**
   * @return the response element contained at the given index (ie. the n-th response). The index
   *         starts at 0 (ie. the first response element has index 0). Note that modifying this
   *         element will influence this payload.
   */
  public Element getResponseElementByIndex(int index) {
    return getResponseByIndex(index).getResponseElement();
  }

  /**
   * Throws InvalidParameterException when no parsed response carries the id; responses created
   * later are not indexed.
   */
  public XMLAPIResponse getResponseByRequestId(String requestId) throws InvalidParameterException {
    Integer index = (Integer) _requestIdToIndexMap.get(requestId);
    if (index == null) {
      throw new InvalidParameterException();
    }

    return getResponseByIndex(index.intValue());
  }

  /**
   * Creates and registers a new response with the given request id and success flag.
   */
  public XMLAPIResponse createAndRegisterResponse(String requestId, boolean isSuccessful) {
    XMLAPIResponse response =
        new XMLAPIResponse(this, getResponseLevelUniqueId(), requestId, isSuccessful);
    // Appending makes the new response part of the document, but it is not added to the list or
    // index used for lookups.
    getDocumentElement().appendChild(response.getResponseElement());
    return response;
  }
}
