/*
 * Sends configuration queries (texts, elements, keys, counts, attributes, date parsing and
 * formatting) to a remote XML API service and decodes the answers. Each public method builds a
 * request payload from the inherited config, registers one request, adds a command element named
 * by getXMLElementNameForCmd, encodes its arguments into it and calls performRemoteAction.
 * processResponse then picks the child of the response's code element that carries the command's
 * name, and a private decoder turns it into the result. Single-value overloads wrap their argument
 * in a one-element list and take the first result.
 */
package com.belbelio.libs.jif;

import com.belbelio.libs.http.InvalidHttpResponseException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The base class of all classes accessing the CMS config and similar XML elements.
 * 
 * It provides methods for the different requests. Each request creates a
 * request payload, adds an element for the command (named by
 * #getXMLElementNameForCmd(String)) containing the encoded arguments,
 * performs the remote action and decodes the child element of the
 * response's code element which is named like the command.
 */
public abstract class ConfigAccessor extends DefaultAccessor {

  /**
   * Localization key for the error raised when a config string returned by getElements cannot be
   * parsed into an XmlConfig; the parser's message is passed as its argument.
   */
  protected static final String LCL_SYNTAX_ERROR_IN_CONFIG_STRING =
    "syntax_error_in_config_string";
  /** names of the commands */
  public static final String CMD_GET_TEXTS = "getTexts";
  public static final String CMD_GET_ELEMENTS = "getElements";
  public static final String CMD_GET_KEYS = "getKeys";
  public static final String CMD_GET_COUNTS = "getCounts";
  public static final String CMD_GET_ATTRIBUTES = "getAttributes";
  public static final String CMD_FORMAT_DATE_TIME = "formatDateTime";
  public static final String CMD_PARSE_INPUT_DATE = "parseInputDate";

  /**
   * Child element names used only by getAttributes: one holds the key, the other the optional list
   * of attribute names.
   */
  protected static final String XML_ELEMENT_KEY = "key";
  protected static final String XML_ELEMENT_ATTRIBUTE_NAMES = "attributeNames";

  /**
   * Create a new ConfigAccessor and initialize it
   */
  public ConfigAccessor(XMLAPIClient client) {
    super(client);
  }

  /**
   * Works on a clone of the code element taken from the response, then returns its child named
   * like the command, so each command reads only its own answer element.
   */
  protected Element processResponse(XMLAPIResponsePayload responsePayload,
    String cmdName)
    throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    XMLAPICode xmlCode = getCodeElementFromResponse(responsePayload);
    Element codeElement = xmlCode.getCodeElementClone();
    return XMLAPIUtils.getExistingChild(codeElement,
      getXMLElementNameForCmd(cmdName));
  }

  /**
   * Results are matched to the requested keys by position, so the counts must agree; for example,
   * two keys answered with three values raise response_does_not_match_query.
   */
  private List processXMLElementForGetTexts(Element xmlElement, List keysList)
    throws XMLAPISyntaxException {
    Vector countsList = XMLAPIDecoder.decodeVector(xmlElement);
    if (keysList.size() != countsList.size()) {
      throw new XMLAPISyntaxException("response_does_not_match_query");
    } else {
      return countsList;
    }
  }

    /**
     * Counts come back in the same shape as texts, one decoded value per requested key, so the
     * same length check applies.
     */
    private List processXMLElementForGetCounts(Element xmlElement, List keysList)
    throws XMLAPISyntaxException {
    return processXMLElementForGetTexts(xmlElement, keysList);
  }

  /**
   * Without attribute names (getAttributes(String)) the answer is decoded like getKeys.
   */
  private List processXMLElementForGetAttributes(Element xmlElement, List attributesList)
    throws XMLAPISyntaxException {
    // With a null attribute list no attribute names were sent, so the answer is an unchecked
    // vector like getKeys; otherwise one value is expected per requested attribute name.
    return attributesList == null ? processXMLElementForGetKeys(xmlElement)
      : processXMLElementForGetTexts(xmlElement, attributesList);
  }

  private List processXMLElementForGetKeys(Element xmlElement)
    throws XMLAPISyntaxException {
    return XMLAPIDecoder.decodeVector(xmlElement);
  }

  private List processXMLElementForGetElements(Element xmlElement, List keysList)
    throws XMLAPISyntaxException {

    // The element count must equal the number of requested names before any conversion happens.
    List elementsList = XMLAPIDecoder.decodeVector(xmlElement);
    if (keysList.size() != elementsList.size()) {
      throw new XMLAPISyntaxException("response_does_not_match_query");
    } else {
      // convert the config strings into XmlConfig elements
      for (ListIterator elementsListIterator = elementsList.listIterator();
           elementsListIterator.hasNext();) {
        String configString = (String) elementsListIterator.next();
        try {
          // ListIterator.set replaces each string in place, so the returned list keeps the request
          // order but holds XmlConfig objects. A SAX parse failure becomes a syntax exception
          // carrying the parser message, while an IOException is rethrown unchecked.
          elementsListIterator.set(new XmlConfig(configString));
        } catch (SAXException e) {
          throw new XMLAPISyntaxException(LCL_SYNTAX_ERROR_IN_CONFIG_STRING,
            new Object[] {e.getMessage()});
        } catch (IOException e) {
          throw new RuntimeException(e.toString());
        }
      }
      return elementsList;
    }
  }

  /**
   * Get text(s) from the config
   */
  public String getTexts(String keyName)
    throws LocalizableException {
    // The list variant's length check guarantees exactly one result here, so index 0 is the text
    // for keyName.
    Vector keyNameList = new Vector(1);
    keyNameList.add(keyName);
    List textsList = getTexts(keyNameList);
    return (String) textsList.get(0);
  }

  /**
   * Returns one text per key, in the order of keyNames; a size mismatch in the answer throws
   * instead of returning a partial list.
   */
  public List getTexts(List keyNames)
    throws LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    Element commandElement =
      xmlRequest.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET_TEXTS));
    XMLAPIEncoder.encodeList(keyNames, commandElement);

    XMLAPIResponsePayload xmlAPIResponse = performRemoteAction(requestPayload);
    Element resultElement =
      processResponse(xmlAPIResponse, CMD_GET_TEXTS);
    return processXMLElementForGetTexts(resultElement, keyNames);
  }

  /**
   * Same single-name wrapping as getTexts; the one result has already been converted to an
   * XmlConfig by the decoder.
   */
  public XmlConfig getElements(String elementName)
    throws LocalizableException {
    Vector elementNamesList = new Vector(1);
    elementNamesList.add(elementName);
    List elementsList = getElements(elementNamesList);
    return (XmlConfig) elementsList.get(0);
  }

  /**
   * Each element name yields one parsed XmlConfig at the same position in the returned list.
   */
  public List getElements(List elementNamesList)
    throws LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    Element commandElement =
      xmlRequest.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET_ELEMENTS));
    XMLAPIEncoder.encodeList(elementNamesList, commandElement);

    XMLAPIResponsePayload xmlAPIResponse = performRemoteAction(requestPayload);
    Element elementsElement = processResponse(xmlAPIResponse, CMD_GET_ELEMENTS);
    return processXMLElementForGetElements(elementsElement, elementNamesList);
  }

  /**
   * Unlike the other list queries, the result is not checked against the input, so its size may
   * differ from keysList.
   */
  public List getKeys(List keysList)
    throws LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    Element commandElement =
          xmlRequest.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET_KEYS));
    XMLAPIEncoder.encodeList(keysList, commandElement);

    XMLAPIResponsePayload xmlAPIResponse = performRemoteAction(requestPayload);
    Element keysElement = processResponse(xmlAPIResponse, CMD_GET_KEYS);
    return processXMLElementForGetKeys(keysElement);
  }

  /**
   * Returns one count per key name, checked for matching length like getTexts.
   */
  public List getCounts(List keyNames)
    throws LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    Element commandElement =
      xmlRequest.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET_COUNTS));
    XMLAPIEncoder.encodeList(keyNames, commandElement);

    XMLAPIResponsePayload xmlAPIResponse = performRemoteAction(requestPayload);
    Element resultElement = processResponse(xmlAPIResponse, CMD_GET_COUNTS);
    return processXMLElementForGetCounts(resultElement, keyNames);

  }

  /**
   * The command element gets a key child with the encoded key name and, only when attributeNames
   * is non-null, an attributeNames child with the encoded list.
   */
  public List getAttributes(String keyName, List attributeNames)
    throws LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    Element commandElement = xmlRequest.createAndRegisterElement(
      getXMLElementNameForCmd(CMD_GET_ATTRIBUTES));

    Element keyElement = commandElement.getOwnerDocument().
                           createElement(XML_ELEMENT_KEY);
    commandElement.appendChild(keyElement);
    XMLAPIEncoder.encodeString(keyName, keyElement);

    // Leaving out this element when attributeNames is null changes how the answer is decoded (see
    // processXMLElementForGetAttributes).
    if (attributeNames != null) {
      Element attributesElement = commandElement.getOwnerDocument().
                                    createElement(XML_ELEMENT_ATTRIBUTE_NAMES);
      commandElement.appendChild(attributesElement);
      XMLAPIEncoder.encodeList(attributeNames, attributesElement);
    }

    XMLAPIResponsePayload xmlAPIResponse = performRemoteAction(requestPayload);
    Element resultElement = processResponse(xmlAPIResponse, CMD_GET_ATTRIBUTES);
    return processXMLElementForGetAttributes(resultElement, attributeNames);
  }

  /**
   * Requests the attributes of keyName without naming any, so the result list has no length check.
   */
  public List getAttributes(String keyName)
    throws LocalizableException {
    return getAttributes(keyName, null);
  }

  /**
   * Sends the raw input string and returns the calendar the service parsed from it.
   */
  public XMLAPICalendar parseDate(String input)
    throws LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    Element commandElement =
      xmlRequest.createAndRegisterElement(getXMLElementNameForCmd(CMD_PARSE_INPUT_DATE));
    XMLAPIEncoder.encodeString(input, commandElement);

    XMLAPIResponsePayload xmlAPIResponse = performRemoteAction(requestPayload);
    Element calendarElement = 
      processResponse(xmlAPIResponse, CMD_PARSE_INPUT_DATE);
    XMLAPICalendar calendar = null;

    try {
      // A decode failure here is rethrown as InvalidHttpResponseException, so callers see it as a
      // bad response rather than an XML API syntax error.
      calendar = XMLAPIDecoder.decodeXMLAPICalendar(calendarElement);
    } catch (XMLAPISyntaxException e) {
      throw new InvalidHttpResponseException(e.toString());
    }
    return calendar;
  }

  /**
   * The service formats dateTimeStr; the local named calendar actually holds the resulting
   * formatted string.
   */
  public String formatDateTime(String dateTimeStr)
    throws LocalizableException {
    XMLAPIRequestPayload requestPayload =
              new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest xmlRequest = requestPayload.createAndRegisterRequest();
    
    Element commandElement =
      xmlRequest.createAndRegisterElement(getXMLElementNameForCmd(CMD_FORMAT_DATE_TIME));
    XMLAPIEncoder.encodeString(dateTimeStr, commandElement);

    XMLAPIResponsePayload xmlAPIResponse = performRemoteAction(requestPayload);
    Element StringElement = 
      processResponse(xmlAPIResponse, CMD_FORMAT_DATE_TIME);
    String calendar = null;
    try {
      // As in parseDate, a decode failure is rethrown as InvalidHttpResponseException.
      calendar = XMLAPIDecoder.decodeString(StringElement);
    } catch (XMLAPISyntaxException e) {
      throw new InvalidHttpResponseException(e.toString());
    }
    return calendar;
  }
  
  
}
