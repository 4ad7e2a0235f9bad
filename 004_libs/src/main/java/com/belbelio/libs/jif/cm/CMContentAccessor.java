/*
 * Builds XML API requests for content objects, sends them through the inherited remote-access
 * methods, and decodes the answers into plain Java values, maps and lists. Command methods such as
 * resolveRefs, load, addLinkTo and debugExport each follow the same order: create a payload,
 * register a request, add a where element selecting the content by its id, add the command element
 * with its children or attributes, perform the remote action, then read the code element of the
 * answer. Other methods come in build and process pairs, so that a caller can place several gets
 * in one shared payload and decode each part of the answer afterwards. Static tables built once at
 * class load map property names and attribute type names to the Java classes that values must
 * have, and list the internal attributes with their type names.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.GetResultItemBuilder;
import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Content objects are addressed by the XML element name content and the primary key name id;
 * getXMLName and getPrimaryKeyName return these two values to the request-building code.
 */
public class CMContentAccessor extends RemoteObjectAccessor implements CMConstants {

  /**
   * XML element names that appear inside content requests and answers.
   */
  public static final String XML_ELEMENT_CONTENT = "content";

  public static final String XML_ELEMENT_FILTER = "filter";

  public static final String XML_ELEMENT_CONTENT_TYPE = "contentType";

  public static final String XML_ELEMENT_ATTRIBUTE = "attribute";

  public static final String XML_ELEMENT_DESTINATION_URL = "destinationUrl";

  public static final String XML_ELEMENT_TITLE = "title";

  public static final String XML_ELEMENT_TARGET = "target";

  /**
   * Evaluates to "content-debugExport", the element in which debugExport expects its result.
   */
  public static final String XML_ELEMENT_DEBUG_EXPORT = XML_ELEMENT_CONTENT + "-debugExport";

  /**
   * Command names; each is turned into the command element name through getXMLElementNameForCmd
   * before it is registered on a request.
   */
  public static String CMD_RESOLVE_REFS = "resolveRefs";

  public static String CMD_LOAD = "load";

  public static String CMD_ADD_LINK_TO = "addLinkTo";

  /**
   * Private because only debugExport issues this command.
   */
  private static String CMD_DEBUG_EXPORT = "debugExport";

  /**
   * Attribute names placed on the codeForSourceView element and on the debugExport command
   * element.
   */
  public static final String ATTRIBUTE_FRAME = "frame";

  public static final String ATTRIBUTE_ATTRIBUTE_NAME = "attributeName";

  public static final String ATTRIBUTE_PREVIEW_PAGE_URL = "previewPageUrl";

  public static final String ATTRIBUTE_OBJECT_PAGE_URL = "objectPageUrl";

  public static final String ATTRIBUTE_LINK_PAGE_URL = "linkPageUrl";

  public static final String ATTRIBUTE_LINK_ICON_URL = "linkIconUrl";

  public static final String ATTRIBUTE_DEBUG_EXPORT_DETAILED = "detailed";

  public static final String ATTRIBUTE_DEBUG_EXPORT_QUOTED = "quoteHtml";

  public static final String ATTRIBUTE_DEBUG_EXPORT_HTMLPREFIX = "htmlPrefix";

  public static final String ATTRIBUTE_DEBUG_EXPORT_HTMLSUFFIX = "htmlSuffix";

  public static final String ATTRIBUTE_DEBUG_EXPORT_INFOPREFIX = "infoPrefix";

  public static final String ATTRIBUTE_DEBUG_EXPORT_INFOSUFFIX = "infoSuffix";

  public static final String ATTRIBUTE_DEBUG_EXPORT_ERRORPREFIX = "errorPrefix";

  public static final String ATTRIBUTE_DEBUG_EXPORT_ERRORSUFFIX = "errorSuffix";

  public static final String ATTRIBUTE_USE_JAVASCRIPT = "useJavaScript";

  /**
   * Property keys used both as element names in requests and as map keys in decoded results.
   */
  public static final String KEY_ANCHORS = "anchors";

  public static final String KEY_ATTRIBUTE = "attribute";

  public static final String KEY_BLOB = "blob";

  public static final String KEY_BLOB_LENGTH = "blobLength";

  public static final String KEY_BLOB_TICKET = "blobTicket";

  public static final String KEY_BODY = "body";

  public static final String KEY_BODY_TEMPLATE_NAME = "bodyTemplateName";

  public static final String KEY_CHANNELS = "channels";

  public static final String KEY_CODE_FOR_SOURCE_VIEW = "codeForSourceView";

  public static final String KEY_CONTENT_TYPE = "contentType";

  public static final String KEY_DESTINATION_URL = "destinationUrl";

  public static final String KEY_EDITOR = "editor";

  public static final String KEY_EXPORT_BLOB = "exportBlob";

  public static final String KEY_EXPORT_FILES = "exportFiles";

  public static final String KEY_EXTERNAL_ATTRIBUTES = "externalAttributes";

  public static final String KEY_EXTERNAL_ATTR_NAMES = "externalAttrNames";

  public static final String KEY_FILTER = "filter";

  public static final String KEY_FRAME_NAMES = "frameNames";

  public static final String KEY_FREE_LINKS = "freeLinks";

