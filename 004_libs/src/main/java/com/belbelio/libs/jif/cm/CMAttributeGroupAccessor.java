package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * <i>Special modifications:</i> <code>title</code> is requested if <code>title.&lt;language&gt;</code> is
 * requested, and <code>index</code> is mapped to <i>String</i>.
 */
public class CMAttributeGroupAccessor extends RemoteObjectAccessor implements CMConstants {
  //
  // Constants:

  public static final String XML_ELEMENT_ATTRIBUTE_GROUP = "attributeGroup";
  public static final String KEY_ATTRIBUTE = "attribute";
  public static final String KEY_ATTRIBUTES = "attributes";
  public static final String KEY_GET_KEYS = "getKeys";
  public static final String KEY_IDENTIFIER = "identifier";
  public static final String KEY_INDEX = "index";
  public static final String KEY_IS_DEFAULT_GROUP = "isDefaultGroup";
  public static final String KEY_IS_EMPTY = "isEmpty";
  public static final String KEY_LOCALIZED_TITLE = "localizedTitle";
  public static final String KEY_NAME = "name";
  public static final String KEY_OBJ_CLASS = "objClass";
  public static final String KEY_SET_KEYS = "setKeys";
  // mapped values
  public static final String KEY_TITLE = "title";
  public static final String KEY_DISPLAY_TITLE = "displayTitle";

  public static final String KEY_DEFAULT_ATTRIBUTE_GROUP_NAME = "baseGroup";

  public static final String CMD_ADD_ATTRIBUTES = "addAttributes";
  public static final String CMD_MOVE_ATTRIBUTE = "moveAttribute";
  public static final String CMD_MOVE_TO_INDEX = "moveToIndex";
  public static final String CMD_REMOVE_ATTRIBUTES = "removeAttributes";

  /**
   * Keys here may be requested as key.language, for example "title.de".
   */
  private static final Set keysWithLanguageSuffix;
  /**
   * Expected Java class of each property value, by key; "index" is deliberately a String here.
   */
  private static final Map propertyClassMap;

  static {
    // keys whose value depends on the language, languages passed as <key>.<language>
    final Set tmpKeysWithLanguageSuffix = new TreeSet();
    tmpKeysWithLanguageSuffix.add(KEY_TITLE);
    // Unlike CMChannelAccessor, these static collections are not wrapped unmodifiable, so callers
    // of the getters could change them for every instance.
    keysWithLanguageSuffix = tmpKeysWithLanguageSuffix;

    final Map tmpPropertyClassMap = new HashMap();

    // classes of values returned
    tmpPropertyClassMap.put(KEY_ATTRIBUTES, java.util.List.class);
    tmpPropertyClassMap.put(KEY_LOCALIZED_TITLE, java.lang.String.class);

    // mapping raw properties
    tmpPropertyClassMap.put(KEY_GET_KEYS, java.util.List.class);
    tmpPropertyClassMap.put(KEY_IDENTIFIER, java.lang.String.class);
    tmpPropertyClassMap.put(KEY_INDEX, java.lang.String.class);
    tmpPropertyClassMap.put(KEY_IS_DEFAULT_GROUP, java.lang.Boolean.class);
    tmpPropertyClassMap.put(KEY_IS_EMPTY, java.lang.Boolean.class);
    tmpPropertyClassMap.put(KEY_NAME, java.lang.String.class);
    tmpPropertyClassMap.put(KEY_OBJ_CLASS, java.lang.String.class);
    tmpPropertyClassMap.put(KEY_SET_KEYS, java.util.List.class);
    tmpPropertyClassMap.put(KEY_TITLE, java.lang.String.class);
    tmpPropertyClassMap.put(KEY_DISPLAY_TITLE, java.lang.String.class);

    propertyClassMap = tmpPropertyClassMap;
  }

  //
  // Constructor:

  public CMAttributeGroupAccessor(XMLAPIClient client) {
    super(client);
  }

  //
  // Interface RemoteObjectAccessor:

