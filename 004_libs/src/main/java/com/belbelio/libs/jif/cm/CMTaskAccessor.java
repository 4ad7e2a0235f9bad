/*
 * Maps task objects of a remote XML API onto typed properties and fetches a task overview list.
 * Static tables fix the element name "task", the primary key "id", the Java type of each property,
 * and which keys may carry a language suffix. The overridden getters hand these tables to the
 * inherited accessor. Value lookup folds a suffixed title key back to "title" before delegating,
 * and fetchOverview sends one listOverview command and decodes the reply into maps.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class CMTaskAccessor extends RemoteObjectAccessor implements CMConstants{
  public static final String XML_ELEMENT_TASK = "task";

  public static final String CMD_LIST_OVERVIEW = "listOverview";

  public static final String KEY_COMMENT = "comment";
  public static final String KEY_GET_KEYS = "getKeys";
  public static final String KEY_GROUP_NAME = "groupName";
  public static final String KEY_GROUP_NAMES = "groupNames";
  public static final String KEY_ID = "id";
  public static final String KEY_OBJECT_ID = "objectId";
  public static final String KEY_TASK_TEXT = "taskText";
  public static final String KEY_TASK_TYPE = "taskType";
  public static final String KEY_TIME_STAMP = "timeStamp";
  public static final String KEY_TITLE = "title";
  public static final String KEY_USER_LOGIN = "userLogin";

  public static final String TASK_TYPE_EDIT = "edit";
  public static final String TASK_TYPE_SIGN = "sign";

  /**
   * Holds only "title", so titles are the one task property whose keys may end in a language
   * suffix; this matches the prefix check in getXMLElementValueForProperty.
   */
  private static final Set<String> keysWithLanguageSuffix;

  static {
    Set<String> _keysWithLanguageSuffix = new TreeSet<String>();
    _keysWithLanguageSuffix.add(KEY_TITLE);
    // Made unmodifiable because this one static set is shared by every instance and handed out
    // through the getter, so callers cannot alter it.
    keysWithLanguageSuffix = Collections.unmodifiableSet(_keysWithLanguageSuffix);
  }

  protected Set<String> getKeysWithLanguageSuffix() {
    return keysWithLanguageSuffix;
  }

  /**
   * Declared Java type of each task property, with getKeys as the only list-valued entry and every
   * other entry a String.
   */
  private static final Map<String, Class<?>> propertyClassMap;

  static {
    Map<String, Class<?>> _propertyClassMap = new HashMap<String, Class<?>>();
    _propertyClassMap.put(KEY_COMMENT, String.class);
    _propertyClassMap.put(KEY_GET_KEYS, List.class);
    _propertyClassMap.put(KEY_GROUP_NAME, String.class);
    _propertyClassMap.put(KEY_ID, String.class);
    _propertyClassMap.put(KEY_OBJECT_ID, String.class);
    _propertyClassMap.put(KEY_TASK_TEXT, String.class);
    _propertyClassMap.put(KEY_TASK_TYPE, String.class);
    _propertyClassMap.put(KEY_TIME_STAMP, String.class);
    _propertyClassMap.put(KEY_TITLE, String.class);
    _propertyClassMap.put(KEY_USER_LOGIN, String.class);

    propertyClassMap = Collections.unmodifiableMap(_propertyClassMap);
  }

  public CMTaskAccessor(XMLAPIConfig config, XMLAPIClient client) {
    super(config, client);
  }

  public String getXMLName() {
    return XML_ELEMENT_TASK;
  }

  public String getPrimaryKeyName() {
    return KEY_ID;
  }

  protected Map<String, Class<?>> getPropertyClassMap() {
    return propertyClassMap;
  }

  /**
   * Resolves a property's value from a task element through the superclass after handling the
   * title suffix. A remote-access failure is rethrown as an unchecked RuntimeException whose
   * message is that exception's toString, so callers only declare the syntax exception.
   */
  public Object getXMLElementValueForProperty(String property, Element element)
      throws XMLAPISyntaxException
  {
    // For a suffixed key like "title.de", substring(0, 5) keeps the bare key "title" without the
    // dot.
    if (property.startsWith(KEY_TITLE + ".")) {
      property = property.substring(0, KEY_TITLE.length());
    }
    try {
      return super.getXMLElementValueForProperty(property, element);
    }
    catch (XMLAPIRemoteAccessException exception) {
      throw new RuntimeException(exception.toString());
    }
  }

  /**
   * Asks the server for the task overview and returns one string map per task. Passing true writes
   * includeGroupTasks="true" on the command element, and false writes "false".
   */
  @SuppressWarnings("unchecked")
  public List<Map<String, String>> fetchOverview(boolean includeGroupTasks)
          throws XMLAPIException {
    XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest request = payload.createAndRegisterRequest();
    // The command element is built inside the payload's request, so sending the payload carries
    // the includeGroupTasks flag set just below.
    Element cmd = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_LIST_OVERVIEW));
    cmd.setAttribute("includeGroupTasks", String.valueOf(includeGroupTasks));

    XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
    XMLAPICode code = getCodeElementFromResponse(responsePayload);
    // Tasks are read from a clone of the reply's code element, taking its child named by the same
    // getXMLElementNameForCmd(CMD_LIST_OVERVIEW) value used for the command that was sent.
    Element codeElement = code.getCodeElementClone();
    Element tasks = XMLAPIUtils.getExistingChild(codeElement,
                                                getXMLElementNameForCmd(CMD_LIST_OVERVIEW));
    // The cast is unchecked: with generics erased, the entries of the decoded list are not
    // verified here, and a mismatch surfaces only when a caller reads an entry.
    return (List<Map<String, String>>) XMLAPIDecoder.decodeList(tasks);
  }

}