  public static final String KEY_GET_KEYS = "getKeys";

  public static final String KEY_ID = "id";

  public static final String KEY_IMAGE_WIDTH = "width";

  public static final String KEY_IMAGE_HEIGHT = "height";

  public static final String KEY_IS_COMPLETE = "isComplete";

  public static final String KEY_LAST_CHANGED = "lastChanged";

  public static final String KEY_IS_EDITED = "isEdited";

  public static final String KEY_IS_COMMITTED = "isCommitted";

  public static final String KEY_IS_RELEASED = "isReleased";

  public static final String KEY_LINK_LIST_ATTRIBUTES = "linkListAttributes";

  public static final String KEY_LINK_LIST_ATTRIBUTE_NAMES = "linkListAttributeNames";

  public static final String KEY_MIME_TYPE = "mimeType";

  public static final String KEY_NEXT_EDIT_GROUP = "nextEditGroup";

  public static final String KEY_NEXT_SIGN_GROUP = "nextSignGroup";

  public static final String KEY_OBJECT_ID = "objectId";

  public static final String KEY_REASONS_FOR_INCOMPLETE_STATE = "reasonsForIncompleteState";

  public static final String KEY_SET_KEYS = "setKeys";

  public static final String KEY_SIGNATURE_ATTRIBUTES = "signatureAttributes";

  public static final String KEY_SIGNATURE_ATTR_NAMES = "signatureAttrNames";

  public static final String KEY_SORT_KEY_1 = "sortKey1";

  public static final String KEY_SORT_KEY_2 = "sortKey2";

  public static final String KEY_SORT_KEY_3 = "sortKey3";

  public static final String KEY_SORT_KEY_LENGTH_1 = "sortKeyLength1";

  public static final String KEY_SORT_KEY_LENGTH_2 = "sortKeyLength2";

  public static final String KEY_SORT_KEY_LENGTH_3 = "sortKeyLength3";

  public static final String KEY_SORT_ORDER = "sortOrder";

  public static final String KEY_SORT_TYPE_1 = "sortType1";

  public static final String KEY_SORT_TYPE_2 = "sortType2";

  public static final String KEY_SORT_TYPE_3 = "sortType3";

  public static final String KEY_STATE = "state";

  public static final String KEY_SUB_LINKS = "subLinks";

  public static final String KEY_TITLE = "title";

  public static final String KEY_TEXT_LINKS = "textLinks";

  public static final String KEY_DISPLAY_TITLE = "displayTitle";

  public static final String KEY_THUMBNAIL = "thumbnail";

  public static final String KEY_VALID_FROM = "validFrom";

  public static final String KEY_VALID_SORT_KEYS = "validSortKeys";

  public static final String KEY_VALID_SORT_ORDERS = "validSortOrders";

  public static final String KEY_VALID_SORT_TYPES = "validSortTypes";

  public static final String KEY_VALID_UNTIL = "validUntil";

  public static final String KEY_WORK_FLOW_COMMENT = "workflowComment";

  public static final String KEY_WORKFLOW_NAME = "workflowName";

  public static final String KEY_XML_BLOB = "xmlBlob";

  public static final String KEY_CM_CODE = "cm-code";

  public static final String KEY_HAS_THUMBNAIL = "hasThumbnail";

  /**
   * Name of the where condition that getWhereHashForPrimaryKey receives the id for.
   */
  public static final String WHERE_CONDITION_ID = "id";

  /**
   * Returns a set with the single entry title, the only key in this class that can carry a
   * language suffix such as title.en.
   */
  protected Set getKeysWithLanguageSuffix() {
    return keysWithLanguageSuffix;
  }

  /**
   * Built as a TreeSet and wrapped unmodifiable, so the shared set cannot be changed through the
   * getter.
   */
  private static final Set keysWithLanguageSuffix;

  static {
    Set _keysWithLanguageSuffix = new TreeSet();
    _keysWithLanguageSuffix.add(KEY_TITLE);
    keysWithLanguageSuffix = Collections.unmodifiableSet(_keysWithLanguageSuffix);
  }

  /**
   * Maps each property name to the Java class its value must have; besides the KEY constants it
   * holds the attribute-property names editFieldSpec, name and type, which are read from external
   * attribute elements.
   */
  private static final Map propertyClassMap;

  /**
   * Maps an attribute type name to the Java class of its value, for example date to XMLAPICalendar
   * and multienum to List.
   */
  private static final Map typeClassMap;

  /**
   * Type name of each internal content attribute; these names are keys of typeClassMap, so title
   * resolves to string and then to String.class.
   */
  private static final Map typeForInternalContentAttribute;

  /**
   * Kept as a plain ArrayList and not wrapped, because getInternalContentAttributes hands out
   * clones; the declared capacity of 5 is exceeded by the sixth add and the list simply grows.
   */
  private static final ArrayList internalContentAttributes;

  private static final List attributeProperties;

  /**
   * Attributes whose values may carry an encoding, here blob and exportBlob; load uses this for
   * blob by marking it with encoding stream.
   */
  private static final List encodingSupportingAttributes;

