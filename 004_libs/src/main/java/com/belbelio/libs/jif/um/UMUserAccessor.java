/*
 * Remote accessor for user records on an XML API server, where each user is identified by login.
 * Each public operation follows the same sequence: create a fresh XMLAPIRequestPayload from the
 * config, build a command element, send it with performRemoteAction, and then read the answer. The
 * command element comes either from the base class get or set builders or from a where element
 * plus a named command element. The yes/no queries (hasGlobalPermission, isOwnerOf, hasPassword)
 * append one child element to a get command and cast the decoded value for that key to Boolean,
 * while the group and permission commands only check the response code. Two static maps tell the
 * base class which Java class each property and each user attribute type decodes to.
 */
package com.belbelio.libs.jif.um;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UMUserAccessor extends RemoteObjectAccessor {

  /**
   * Attribute that carries the other user's login inside an isOwnerOf query element. Its text
   * equals KEY_LOGIN, but it is private and used only there.
   */
  private static final String XML_ATTRIBUTE_LOGIN = "login";

  public static final String XML_ELEMENT_USER = "user";
  /**
   * Attribute that names the permission to test inside a hasGlobalPermission element.
   */
  public static final String XML_ATTRIBUTE_PERMISSION = "permission";

  /**
   * Attribute names placed on password elements: password for hasPassword, and oldPassword and
   * verifyNewPassword for setPassword.
   */
  public static final String XML_ATTRIBUTE_PASSWORD = "password";
  public static final String XML_ATTRIBUTE_OLD_PASSWORD = "oldPassword";
  public static final String XML_ATTRIBUTE_VERIFY_PASSWORD = "verifyNewPassword";


  /**
   * Property and element names. Most also appear in propertyClassMap below, and
   * hasGlobalPermission, hasPassword and isOwnerOf double as child element names in the query
   * requests.
   */
  public static final String KEY_DEFAULT_GROUP = "defaultGroup";
  public static final String KEY_EMAIL = "email";
  public static final String KEY_ENCRYPTED_PASSWORD = "encryptedPassword";
  public static final String KEY_EXTERNAL_USER_ATTR_NAMES = "externalAttrNames";
  public static final String KEY_GET_KEYS = "getKeys";
  public static final String KEY_GLOBAL_PERMISSIONS = "globalPermissions";
  public static final String KEY_GROUP = "group";
  public static final String KEY_GROUPS = "groups";
  public static final String KEY_HAS_GLOBAL_PERMISSION = "hasGlobalPermission";
  public static final String KEY_HAS_PASSWORD = "hasPassword";
  public static final String KEY_IS_OWNER_OF = "isOwnerOf";
  public static final String KEY_IS_SUPER_USER = "isSuperUser";
  public static final String KEY_LOGIN = "login";
  public static final String KEY_NAME = "name";
  public static final String KEY_OWNER = "owner";
  public static final String KEY_PASSWORD = "password";
  public static final String KEY_REAL_NAME = "realName";
  public static final String KEY_SET_KEYS = "setKeys";
  public static final String KEY_USER_LOCKED = "userLocked";
  public static final String KEY_USER_TEXT = "userText";
  public static final String KEY_VALUES = "values";

  public static final String KEY_DISPLAY_TITLE = "displayTitle";
  
  /**
   * User attribute type names, which typeClassMap maps to Java value classes.
   */
  public static final String USER_ATTRIBUTE_TYPE_STRING = "string";
  public static final String USER_ATTRIBUTE_TYPE_ENUM = "enum";
  public static final String USER_ATTRIBUTE_TYPE_DATE = "date";
  public static final String USER_ATTRIBUTE_TYPE_MULTIENUM = "multienum";


  /**
   * Command names, which getXMLElementNameForCmd turns into element names when the group and
   * permission requests are built.
   */
  public static final String CMD_ADD_TO_GROUPS = "addToGroups";
  public static final String CMD_REMOVE_FROM_GROUPS = "removeFromGroups";
  public static final String CMD_GRANT_GLOBAL_PERMISSIONS= "grantGlobalPermissions";
  public static final String CMD_REVOKE_GLOBAL_PERMISSIONS = "revokeGlobalPermissions";

  /**
   * Static map from property key to the Java class its value decodes to, returned by
   * getPropertyClassMap. It is filled once in the static block and not changed anywhere else in
   * this class. The Boolean entries back the casts in the query methods. Raw types are used, so
   * nothing checks the entries at compile time.
   */
  private static final Map propertyClassMap = new HashMap();
  static {
    propertyClassMap.put(KEY_DEFAULT_GROUP, String.class);
    propertyClassMap.put(KEY_EMAIL, String.class);
    propertyClassMap.put(KEY_ENCRYPTED_PASSWORD, String.class);
    propertyClassMap.put(KEY_EXTERNAL_USER_ATTR_NAMES, List.class);
    propertyClassMap.put(KEY_GET_KEYS, List.class);
    propertyClassMap.put(KEY_GLOBAL_PERMISSIONS, List.class);
    propertyClassMap.put(KEY_GROUPS, List.class);
    propertyClassMap.put(KEY_HAS_GLOBAL_PERMISSION, Boolean.class);
    propertyClassMap.put(KEY_HAS_PASSWORD, Boolean.class);
    propertyClassMap.put(KEY_IS_OWNER_OF, Boolean.class);
    propertyClassMap.put(KEY_IS_SUPER_USER, Boolean.class);
    propertyClassMap.put(KEY_LOGIN, String.class);
    propertyClassMap.put(KEY_NAME, String.class);
    propertyClassMap.put(KEY_OWNER, String.class);
    propertyClassMap.put(KEY_PASSWORD, String.class);
    propertyClassMap.put(KEY_REAL_NAME, String.class);
    propertyClassMap.put(KEY_SET_KEYS, List.class);
    // The type key has no named constant in this class and is added as a literal.
    propertyClassMap.put("type", String.class);
    propertyClassMap.put(KEY_USER_LOCKED, Boolean.class);
    propertyClassMap.put(KEY_USER_TEXT, String.class);
    propertyClassMap.put(KEY_VALUES, List.class);
    propertyClassMap.put(KEY_DISPLAY_TITLE,String.class);
  }

  /**
   * Maps the server's attribute type name to a value class, returned by getTypeClassMap. Enum
   * values decode as a single String, multienum values as a List, and date values as
   * XMLAPICalendar.
   */
  private static final Map typeClassMap = new HashMap();
  static {
    typeClassMap.put(USER_ATTRIBUTE_TYPE_STRING, String.class);
    typeClassMap.put(USER_ATTRIBUTE_TYPE_ENUM, String.class);
    typeClassMap.put(USER_ATTRIBUTE_TYPE_DATE, XMLAPICalendar.class);
    typeClassMap.put(USER_ATTRIBUTE_TYPE_MULTIENUM, List.class);
  }


  public UMUserAccessor(XMLAPIConfig config, XMLAPIClient client) {
    super(config, client);
  }

  /**
   * Passes only the client to the base class and leaves the config to the base class.
   */
  public UMUserAccessor(XMLAPIClient client) {
    super(client);
  }

  /**
   * Element name the base class uses for user requests and for where clauses.
   */
  public String getXMLName() {
    return XML_ELEMENT_USER;
  }

  /**
   * Users are looked up by login, so getWhereHashForPrimaryKey(login) selects a single user.
   */
  public String getPrimaryKeyName() {
    return KEY_LOGIN;
  }

  protected Map getPropertyClassMap() {
    return propertyClassMap;
  }

  protected Map getTypeClassMap() {
    return typeClassMap;
  }

  /**
   * Adds a hasGlobalPermission element with a permission attribute under the command element. The
   * element is created in the command element's own document so that it can be appended there.
   */
  private void addXMLElementForHasGlobalPermission(
      Element commandElement, String globalPermissionName) {
    Document payload = commandElement.getOwnerDocument();
    Element hasGlobalPermissionElement = payload.createElement(KEY_HAS_GLOBAL_PERMISSION);
    hasGlobalPermissionElement.setAttribute(XML_ATTRIBUTE_PERMISSION, globalPermissionName);
    commandElement.appendChild(hasGlobalPermissionElement);
  }

  /**
   * Asks whether login holds globalPermissionName. The get request is built first so that the
   * query child lands inside its command element. The value decoded under hasGlobalPermission is
   * cast to Boolean, so a decoded value of any other type throws ClassCastException.
   */
  public Boolean hasGlobalPermission(
      String login, String globalPermissionName) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    Element commandElement = buildRequestForGet(requestPayload, login);
    addXMLElementForHasGlobalPermission(commandElement, globalPermissionName);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    Element responseElement = processResponse(responsePayload);
    return (Boolean) processXMLElementForGet(responseElement, KEY_HAS_GLOBAL_PERMISSION);
  }

  /**
   * Adds an isOwnerOf element whose login attribute names the user whose ownership is tested.
   */
  private void addXMLElementForIsOwnerOf(Element commandElement,
      String ownedUser) {
    Document payload = commandElement.getOwnerDocument();
    Element isOwnerOfElement = payload.createElement(KEY_IS_OWNER_OF);
    isOwnerOfElement.setAttribute(XML_ATTRIBUTE_LOGIN, ownedUser);
    commandElement.appendChild(isOwnerOfElement);
  }

  /**
   * Asks whether login owns ownedUser. For example, isOwnerOf("a", "b") sends a get for user a
   * with an isOwnerOf element whose login is b, and returns the Boolean decoded under isOwnerOf.
   */
  public Boolean isOwnerOf(String login, String ownedUser) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    Element commandElement = buildRequestForGet(requestPayload, login);
    addXMLElementForIsOwnerOf(commandElement, ownedUser);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    Element responseElement = processResponse(responsePayload);
    return (Boolean) processXMLElementForGet(responseElement, KEY_IS_OWNER_OF);
  }


  /**
   * Adds the user to all the named groups in one request. Nothing is returned, and success is
   * judged only by the response code check.
   */
  public void addToGroups(String login, List groupNames) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    buildRequestForAddToGroups(requestPayload, login, groupNames);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    processResponseToAddToGroups(responsePayload);
  }

  /**
   * Builds a where element that selects the user by login, then an addToGroups command element
   * that holds groupNames encoded as a list.
   */
  private void buildRequestForAddToGroups(XMLAPIRequestPayload payload, String login, List groupNames) {
    XMLAPIRequest request = payload.createAndRegisterRequest();
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(login));
    Element elem = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_ADD_TO_GROUPS));
    XMLAPIEncoder.encodeList(groupNames, elem);
  }

  /**
   * Only the response code matters here. The returned code object is discarded, and any exception
   * from the check propagates to the caller.
   */
  private void processResponseToAddToGroups(XMLAPIResponsePayload payload) throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    getCodeElementFromResponse(payload);
  }

  /**
   * Mirror of addToGroups that uses the removeFromGroups command.
   */
  public void removeFromGroups(String login, List groupNames) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    buildRequestForRemoveFromGroups(requestPayload, login, groupNames);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    processResponseToRemoveFromGroups(responsePayload);
  }

  private void buildRequestForRemoveFromGroups(XMLAPIRequestPayload payload, String login, List groupNames) {
    XMLAPIRequest request = payload.createAndRegisterRequest();
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(login));
    Element elem = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_REMOVE_FROM_GROUPS));
    XMLAPIEncoder.encodeList(groupNames, elem);
  }

  private void processResponseToRemoveFromGroups(XMLAPIResponsePayload payload) throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    getCodeElementFromResponse(payload);
  }

  /**
   * Same request shape as addToGroups, with the permission names encoded under
   * grantGlobalPermissions.
   */
  public void grantGlobalPermissions(String login, List permissions) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    buildRequestForGrantGlobalPermissions(requestPayload, login, permissions);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    processResponseToGrantGlobalPermissions(responsePayload);
  }

  private void buildRequestForGrantGlobalPermissions(XMLAPIRequestPayload payload, String login, List permissions) {
    XMLAPIRequest request = payload.createAndRegisterRequest();
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(login));
    Element elem = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GRANT_GLOBAL_PERMISSIONS));
    XMLAPIEncoder.encodeList(permissions, elem);
  }

  private void processResponseToGrantGlobalPermissions(XMLAPIResponsePayload payload) throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    getCodeElementFromResponse(payload);
  }

  /**
   * Same request shape as grantGlobalPermissions, using the revokeGlobalPermissions command.
   */
  public void revokeGlobalPermissions(String login, List permissions) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    buildRequestForRevokeGlobalPermissions(requestPayload, login, permissions);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    processResponseToRevokeGlobalPermissions(responsePayload);
  }

  private void buildRequestForRevokeGlobalPermissions(XMLAPIRequestPayload payload, String login, List permissions) {
    XMLAPIRequest request = payload.createAndRegisterRequest();
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(login));
    Element elem = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_REVOKE_GLOBAL_PERMISSIONS));
    XMLAPIEncoder.encodeList(permissions, elem);
  }

  private void processResponseToRevokeGlobalPermissions(XMLAPIResponsePayload payload) throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    getCodeElementFromResponse(payload);
  }

  /**
   * Checks a candidate password for login by appending a hasPassword element with a password
   * attribute to the get command, then casting the decoded answer to Boolean. The attribute is set
   * after the element is appended, which works because it is the same DOM node.
   */
  public Boolean hasPassword(String login, String password) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    Element commandElement = buildRequestForGet(requestPayload, login);
    Document payload = commandElement.getOwnerDocument();
    Element passwordElement = payload.createElement(KEY_HAS_PASSWORD);
    commandElement.appendChild(passwordElement);
    passwordElement.setAttribute(XML_ATTRIBUTE_PASSWORD, password);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    Element responseElement = processResponse(responsePayload);
    return (Boolean) processXMLElementForGet(responseElement, KEY_HAS_PASSWORD);
  }

  /**
   * Changes the password through a set request. The password element comes from
   * getXMLElementForSet with newPassword, verifyNewPassword is always set on it, and the element
   * is appended to the command before sending. Only the response code is checked.
   */
  public void setPassword(String login, String oldPassword, String newPassword, String verifyPassword) throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    Element commandElement = buildRequestForSet(requestPayload, login);
    Element setPasswordElement = getXMLElementForSet(KEY_PASSWORD, newPassword, requestPayload);
    // A null oldPassword leaves the attribute off entirely.
    if (oldPassword != null) {
      setPasswordElement.setAttribute(XML_ATTRIBUTE_OLD_PASSWORD, oldPassword);
    }
    setPasswordElement.setAttribute(XML_ATTRIBUTE_VERIFY_PASSWORD, verifyPassword);
    commandElement.appendChild(setPasswordElement);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    getCodeElementFromResponse(responsePayload);
  }

  /**
   * Delegates to the base class mgetWithTypeInfo for the single user identified by login.
   */
  public Map getExternalUserAttributes(String login, List attributes) throws XMLAPIException {
    return mgetWithTypeInfo(login, attributes);
  }


  /**
   * Looks up display titles for many logins in one mgetWhere call and returns a map from login to
   * title. A null list yields an empty map without contacting the server.
   */
  public Map getDisplayTitles(List objectIds) throws XMLAPIException {
    if(objectIds == null) return new HashMap();
    // Builds one where case per id, each matching a single login. For example, ids a and b give
    // the cases {login=a} and {login=b}.
    List cases = new Vector();
    for(Iterator i = objectIds.iterator(); i.hasNext();){
      Map whereCase = new HashMap();
      whereCase.put("login", i.next());
      cases.add(whereCase);
    }
    // login is requested alongside displayTitle because the response rows are matched back to ids
    // by login, not by position.
    List properties  = Arrays.asList(new String[]{KEY_DISPLAY_TITLE, "login" });
    List responseList = mgetWhere(cases, properties);
    Iterator it = responseList.iterator();
    Map result  = new HashMap();
    while(it.hasNext()){
      Map aMap = (Map) it.next();
      // If a login appears in several rows, the last title seen wins. A row without a title maps
      // its login to null.
      result.put(aMap.get("login"), aMap.get(KEY_DISPLAY_TITLE));
    } 
    return result;
  }
  
}