  /** {@inheritDoc} */
  public String getXMLName() {
    return XML_ELEMENT_ATTRIBUTE_GROUP;
  }

  public String getPrimaryKeyName() {
    return KEY_IDENTIFIER;
  }

  protected Map getPropertyClassMap() {
    return propertyClassMap;
  }

  protected Set getKeysWithLanguageSuffix() {
    return keysWithLanguageSuffix;
  }

  /**
   * {@inheritDoc}
   *
   * This specialisation is due to the problem that localized title
   * cannot be requested. It can only be requested with the complete title.
   *
   */
  public Object getXMLElementValueForProperty(String key, Element element) throws XMLAPISyntaxException {
    // Any "title.<language>" key is cut to the bare key "title".
    if (key.startsWith(KEY_TITLE + "."))
      key = key.substring(0, KEY_TITLE.length());

    try {
      return super.getXMLElementValueForProperty(key, element);
    } catch (XMLAPIRemoteAccessException e) {
      // Remote access errors are rethrown unchecked, keeping only the message text and losing the
      // original stack trace.
      throw new RuntimeException(e.toString());
    }
  }

  //
  // Interface Accessor:

  /** Accessor specific commands */

  /**
   * Adds a set of attributes to this attribute group.
   *
   * @param attributeGroupIdentifier the identifier of the attribute group this attribute will be added to.
   * @param attributeNames names of the attributes that should be added to the attribute group.
   */
  public void addAttributes(String attributeGroupIdentifier, List attributeNames)
        throws LocalizableException, XMLAPIServerAnswerException {
    // An empty list sends no request at all, so nothing is checked remotely either.
    if (attributeNames.size() > 0) {
      final XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
      buildRequestForAddAttributes(requestPayload, attributeGroupIdentifier, attributeNames);
      final XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
      processResponseToAddAttributes(responsePayload);
    }
  }