  static {
    Map _propertyClassMap = new HashMap();
    _propertyClassMap.put(KEY_ANCHORS, List.class);
    _propertyClassMap.put(KEY_ATTRIBUTE, String.class);
    _propertyClassMap.put(KEY_BLOB_LENGTH, String.class);
    _propertyClassMap.put(KEY_BODY, String.class);
    _propertyClassMap.put(KEY_BODY_TEMPLATE_NAME, String.class);
    _propertyClassMap.put(KEY_CHANNELS, List.class);
    _propertyClassMap.put(KEY_CODE_FOR_SOURCE_VIEW, String.class);
    _propertyClassMap.put(KEY_CONTENT_TYPE, String.class);
    _propertyClassMap.put(KEY_DESTINATION_URL, String.class);
    _propertyClassMap.put(KEY_EDITOR, String.class);
    _propertyClassMap.put(KEY_EXPORT_FILES, List.class);
    _propertyClassMap.put(KEY_EXTERNAL_ATTRIBUTES, List.class);
    _propertyClassMap.put(KEY_EXTERNAL_ATTR_NAMES, List.class);
    _propertyClassMap.put(KEY_FILTER, String.class);
    _propertyClassMap.put(KEY_FRAME_NAMES, List.class);
    _propertyClassMap.put(KEY_FREE_LINKS, List.class);
    _propertyClassMap.put(KEY_GET_KEYS, List.class);
    _propertyClassMap.put(KEY_ID, String.class);
    _propertyClassMap.put(KEY_IS_COMPLETE, Boolean.class);
    _propertyClassMap.put(KEY_LAST_CHANGED, XMLAPICalendar.class);
    _propertyClassMap.put(KEY_LINK_LIST_ATTRIBUTES, List.class);
    _propertyClassMap.put(KEY_MIME_TYPE, String.class);
    _propertyClassMap.put(KEY_NEXT_EDIT_GROUP, String.class);
    _propertyClassMap.put(KEY_NEXT_SIGN_GROUP, String.class);
    _propertyClassMap.put(KEY_OBJECT_ID, String.class);
    _propertyClassMap.put(KEY_REASONS_FOR_INCOMPLETE_STATE, List.class);
    _propertyClassMap.put(KEY_SET_KEYS, List.class);
    _propertyClassMap.put(KEY_SIGNATURE_ATTRIBUTES, List.class);
    _propertyClassMap.put(KEY_SIGNATURE_ATTR_NAMES, List.class);
    _propertyClassMap.put(KEY_SORT_KEY_1, String.class);
    _propertyClassMap.put(KEY_SORT_KEY_2, String.class);
    _propertyClassMap.put(KEY_SORT_KEY_3, String.class);
    _propertyClassMap.put(KEY_SORT_KEY_LENGTH_1, Integer.class);
    _propertyClassMap.put(KEY_SORT_KEY_LENGTH_2, Integer.class);
    _propertyClassMap.put(KEY_SORT_KEY_LENGTH_3, Integer.class);
    _propertyClassMap.put(KEY_SORT_ORDER, String.class);
    _propertyClassMap.put(KEY_SORT_TYPE_1, String.class);
    _propertyClassMap.put(KEY_SORT_TYPE_2, String.class);
    _propertyClassMap.put(KEY_SORT_TYPE_3, String.class);
    _propertyClassMap.put(KEY_STATE, String.class);
    _propertyClassMap.put(KEY_SUB_LINKS, List.class);
    _propertyClassMap.put(KEY_TITLE, String.class);
    _propertyClassMap.put(KEY_DISPLAY_TITLE, String.class);
    _propertyClassMap.put(KEY_THUMBNAIL, byte[].class);
    _propertyClassMap.put(KEY_VALID_FROM, XMLAPICalendar.class);
    _propertyClassMap.put(KEY_VALID_SORT_KEYS, List.class);
    _propertyClassMap.put(KEY_VALID_SORT_ORDERS, List.class);
    _propertyClassMap.put(KEY_VALID_SORT_TYPES, List.class);
    _propertyClassMap.put(KEY_VALID_UNTIL, XMLAPICalendar.class);
    _propertyClassMap.put(KEY_WORK_FLOW_COMMENT, String.class);
    _propertyClassMap.put(KEY_XML_BLOB, String.class);
    _propertyClassMap.put("editFieldSpec", Map.class);
    _propertyClassMap.put("name", String.class);
    _propertyClassMap.put("type", String.class);
    propertyClassMap = Collections.unmodifiableMap(_propertyClassMap);

    Map _typeClassMap = new HashMap();
    _typeClassMap.put("binary", byte[].class);
    _typeClassMap.put("date", XMLAPICalendar.class);
    _typeClassMap.put("enum", String.class);
    _typeClassMap.put("html", String.class);
    _typeClassMap.put("linklist", List.class);
    _typeClassMap.put("multienum", List.class);
    _typeClassMap.put("signature", String.class);
    _typeClassMap.put("string", String.class);
    _typeClassMap.put("text", String.class);
    typeClassMap = Collections.unmodifiableMap(_typeClassMap);

    Map _typeForInternalContentAttribute = new HashMap();
    _typeForInternalContentAttribute.put(KEY_TITLE, "string");
    _typeForInternalContentAttribute.put(KEY_BLOB, "html");
    _typeForInternalContentAttribute.put(KEY_CHANNELS, "multienum");
    _typeForInternalContentAttribute.put(KEY_CONTENT_TYPE, "string");
    _typeForInternalContentAttribute.put(KEY_VALID_FROM, "date");
    _typeForInternalContentAttribute.put(KEY_VALID_UNTIL, "date");
    typeForInternalContentAttribute = Collections.unmodifiableMap(_typeForInternalContentAttribute);

    ArrayList _internalContentAttributes = new ArrayList(5);
    _internalContentAttributes.add(KEY_TITLE);
    _internalContentAttributes.add(KEY_VALID_FROM);
    _internalContentAttributes.add(KEY_VALID_UNTIL);
    _internalContentAttributes.add(KEY_CONTENT_TYPE);
    _internalContentAttributes.add(KEY_BLOB);
    _internalContentAttributes.add(KEY_CHANNELS);
    internalContentAttributes = _internalContentAttributes;

    // Fixed order displayTitle, type, name, editFieldSpec; addXMLElementsForExternalAttributes
    // requests children in this order and processXMLElementForExternalAttributes matches the
    // answer against the same list.
    List _attributeProperties = Arrays.asList(new String[] {KEY_DISPLAY_TITLE, "type", "name",
        "editFieldSpec"});
    attributeProperties = Collections.unmodifiableList(_attributeProperties);

    List _encodingSupportingAttributes = Arrays.asList(new String[] {KEY_BLOB, KEY_EXPORT_BLOB});
    encodingSupportingAttributes = Collections.unmodifiableList(_encodingSupportingAttributes);
  }

