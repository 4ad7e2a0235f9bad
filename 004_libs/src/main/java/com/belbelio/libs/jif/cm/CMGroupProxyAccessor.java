/*
 * Reads and queries group proxy objects through the XML API client, giving the
 * RemoteObjectAccessor base class this type's element name, its primary key and the expected type
 * of each property. hasGlobalPermission builds a get request for one group and adds a
 * hasGlobalPermission element that names the permission. It then sends the request and reads a
 * Boolean back. getDisplayTitles sends one multi-get with a where case per id and turns the
 * returned rows into a name-to-title map.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CMGroupProxyAccessor extends RemoteObjectAccessor {

  public static final String XML_ELEMENT_GROUP_PROXY = "groupProxy";
  /**
   * Attribute on the hasGlobalPermission request element that holds the permission name.
   */
  public static final String XML_ATTRIBUTE_PERMISSION = "permission";
  public static final String KEY_GROUP_TEXT = "groupText";
  public static final String KEY_HAS_GLOBAL_PERMISSION = "hasGlobalPermission";
  public static final String KEY_NAME = "name";
  public static final String KEY_REAL_NAME = "realName";
  public static final String KEY_USERS = "users";
  public static final String KEY_DISPLAY_TITLE = "displayTitle";

  /**
   * Maps each readable property to its expected value type.
   */
  private static final Map PROPERTY_CLASS_MAP;
  static {
    Map map = new HashMap();
    map.put(KEY_GROUP_TEXT, String.class);
    map.put(KEY_HAS_GLOBAL_PERMISSION, Boolean.class);
    map.put(KEY_NAME, String.class);
    map.put(KEY_REAL_NAME, String.class);
    map.put(KEY_USERS, List.class);
    map.put(KEY_DISPLAY_TITLE, String.class);
    // getPropertyClassMap returns this same HashMap instance, so every accessor shares it.
    PROPERTY_CLASS_MAP = map;
  }

  public CMGroupProxyAccessor(XMLAPIConfig config, XMLAPIClient client) {
    super(config, client);
  }

  public CMGroupProxyAccessor(XMLAPIClient client) {
    super(client);
  }

  public String getXMLName() {
    return XML_ELEMENT_GROUP_PROXY;
  }

  /**
   * Groups are keyed by name, which getDisplayTitles also uses as the key of its result map.
   */
  public String getPrimaryKeyName() {
    return KEY_NAME;
  }

  protected Map getPropertyClassMap() {
    return PROPERTY_CLASS_MAP;
  }

  public Boolean hasGlobalPermission(String group, String globalPermissionName)
      throws XMLAPIException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    Element commandElement = buildRequestForGet(requestPayload, group);
    // The extra element must be added before performRemoteAction sends the payload. The cast below
    // throws ClassCastException if the parsed value is not a Boolean.
    addXMLElementForHasGlobalPermission(commandElement, globalPermissionName);
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    Element responseElement = processResponse(responsePayload);
    return ((Boolean) processXMLElementForGet(responseElement, KEY_HAS_GLOBAL_PERMISSION));
  }

  private void addXMLElementForHasGlobalPermission(Element commandElement,
      String globalPermissionName) {
    // The new element is created from the command's owner document because DOM refuses to append a
    // node that belongs to another document.
    Document payload = commandElement.getOwnerDocument();
    Element hasGlobalPermissionElement = payload.createElement(KEY_HAS_GLOBAL_PERMISSION);
    hasGlobalPermissionElement.setAttribute(XML_ATTRIBUTE_PERMISSION, globalPermissionName);
    commandElement.appendChild(hasGlobalPermissionElement);
  }

  public Map getDisplayTitles(List objectIds) throws XMLAPIException {
    // A null list returns an empty map with no remote call, but an empty list is still passed to
    // mgetWhere.
    if (objectIds == null) return new HashMap();

    // Each id becomes its own where case, so ids [a, b] produce [{name=a}, {name=b}].
    List cases = new Vector();
    for (Iterator i = objectIds.iterator(); i.hasNext();) {
      Map whereCase = new HashMap();
      whereCase.put(KEY_NAME, i.next());
      cases.add(whereCase);
    }
    // name is requested along with displayTitle because each returned row needs it as its result
    // key.
    List properties = Arrays.asList(new String[]{KEY_DISPLAY_TITLE, KEY_NAME});
    List responseList = mgetWhere(cases, properties);
    Iterator it = responseList.iterator();
    Map result = new HashMap();
    Map aMap;
    Object displayTitleKey, displayTitle;
    while (it.hasNext()) {
      aMap = (Map) it.next();
      displayTitleKey = aMap.get(KEY_NAME);
      displayTitle = aMap.get(KEY_DISPLAY_TITLE);
      // Rows with a repeated name overwrite earlier ones, and ids with no returned row are missing
      // from the result.
      result.put(displayTitleKey, displayTitle);
    }

    return result;
  }

}
