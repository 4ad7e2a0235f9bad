/*
 * Remote accessor for user attribute definitions, where each attribute is identified by name.
 * types() sends a command with no where clause and decodes the list found in the
 * userAttribute-types child of the response code element. addEnumValues and removeEnumValues
 * select one attribute by name and send the values, encoded as a list, under the matching command
 * element. Every call builds a fresh request payload, sends it through performRemoteAction, and
 * lets any XMLAPIException reach the caller.
 */
package com.belbelio.libs.jif.um;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class UMUserAttributeAccessor extends RemoteObjectAccessor {

  public static final String XML_ELEMENT_USER_ATTRIBUTE = "userAttribute";

  public static final String KEY_GET_KEYS = "getKeys";
  public static final String KEY_NAME = "name";
  public static final String KEY_SET_KEYS = "setKeys";
  public static final String KEY_VALUES = "values";

  /**
   * Attribute type names. The same strings appear as type names in UMUserAccessor.
   */
  public static final String TYPE_DATE = "date";
  public static final String TYPE_ENUM = "enum";
  public static final String TYPE_MULTI_ENUM = "multienum";
  
  /**
   * Filter key, typed as String in the property map.
   */
  public static final String KEY_NAME_LIKE = "nameLike";

  public static final String KEY_DISPLAY_TITLE = "displayTitle";
  
  /**
   * Command names, which getXMLElementNameForCmd turns into element names. The types name also
   * forms the response child name userAttribute-types.
   */
  private static final String CMD_TYPES = "types";
  private static final String CMD_ADD_ENUM_VALUES = "addEnumValues";
  private static final String CMD_REMOVE_ENUM_VALUES = "removeEnumValues";


  public UMUserAttributeAccessor(XMLAPIConfig config, XMLAPIClient client) {
    super(config, client);
  }

  public String getXMLName() {
    return XML_ELEMENT_USER_ATTRIBUTE;
  }

  /**
   * Attributes are selected by name in where clauses.
   */
  public String getPrimaryKeyName() {
    return KEY_NAME;
  }

  /**
   * Builds a new map on every call, unlike the shared static map in UMUserAccessor. A caller can
   * change the returned map without affecting later calls.
   */
  protected Map getPropertyClassMap() {
    HashMap map = new HashMap();
    map.put(KEY_GET_KEYS, List.class);
    map.put(KEY_NAME, String.class);
    map.put(KEY_NAME_LIKE, String.class);
    map.put(KEY_SET_KEYS, List.class);
    map.put("type", String.class);
    map.put(KEY_VALUES, List.class);
    map.put(KEY_DISPLAY_TITLE,String.class);

    return map;
  }


  /**
   * @return : List of all types as String
   */
  public List types() throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    buildRequestForGetTypes(requestPayload);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    Element responseElement = processResponseTypes(responsePayload);
    return processXMLElementsForGetTypes(responseElement);
  }

  /**
   * The types command carries no where element, so it does not target any single attribute.
   */
  private Element buildRequestForGetTypes(XMLAPIRequestPayload payload) {
    XMLAPIRequest request = payload.createAndRegisterRequest();
    return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_TYPES));
  }

  /**
   * Takes a clone of the code element and returns its child named getXMLName() plus "-types",
   * which is userAttribute-types.
   */
  private Element processResponseTypes(XMLAPIResponsePayload responsePayload) throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    XMLAPICode code = getCodeElementFromResponse(responsePayload);
    Element codeElement = code.getCodeElementClone();
    return XMLAPIUtils.getExistingChild(codeElement, getXMLName() + "-" + CMD_TYPES);
  }

  private List processXMLElementsForGetTypes(Element answerElement) throws XMLAPISyntaxException {
    return XMLAPIDecoder.decodeList(answerElement);
  }


  /**
   * Adds values to the enum of the named attribute. processResponse is called only for its checks,
   * and its returned element is ignored.
   */
  public void addEnumValues(String userAttributeName, List values) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    Element commandElement = buildRequestForAddEnumValues(requestPayload, userAttributeName);
    addXMLElementForAddEnumValues(commandElement, values);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    processResponse(responsePayload);
  }

  private Element buildRequestForAddEnumValues(XMLAPIRequestPayload payload, String userAttributeName) {
    XMLAPIRequest request = payload.createAndRegisterRequest();
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(userAttributeName));
    return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_ADD_ENUM_VALUES));
  }

  /**
   * The values are encoded directly into the command element, with no wrapper element.
   */
  private void addXMLElementForAddEnumValues(Element commandElement, List values) {
    XMLAPIEncoder.encodeList(values, commandElement);
  }

  /**
   * Counterpart of addEnumValues that uses the removeEnumValues command.
   */
  public void removeEnumValues(String userAttributeName, List values) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    Element commandElement = buildRequestForRemoveEnumValues(requestPayload, userAttributeName);
    addXMLElementForRemoveEnumValues(commandElement, values);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    processResponse(responsePayload);
  }

  private Element buildRequestForRemoveEnumValues(XMLAPIRequestPayload payload, String userAttributeName) {
    XMLAPIRequest request = payload.createAndRegisterRequest();
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(userAttributeName));
    return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_REMOVE_ENUM_VALUES));
  }

  private void addXMLElementForRemoveEnumValues(Element commandElement, List values) {
    XMLAPIEncoder.encodeList(values, commandElement);
  }

}