  /**
   * Returns the unmodifiable shared list, so callers must not try to change it.
   */
  public List getAttributeProperties() {
    return attributeProperties;
  }

  public CMContentAccessor(XMLAPIClient client) {
    super(client);
  }

  public String getXMLName() {
    return XML_ELEMENT_CONTENT;
  }

  public String getPrimaryKeyName() {
    return WHERE_CONDITION_ID;
  }

  protected Map getPropertyClassMap() {
    return CMContentAccessor.propertyClassMap;
  }

  /**
   * Returns blob and exportBlob, the attributes for which an encoding attribute may be used.
   */
  protected List encodingSupportingAttributes() {
    return CMContentAccessor.encodingSupportingAttributes;
  }

  protected Map getTypeClassMap() {
    return CMContentAccessor.typeClassMap;
  }

  /**
   * Returns a new copy on each call, so a caller may add or remove names without changing the
   * shared static list that all instances use.
   */
  public static List getInternalContentAttributes() {
    return (List) CMContentAccessor.internalContentAttributes.clone();
  }

  /**
   * Looks the name up in typeForInternalContentAttribute; blob gives html and validFrom gives
   * date.
   */
  public static String getTypeForInternalContentAttribute(String attrName) {
    String result = (String) CMContentAccessor.typeForInternalContentAttribute.get(attrName);
    if (result != null) {
      return result;
    }
    // Any name outside the six internal attributes, including null, is reported as an
    // implementation error rather than returned as null.
    throw new InternalImplementationError(CMContentAccessor.class,
                                       "Unknown internal content attribute: " + attrName);
  }

  /**
   * Ueberschreibt super.getXMLElementValueForProperty, damit bei zu holenden Titel-Properties mit
   * einem Sprachsuffix ("title.lang") als Name nur der Teil bis einschliesslich des Punktes
   * verwendet wird ("title.") und das Sprachkuerzel ignoriert wird.
   *
   * @param property
   *          Name der Property
   * @param element
   *          XML-Repraesentation
   * @return Wert des Elements.
   * @exception XMLAPISyntaxException
   *              Syntax der XMLAPI ist falsch
   * @exception XMLAPIRemoteAccessException
   *              Fehler beim Zugriff auf das API
   */
  public Object getXMLElementValueForProperty(String property, Element element)
      throws XMLAPISyntaxException, XMLAPIRemoteAccessException {
    // With title.en, KEY_TITLE has length 5, so substring(0, 6) yields title., and the language
    // code is dropped before the inherited lookup.
    if (property.startsWith(KEY_TITLE + ".")) {
      property = property.substring(0, KEY_TITLE.length() + 1);
      return super.getXMLElementValueForProperty(property, element);
    }
    return super.getXMLElementValueForProperty(property, element);
  }