  private void buildRequestForAddAttributes(final XMLAPIRequestPayload requestPayload,
      String tmpAttributeGroupIdentifier, List attributeNames) {
    final XMLAPIRequest request = requestPayload.createAndRegisterRequest();

    // Each command request is a "where" on the group identifier followed by the command element;
    // this order gives the target of the command.
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(tmpAttributeGroupIdentifier));
    final Element elem = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_ADD_ATTRIBUTES));
    // The attribute names become list children of the addAttributes command element.
    XMLAPIEncoder.encodeList(attributeNames, elem);
  }

  private void processResponseToAddAttributes(XMLAPIResponsePayload responsePayload)
        throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    // throw exception if needed
    getCodeElementFromResponse(responsePayload);
  }

  /**
   * Moves the attribute in this attribute group to the specified index.
   *
   * @param attributeGroupIdentifier
   */
  public void moveAttribute(String attributeGroupIdentifier, String attributeName, String toIndex)
      throws LocalizableException {
    final XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    buildRequestForMoveAttribute(requestPayload, attributeGroupIdentifier, attributeName, toIndex);
    final XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    processResponseToMoveAttribute(responsePayload);
  }

  private void buildRequestForMoveAttribute(XMLAPIRequestPayload requestPayload,
      String tmpAttributeGroupIdentifier, String attributeName, String toIndex) {
    final XMLAPIRequest request = requestPayload.createAndRegisterRequest();

    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(tmpAttributeGroupIdentifier));
    final Element elem = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_MOVE_ATTRIBUTE));
    // Attribute name and target index go as separate text children, with the index passed as a
    // string.
    elem.appendChild(requestPayload.createTextElement(KEY_ATTRIBUTE, attributeName));
    elem.appendChild(requestPayload.createTextElement(KEY_INDEX, toIndex));
  }

  private void processResponseToMoveAttribute(XMLAPIResponsePayload responsePayload)
      throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    // throw exception if needed
    getCodeElementFromResponse(responsePayload);
  }

  /**
   * Moves the attribute group itself to the specified index.
   *
   * @param attributeGroupIdentifier
   */
  public void moveToIndex(String attributeGroupIdentifier, String toIndex)
      throws LocalizableException {
    final XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    buildRequestForMoveToIndex(requestPayload, attributeGroupIdentifier, toIndex);
    final XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    processResponseToMoveToIndex(responsePayload);
  }

  private void buildRequestForMoveToIndex(XMLAPIRequestPayload requestPayload,
      String tmpAttributeGroupIdentifier, String toIndex) {
    final XMLAPIRequest request = requestPayload.createAndRegisterRequest();

    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(tmpAttributeGroupIdentifier));
    // Unlike moveAttribute, this moves the whole group, so only the index child is sent.
    final Element elem = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_MOVE_TO_INDEX));
    elem.appendChild(requestPayload.createTextElement(KEY_INDEX, toIndex));
  }

  private void processResponseToMoveToIndex(XMLAPIResponsePayload responsePayload)
      throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    // throw exception if needed
    getCodeElementFromResponse(responsePayload);
  }

  /**
   * Removes a set of attributes from this attribute group.
   *
   * @param attributeGroupIdentifier the identifier of the attribute group from which the attributes
   * should be removed.
   * @param attributeNames a list of attribute names that should be removed.
   */
  public void removeAttributes(String attributeGroupIdentifier, List attributeNames)
      throws LocalizableException, XMLAPIServerAnswerException {
    // As with addAttributes, an empty list skips the remote call.
    if (attributeNames.size() > 0) {
      XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
      buildRequestForRemoveAttributes(requestPayload, attributeGroupIdentifier, attributeNames);
      XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
      processResponseToRemoveAttributes(responsePayload);
    }
  }

  private void buildRequestForRemoveAttributes(XMLAPIRequestPayload requestPayload,
      String tmpAttributeGroupIdentifier, List attributeNames) {
    XMLAPIRequest request = requestPayload.createAndRegisterRequest();

    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(tmpAttributeGroupIdentifier));
    final Element elem =
        request.createAndRegisterElement(getXMLElementNameForCmd(CMD_REMOVE_ATTRIBUTES));
    XMLAPIEncoder.encodeList(attributeNames, elem);
  }

  private void processResponseToRemoveAttributes(XMLAPIResponsePayload responsePayload)
      throws XMLAPISyntaxException, XMLAPIServerAnswerException {
    // throw exception if needed
    getCodeElementFromResponse(responsePayload);
  }

  /* non-accessor methods */

  /**
   * Creates the identifier of an attribute group from an objClassName and an attrGroupName.
   * @param objClassName the objClassName to which the attribute group belongs.
   * @param attrGroupName the name of the attribute group in the objClassName.
   * @return the identifier of this attribute group.
   */
  public static String makeAttributeGroupIdentifier(String objClassName, String attrGroupName) {
    // For "doc" and "baseGroup" this gives "doc.baseGroup"; the extract methods split at the first
    // dot, so a class name containing a dot would not round-trip.
    return objClassName + "." + attrGroupName;
  }

  /**
   * Returns the objClassName from an identifier (like "doc.baseGroup", for instance) as used e.g. as
   * a key in CMAttributeGroupAccessor.list(...).
   * @param attrGroupIdentifier the identifier which contains the objClassName.
   * @return the extracted objClassName.
   */
  public static String extractObjClassName(String attrGroupIdentifier) {
    // Throws StringIndexOutOfBoundsException when there is no dot, because indexOf returns -1.
    return attrGroupIdentifier.substring(0, attrGroupIdentifier.indexOf("."));
  }

  /**
   * Returns the attribute group name from an identifier (like "doc.baseGroup", for instance) as used e.g. as
   * a key in CMAttributeGroupAccessor.list(...).
   * @param attrGroupIdentifier the identifier which contains the attribute group name.
   * @return the extracted name.
   */
  public static String extractAttributeGroupName(String attrGroupIdentifier) {
    // Without a dot, indexOf gives -1, so the whole identifier is returned.
    return attrGroupIdentifier.substring(attrGroupIdentifier.indexOf(".") + 1);
  }

}