  // CONTENT.resolveRefs
  public void resolveRefs(String id) throws LocalizableException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest request = requestPayload.createAndRegisterRequest();
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(id));
    request.createAndRegisterElement(getXMLElementNameForCmd(CMD_RESOLVE_REFS));
    performRemoteAction(requestPayload);
  }

  // CONTENT.load
  public void load(String id, Map params) throws LocalizableException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest request = requestPayload.createAndRegisterRequest();

    // The ticket is read before any element is built so it can be sent as a blob element instead
    // of as an ordinary set property.
    String ticket = (String) params.get(KEY_BLOB_TICKET);

    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(id));
    Element commandElement = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_LOAD));

    if (ticket != null) {
      Element element = requestPayload.createElement(KEY_BLOB);
      // The encoding attribute stream marks the blob value as a ticket reference rather than
      // inline blob content.
      element.setAttribute("encoding", "stream");
      XMLAPIEncoder.encodeString(ticket, element);
      commandElement.appendChild(element);

      // Removing the ticket from the caller's map before addXMLElementsForSet stops it from being
      // sent a second time as a blobTicket property; the caller's map is changed by this call.
      params.remove(KEY_BLOB_TICKET);
    }

    addXMLElementsForSet(commandElement, params);

    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    try {
      // Only called for its checks; a successful code element is not used further.
      getCodeElementFromResponse(responsePayload);
    } catch (XMLAPIServerAnswerException e) {
      XMLAPICode code = e.getCode();
      int statusCode = code.getStatusCode();

      // several filters are available for the uploaded file
      if (statusCode == CODE_UPLOAD_MULTIPLE_FILTERS_AVAILABLE) {
        // The first entry of the error stack carries the data; its info element decodes to a list
        // whose first two entries are lists, passed in that order to the new exception.
        Element element = code.getErrorStack().get(0).getInfoElement();

        List errorData = XMLAPIDecoder.decodeVector(element);
        throw new CMObjectUploadMultipleFiltersAvailableException((List) errorData.get(0),
                                                                  (List) errorData.get(1));
      } else {
        // Every other status code is passed on unchanged to the caller.
        throw e;
      }
    }
  }

  // addLinkTo
  public String addLinkTo(String id, String attributeName, String destinationUrl)
      throws LocalizableException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest request = requestPayload.createAndRegisterRequest();
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(id));
    Element commandElement = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_ADD_LINK_TO));

    // Without an attribute name no attribute element is sent and the server decides where the link
    // goes; destinationUrl is always sent.
    if (attributeName != null) {
      Element attributeElement = commandElement.getOwnerDocument().createElement(
          XML_ELEMENT_ATTRIBUTE);
      XMLAPIEncoder.encodeString(attributeName, attributeElement);
      commandElement.appendChild(attributeElement);
    }

    Element urlElement = commandElement.getOwnerDocument().createElement(
        XML_ELEMENT_DESTINATION_URL);
    XMLAPIEncoder.encodeString(destinationUrl, urlElement);
    commandElement.appendChild(urlElement);

    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    XMLAPICode code = getCodeElementFromResponse(responsePayload);
    // The answer is read from a clone of the code element, so the navigation below works on that
    // copy.
    Element codeElement = code.getCodeElementClone();
    Element responseElement = XMLAPIUtils.getExistingChild(codeElement, "link");
    Element linkIdElement = XMLAPIUtils.getExistingChild(responseElement, KEY_ID);
    return XMLAPIDecoder.decodeString(linkIdElement);
  }

  // MGET
  public void addXMLElementsForMGet(Element commandElement, List properties) {
    Object property;

    if (properties != null) {
      for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
        property = iterator.next();
        if (property instanceof String) {
          addXMLElementForGet(commandElement, (String) property);
        } else {
          // Elements for the properties before the first non-String entry have already been
          // appended when this is thrown.
          throw new IllegalArgumentException("the property list does not contain strings only");
        }
      }
    } else {
      throw new IllegalArgumentException("Parameter must not be null: properties");
    }
  }

  /**
   * Walks the property list and the answer children side by side, taking the next child only after
   * the current one matched, and returns a map from each property to its built value; properties
   * with no matching child get an XMLAPISyntaxException object as their value instead of a throw.
   */
  protected Map processXMLElementForMGet(Element mgetAnswerElement, List properties,
                                         boolean isEmptyAnswerAllowed,
                                         GetResultItemBuilder itemBuilder)
      throws XMLAPISyntaxException, XMLAPIRemoteAccessException {
    Vector subElements = XMLAPIUtils.getChildren(mgetAnswerElement);

    // An empty answer yields null only when allowed; otherwise every property is mapped to a
    // missing-element exception.
    if (isEmptyAnswerAllowed && subElements.size() == 0) {
      return null;
    }

    // Capacity equal to the property count with load factor 1 holds all entries without rehashing.
    HashMap values = new HashMap(properties.size(), 1);

    Iterator propertyIterator = properties.iterator();
    Iterator subElementIterator = subElements.listIterator();
    Element element = null;
    String elementNameWithLanguage = null;
    String property;
    while (propertyIterator.hasNext()) {
      property = (String) propertyIterator.next();

      // A child that did not match is kept for the next property; with properties a, b, c and
      // children a, c, child c is held while b fails and then matches c.
      if (element == null && subElementIterator.hasNext()) {
        element = (Element) subElementIterator.next();
        elementNameWithLanguage = getPropertyNameWithLanguageExtension(element);
      }
      // Children that come out of list order are not found: with properties a, b and children b,
      // a, property a fails against b, b matches, and child a is never used.
      if (elementNameWithLanguage != null && elementNameWithLanguage.equals(property)) {
        values.put(property, itemBuilder.buildItem(property, element));
        element = null; // next cycle takes the next sibling element
      } else {
        values.put(property, new XMLAPISyntaxException("missing_element_for_property",
                                                       new Object[] {property}));
      }
    }

    return values;

  }

  /**
   * Issues a single get for the source code view of the content and returns the decoded
   * codeForSourceView value as a string.
   */
  public String getSourceCodeView(String objectId, Map sourceCodeViewSpecification)
      throws LocalizableException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());

    Element commandElement = buildRequestForGet(requestPayload, objectId);
    addXMLElementForGetSourceCodeView(commandElement, sourceCodeViewSpecification);

    // The response element is expected to hold the codeForSourceView child that
    // processXMLElementForGet decodes.
    Element responseElement = performRemoteActionAndProcessResponse(requestPayload);
    return (String) processXMLElementForGet(responseElement, KEY_CODE_FOR_SOURCE_VIEW);
  }

  /**
   * Fuegt dem Request-Payload ein GET mit einer Source-Code-View des Contents hinzu.
   *
   * @param requestPayload
   *          Das Request-Payload.
   * @param objectId
   *          Id des Contents.
   * @param sourceCodeViewSpec
   *          Spezifikation der SourceCodeView-Parameter
   */
  public void addRequestForSourceCodeView(XMLAPIRequestPayload requestPayload, String objectId,
      Map sourceCodeViewSpec) {

    // Unlike getSourceCodeView, this only adds the get to the caller's payload; performing the
    // request and reading the answer is left to the caller.
    Element commandElement = buildRequestForGet(requestPayload, objectId);
    addXMLElementForGetSourceCodeView(commandElement, sourceCodeViewSpec);
  }

  /**
   * Erzeugt das XML-Element fuer die SourceCodeViewSpecification. Ist fuer useJavaScript kein
   * Wert angegeben, wird das Attribut nicht gesetzt.
   */
  private void addXMLElementForGetSourceCodeView(Element element, Map sourceCodeViewSpec) {
    // sourceCodeViewSpec must not be null; the element is created in the command element's
    // document so it can be appended there.
    Document document = element.getOwnerDocument();
    Element sourceCodeViewElement = document.createElement(KEY_CODE_FOR_SOURCE_VIEW);

    String value;

    value = (String) sourceCodeViewSpec.get(ATTRIBUTE_ATTRIBUTE_NAME);
    // These four values are passed on even when the map has no entry for them, in which case null
    // goes to addAttribute.
    XMLAPIUtils.addAttribute(sourceCodeViewElement, ATTRIBUTE_ATTRIBUTE_NAME, value);

    value = (String) sourceCodeViewSpec.get(ATTRIBUTE_OBJECT_PAGE_URL);
    XMLAPIUtils.addAttribute(sourceCodeViewElement, ATTRIBUTE_OBJECT_PAGE_URL, value);

    value = (String) sourceCodeViewSpec.get(ATTRIBUTE_LINK_PAGE_URL);
    XMLAPIUtils.addAttribute(sourceCodeViewElement, ATTRIBUTE_LINK_PAGE_URL, value);

    value = (String) sourceCodeViewSpec.get(ATTRIBUTE_LINK_ICON_URL);
    XMLAPIUtils.addAttribute(sourceCodeViewElement, ATTRIBUTE_LINK_ICON_URL, value);

    value = (String) sourceCodeViewSpec.get(ATTRIBUTE_USE_JAVASCRIPT);
    if (value != null) {
      XMLAPIUtils.addAttribute(sourceCodeViewElement, ATTRIBUTE_USE_JAVASCRIPT, value);
    }

    element.appendChild(sourceCodeViewElement);
  }

  /**
   * Liefert Name und lokalisierten Titel der Linklisten-Attribute eines Contents.
   *
   * @param objectId
   *          Id des Contents.
   * @return List von Maps mit den Schluesseln "name" und "localizedTitle".
   * @exception LocalizableException
   *              the remote operation could not be performed or the answer could not be processed
   */
  public List getLinkListAttributes(String objectId) throws LocalizableException {

    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    Element commandElement = buildRequestForGet(requestPayload, objectId);
    Element listListAttibutesElement = requestPayload.createElement(KEY_LINK_LIST_ATTRIBUTES);
    Element attibuteElement = requestPayload.createElement(KEY_ATTRIBUTE);

    // bau xml aus:
    commandElement.appendChild(listListAttibutesElement);
    listListAttibutesElement.appendChild(attibuteElement);
    attibuteElement.appendChild(requestPayload.createElement("name"));
    attibuteElement.appendChild(requestPayload.createElement("localizedTitle"));

    // Antwort:
    Element responseElement = null;
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    // processResponse yields the element that processXMLElementsForGetLinkListAttributes searches
    // for the linkListAttributes child.
    responseElement = processResponse(responsePayload);
    return processXMLElementsForGetLinkListAttributes(responseElement);
  }

  /**
   * Builds the request for sort order data. This method invokes #buildRequestForGet for
   * <code>contentId</code> and requests the given <code>properties</code>.
   *
   * @param requestPayload
   * @param contentId
   * @param properties
   *          of the page to be requested
   */
  public void buildRequestForSortOrderData(XMLAPIRequestPayload requestPayload, String contentId,
      List properties) {
    // properties must not be null and must contain only strings, since addXMLElementsForMGet
    // throws IllegalArgumentException otherwise.
    Element commandElement = buildRequestForGet(requestPayload, contentId);
    addXMLElementsForMGet(commandElement, properties);
  }

  /**
   * Returns a Map of the sort order properties of a content. This method is dependent on
   * #buildRequestForSortOrderData(XMLAPIRequestPayload, String, List).
   *
   * @param responseElement
   * @param sortOrderProperties
   * @return Map the content's sort order properties.
   * @throws LocalizableException
   */
  public Map processResponseForSortOrderData(Element responseElement, List sortOrderProperties)
      throws LocalizableException {
    // Expects the answer to nest a cm-code element and inside it a content element;
    // sortOrderProperties should be the list passed to buildRequestForSortOrderData so the order
    // of children matches.
    Element codeElement = XMLAPIUtils.getExistingChild(responseElement, KEY_CM_CODE);
    Element contentElement = XMLAPIUtils.getExistingChild(codeElement, getXMLName());
    return processXMLElementForMGet(contentElement, sortOrderProperties);
  }

  /**
   * Builds the request for the objects committable status.
   *
   * @param requestPayload
   * @param contentId
   */
  public void buildRequestForStatusData(XMLAPIRequestPayload requestPayload, String contentId) {
    // Asks for the single property reasonsForIncompleteState of the content.
    Element commandElement = buildRequestForGet(requestPayload, contentId);
    addXMLElementForGet(commandElement, KEY_REASONS_FOR_INCOMPLETE_STATE);
  }

  /**
   * Returns the objects commitable status.
   *
   * @param responseElement
   * @return the reasons for the incomplete state of the content.
   * @throws LocalizableException
   */
  public Object processResponseForStatusData(Element responseElement) throws LocalizableException {
    // Reads the same cm-code then content nesting as processResponseForSortOrderData and decodes
    // one property from it.
    Element codeElement = XMLAPIUtils.getExistingChild(responseElement, KEY_CM_CODE);
    Element contentElement = XMLAPIUtils.getExistingChild(codeElement, getXMLName());
    return processXMLElementForGet(contentElement, KEY_REASONS_FOR_INCOMPLETE_STATE);
  }

  /**
   * wertet eine XML-Repraesentation der Linklisten-Attribute aus. Die Elemente muessen vom Typ
   * <CODE>attribute</CODE> sein.
   *
   * @param answerElement
   *          root element of the XML representation.
   * @return Vector von Maps mit Name und lokalisiertem Titel
   * @throws XMLAPISyntaxException
   */
  private List processXMLElementsForGetLinkListAttributes(Element answerElement)
      throws XMLAPISyntaxException {

    // Each attribute child becomes a new HashMap with keys name and localizedTitle; an empty list
    // of attribute elements gives an empty Vector.
    Element listListAttibutesElement = XMLAPIUtils.getExistingChild(answerElement,
        KEY_LINK_LIST_ATTRIBUTES);
    List attibuteElements = XMLAPIUtils.getChildren(listListAttibutesElement, KEY_ATTRIBUTE);
    Element attributeElement;
    Iterator iterator = attibuteElements.iterator();
    Vector linkListAttributes = new Vector();
    while (iterator.hasNext()) {

      attributeElement = (Element) iterator.next();
      HashMap properties = new HashMap();
      Element nameElement = XMLAPIUtils.getExistingChild(attributeElement, "name");
      Element localizedTitleElement = XMLAPIUtils.getExistingChild(attributeElement,
          "localizedTitle");
      String name = XMLAPIDecoder.decodeString(nameElement);
      String localizedTitle = XMLAPIDecoder.decodeString(localizedTitleElement);
      properties.put("name", name);
      properties.put("localizedTitle", localizedTitle);

      linkListAttributes.add(properties);

    }

    return linkListAttributes;
  }

  /**
   * Validates the object and passes it to the appropriate XMLAPIEncoder method.
   *
   * @param expectedClass
   *          Class object that is expected for param value; <tt>null</tt> for custom attributes.
   * @param property
   *          The property for which param value is set on the XML API.
   * @param value
   *          The object to be used as value for the property.
   * @param element
   *          to be passed to the encode method.
   */
  protected void encodeObject(Class expectedClass, String property, Object value, Element element) {
    // A known property with its expected class goes to the inherited encoding; a null class marks
    // a custom attribute whose type is taken from the value itself.
    if (expectedClass != null) {
      super.encodeObject(expectedClass, property, value, element);
    } else {
      // Checks run in this order; Calendar and XMLAPICalendar both go to encodeCalendar through
      // their own overloads.
      if (value instanceof String) {
        XMLAPIEncoder.encodeString((String) value, element);
      } else if (value instanceof List) {
        XMLAPIEncoder.encodeList((List) value, element);
      } else if (value instanceof Map) {
        XMLAPIEncoder.encodeMap((Map) value, element);
      } else if (value instanceof Boolean) {
        XMLAPIEncoder.encodeBoolean((Boolean) value, element);
      } else if (value instanceof Integer) {
        XMLAPIEncoder.encodeInteger((Integer) value, element);
      } else if (value instanceof Calendar) {
        XMLAPIEncoder.encodeCalendar((Calendar) value, element);
      } else if (value instanceof XMLAPICalendar) {
        XMLAPIEncoder.encodeCalendar((XMLAPICalendar) value, element);
      } else {
        // Reached for any other type, such as a byte array or a Long, and also for a null value,
        // since null fails every instanceof test.
        throw new InternalImplementationError(this, "custom attribute '" + property
                                                    + "' has unknown datatype");
      }
    }
  }

  // XML-Elements fuer das GET
  // von ExternalAttributes vorbereiten
  public void addXMLElementsForExternalAttributes(Element commandElement) {
    Document document = commandElement.getOwnerDocument();
    Element extAttrsElement = document.createElement(KEY_EXTERNAL_ATTR_NAMES);
    commandElement.appendChild(extAttrsElement);
    Element attrElement = document.createElement(KEY_ATTRIBUTE);
    extAttrsElement.appendChild(attrElement);
    Iterator i = getAttributeProperties().iterator();
    while (i.hasNext()) {
      attrElement.appendChild(document.createElement((String) i.next()));
    }
  }

  /**
   * processes the XML-Elements <externalAttrNames> and returns them all in a List.
   *
   * @param contentElement
   * @param dataSource
   *          not used
   * @return List of Maps with the attribute properties of all ExternalAttributes of this Content
   * @throws LocalizableException
   */
  public List processXMLElementForExternalAttributes(Element contentElement, Map dataSource)
      throws LocalizableException {

    List attributeData = new LinkedList();

    // Each attribute child in the answer is matched against the attribute property list in its
    // fixed order, so its children must follow that order to be found.
    Element extAttrNamesElement = XMLAPIUtils.getExistingChild(contentElement, KEY_EXTERNAL_ATTR_NAMES);
    List attributes = XMLAPIUtils.getChildren(extAttrNamesElement, KEY_ATTRIBUTE);

    Iterator attributeIterator = attributes.iterator();

    while (attributeIterator.hasNext()) {
      Element attribute = (Element) attributeIterator.next();

      // extract the attribute properties (displayTitle, type, name, editFieldSpec);
      // attributes without any of them are skipped
      Map propertyValues = processXMLElementForMGet(attribute, getAttributeProperties(), true);
      if (propertyValues != null) {
        attributeData.add(propertyValues);
      }
    }
    return attributeData;
  }

  /**
   * Fuehrt einen Debug-Export des Contents durch und liefert das Ergebnis als Map. HTML wird dabei
   * immer gequotet.
   *
   * @param id
   *          Id des Contents.
   * @param detailed
   *          ob ein detaillierter Export erzeugt werden soll.
   * @param htmlPrefix
   *          Praefix fuer HTML-Abschnitte.
   * @param htmlSuffix
   *          Suffix fuer HTML-Abschnitte.
   * @param infoPrefix
   *          Praefix fuer Informations-Meldungen.
   * @param infoSuffix
   *          Suffix fuer Informations-Meldungen.
   * @param errorPrefix
   *          Praefix fuer Fehler-Meldungen.
   * @param errorSuffix
   *          Suffix fuer Fehler-Meldungen.
   */
  public Map debugExport(String id, boolean detailed, String htmlPrefix, String htmlSuffix,
                         String infoPrefix, String infoSuffix, String errorPrefix, String errorSuffix)
      throws LocalizableException {

    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    XMLAPIRequest request = requestPayload.createAndRegisterRequest();
    buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(id));
    Element commandElement = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_DEBUG_EXPORT));

    // detailed is only sent when true; when false the attribute is left out rather than set to
    // false.
    if (detailed) {
      commandElement.setAttribute(ATTRIBUTE_DEBUG_EXPORT_DETAILED, "true");
    }

    // quoteHtml is sent as true on every call, so the caller cannot switch quoting off.
    commandElement.setAttribute(ATTRIBUTE_DEBUG_EXPORT_QUOTED, "true");

    // Each prefix and suffix is sent only when not null, so a null argument leaves that attribute
    // absent while an empty string is still sent.
    if (htmlPrefix != null) {
      commandElement.setAttribute(ATTRIBUTE_DEBUG_EXPORT_HTMLPREFIX, htmlPrefix);
    }

    if (htmlSuffix != null) {
      commandElement.setAttribute(ATTRIBUTE_DEBUG_EXPORT_HTMLSUFFIX, htmlSuffix);
    }

    if (infoPrefix != null) {
      commandElement.setAttribute(ATTRIBUTE_DEBUG_EXPORT_INFOPREFIX, infoPrefix);
    }

    if (infoSuffix != null) {
      commandElement.setAttribute(ATTRIBUTE_DEBUG_EXPORT_INFOSUFFIX, infoSuffix);
    }

    if (errorPrefix != null) {
      commandElement.setAttribute(ATTRIBUTE_DEBUG_EXPORT_ERRORPREFIX, errorPrefix);
    }

    if (errorSuffix != null) {
      commandElement.setAttribute(ATTRIBUTE_DEBUG_EXPORT_ERRORSUFFIX, errorSuffix);
    }

    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    XMLAPICode code = getCodeElementFromResponse(responsePayload);
    // As in addLinkTo, the result is taken from a clone of the code element.
    Element codeElement = code.getCodeElementClone();
    Element resultElement = XMLAPIUtils.getExistingChild(codeElement, XML_ELEMENT_DEBUG_EXPORT);
    return XMLAPIDecoder.decodeHashMap(resultElement);
  }

}
