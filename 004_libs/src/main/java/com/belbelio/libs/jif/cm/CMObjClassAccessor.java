/*
 * Reads and writes object classes of ContentManager over the XML API, keyed by name and sent as
 * objClass elements. The static tables give each property its expected Java class and list the
 * properties that carry a language suffix; the superclass receives them through overrides. On the
 * way in, the presetAttributes map has its suppressExport string turned into a Boolean, and on the
 * way out that Boolean is turned back into its string form. The public lookups each build a
 * request payload, send it with performRemoteAction in one round trip, and then read the answer
 * codes of the response.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.GetResultItemBuilder;
import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the ObjClassAccessor for ContentManager.
 */
public class CMObjClassAccessor extends RemoteObjectAccessor implements CMConstants {

	// object attributes for object classes
	public static final String XML_ELEMENT_OBJ_CLASS = "objClass";
	public static final String XML_ATTRIBUTE_OBJ_TYPE = "objType";

	/**
	 * Each KEY_ constant from here down to KEY_NAME_LIKE is mapped in the static block to its
	 * expected Java class, so a new key needs a matching entry there.
	 */
	public static final String KEY_ATTRIBUTES                       = "attributes";
	public static final String KEY_ATTRIBUTE_GROUPS                 = "attributeGroups";
	public static final String KEY_BODY_TEMPLATE_NAME               = "bodyTemplateName";
	public static final String KEY_CAN_CREATE_NEWS_ITEMS            = "canCreateNewsItems";
	public static final String KEY_COMPLETION_CHECK                 = "completionCheck";
	public static final String KEY_CREATE_PERMISSION                = "createPermission";
	public static final String KEY_CONTENT_TYPES                    = "contentTypes";
	public static final String KEY_DEFAULT_ATTRIBUTE_GROUP          = "defaultAttributeGroup";
	public static final String KEY_AVAILABLE_BLOB_EDITORS           = "availableBlobEditors";
	public static final String KEY_EMPTY_ATTRIBUTE_GROUPS           = "emptyAttributeGroups";
	public static final String KEY_GET_KEYS                         = "getKeys";
	public static final String KEY_GOOD_ATTRIBUTE_GROUP_ATTRIBUTES  = "goodAttributeGroupAttributes";
	public static final String KEY_GOOD_ATTRIBUTES                  = "goodAttributes";
	public static final String KEY_GOOD_MANDATORY_ATTRIBUTES        = "goodMandatoryAttributes";
	public static final String KEY_GOOD_PRESET_ATTRIBUTES           = "goodPresetAttributes";
	public static final String KEY_GOOD_PRESET_FROM_PARENT_ATTRIBUTES       = "goodPresetFromParentAttributes";
	public static final String KEY_IS_ENABLED                       = "isEnabled";
	public static final String KEY_LOCALIZED_TITLE                  = "localizedTitle";
	public static final String KEY_MANDATORY_ATTRIBUTES             = "mandatoryAttributes";
	public static final String KEY_NAME                             = "name";
	public static final String KEY_OBJ_TYPE                         = "objType";
	public static final String KEY_PRESET_ATTRIBUTES                = "presetAttributes";
	public static final String KEY_PRESET_ATTRIBUTES_KEYS                = "presetAttributesKeys";
	public static final String KEY_PRESET_FROM_PARENT_ATTRIBUTES    = "presetFromParentAttributes";
	public static final String KEY_RECORD_SET_CALLBACK              = "recordSetCallback";
	public static final String KEY_SET_KEYS                         = "setKeys";
	public static final String KEY_TITLE                            = "title";
	public static final String KEY_DISPLAY_TITLE                            = "displayTitle";
	public static final String KEY_VALID_CONTENT_TYPES              = "validContentTypes";
	public static final String KEY_VALID_SORT_KEYS                  = "validSortKeys";
	public static final String KEY_VALID_SORT_ORDERS                = "validSortOrders";
	public static final String KEY_VALID_SORT_TYPES                 = "validSortTypes";
	public static final String KEY_VALID_SUB_OBJ_CLASSES            = "validSubObjClasses";
	public static final String KEY_VALID_SUB_OBJ_CLASS_CHECK        = "validSubObjClassCheck";
	public static final String KEY_WORKFLOW_MODIFICATION            = "workflowModification";
	public static final String KEY_XMLDTD                           = "xmldtd";
	
	public static final String KEY_NAME_LIKE                        = "nameLike";


	/**
	 * Name of the editor that getGoodAvailableBlobEditorsForObjType removes from the list the
	 * server returns.
	 */
	private static final String KEY_CUSTOM_EDITOR = "customEditor";

	public static final String EDITOR_INTERNAL = "internalEditor";
	public static final String EDITOR_HTML = "htmlEditor";
	public static final String EDITOR_TINYMCE = "tinymceEditor";

	// custom commands for object classes
	public static final String CMD_VALID_ATTRIBUTES = "validAttributes";
	/**
	 * Passed through getXMLElementNameForCmd both when building the request and when finding the
	 * answer child, so the two element names always match.
	 */
	private static final String CMD_GET_GOOD_AVAILABLE_BLOB_EDITORS_FOR_OBJ_TYPE = "goodAvailableBlobEditorsForObjType";

	/**
	 * Kept as a string and compared with String.valueOf of the integer status code, so an answer
	 * with status 60001 matches it.
	 */
	public static final String KEY_NO_ENTRY_FOUND = "60001";

	/**
	 * Built once in the static block and wrapped unmodifiable, so every instance shares the same
	 * read-only map.
	 */
	private static final Map<String, Class<?>> propertyClassMap;
	
	private static final Set<String> keysWithLanguageSuffix;

	static {
		// Only the title key takes a language suffix; wrapping the set as unmodifiable keeps
		// callers of getKeysWithLanguageSuffix from changing it for all instances.
		final Set<String> _keysWithLanguageSuffix = new TreeSet<String>();
		_keysWithLanguageSuffix.add(KEY_TITLE);
		keysWithLanguageSuffix = Collections.unmodifiableSet(_keysWithLanguageSuffix);

		final Map<String, Class<?>> _propertyClassMap = new HashMap<String, Class<?>>();
		_propertyClassMap.put(KEY_ATTRIBUTES, List.class);
		_propertyClassMap.put(KEY_ATTRIBUTE_GROUPS, List.class);
		_propertyClassMap.put(KEY_AVAILABLE_BLOB_EDITORS, List.class);
		_propertyClassMap.put(KEY_BODY_TEMPLATE_NAME, String.class);
		_propertyClassMap.put(KEY_CAN_CREATE_NEWS_ITEMS, Boolean.class);
		_propertyClassMap.put(KEY_COMPLETION_CHECK, String.class);
		_propertyClassMap.put(KEY_CONTENT_TYPES, List.class);
		_propertyClassMap.put(KEY_CREATE_PERMISSION, String.class);
		_propertyClassMap.put(KEY_DEFAULT_ATTRIBUTE_GROUP, String.class);
		_propertyClassMap.put(KEY_EMPTY_ATTRIBUTE_GROUPS, List.class);
		_propertyClassMap.put(KEY_GET_KEYS, List.class);
		_propertyClassMap.put(KEY_GOOD_ATTRIBUTES, List.class);
		_propertyClassMap.put(KEY_GOOD_ATTRIBUTE_GROUP_ATTRIBUTES, List.class);
		_propertyClassMap.put(KEY_GOOD_MANDATORY_ATTRIBUTES, List.class);
		_propertyClassMap.put(KEY_GOOD_PRESET_ATTRIBUTES, List.class);
		_propertyClassMap.put(KEY_GOOD_PRESET_FROM_PARENT_ATTRIBUTES, List.class);
		_propertyClassMap.put(KEY_IS_ENABLED, Boolean.class);
		_propertyClassMap.put(KEY_LOCALIZED_TITLE, String.class);
		_propertyClassMap.put(KEY_DISPLAY_TITLE, String.class);
		_propertyClassMap.put(KEY_MANDATORY_ATTRIBUTES, List.class);
		_propertyClassMap.put(KEY_NAME, String.class);
		_propertyClassMap.put(KEY_NAME_LIKE, String.class);
		_propertyClassMap.put(KEY_OBJ_TYPE, String.class);
		// presetAttributes is the only Map-typed property; its suppressExport entry is converted
		// in processXMLElementForMGet and encodeObject below.
		_propertyClassMap.put(KEY_PRESET_ATTRIBUTES, Map.class);
		_propertyClassMap.put(KEY_PRESET_ATTRIBUTES_KEYS, List.class);
		_propertyClassMap.put(KEY_PRESET_FROM_PARENT_ATTRIBUTES, List.class);
		_propertyClassMap.put(KEY_RECORD_SET_CALLBACK, String.class);
		_propertyClassMap.put(KEY_SET_KEYS, List.class);
		_propertyClassMap.put(KEY_TITLE, String.class);
		_propertyClassMap.put(KEY_VALID_CONTENT_TYPES, List.class);
		_propertyClassMap.put(KEY_VALID_SORT_KEYS, List.class);
		_propertyClassMap.put(KEY_VALID_SORT_ORDERS, List.class);
		_propertyClassMap.put(KEY_VALID_SORT_TYPES, List.class);
		_propertyClassMap.put(KEY_VALID_SUB_OBJ_CLASSES, List.class);
		_propertyClassMap.put(KEY_VALID_SUB_OBJ_CLASS_CHECK, String.class);
		_propertyClassMap.put(KEY_WORKFLOW_MODIFICATION, String.class);
		_propertyClassMap.put(KEY_XMLDTD, String.class);
		propertyClassMap = Collections.unmodifiableMap(_propertyClassMap);
	}

	/**
	 * Returns the shared unmodifiable set built in the static block.
	 */
	@Override
	protected Set<String> getKeysWithLanguageSuffix() {
		return keysWithLanguageSuffix;
	}

	public CMObjClassAccessor(final XMLAPIConfig aXmlApiConfig, final XMLAPIClient anXmlApiClient) {
		super(aXmlApiConfig, anXmlApiClient);
	}

	/**
	 * Passes only the client to the superclass, which gets no XMLAPIConfig from this constructor.
	 */
	public CMObjClassAccessor(final XMLAPIClient anXmlApiClient) {
		super(anXmlApiClient);
	}

	public String getXMLName() {
		return XML_ELEMENT_OBJ_CLASS;
	}

	/**
	 * Object classes are identified by name, which getDisplayTitles also uses both as its where
	 * condition and as the key of its result map.
	 */
	public String getPrimaryKeyName() {
		return KEY_NAME;
	}

	@Override
	protected Map<String, Class<?>> getPropertyClassMap() {
		return propertyClassMap;
	}

	/**
	 * Strips a user-order or language suffix from e.g. element="title.o1.en" and retrieves the
	 * title property from the XML element.
	 *
	 * @param property the name of the user-order or languaged title
	 * @param element the XML answer from ContentManager containing the value
	 * @return the element's title value
	 * @throws XMLAPISyntaxException
	 */
	public Object getXMLElementValueForProperty(String property, Element element) throws XMLAPISyntaxException {
		// Any suffixed title maps to the plain title element, e.g. "title.o1.en" and "title.de"
		// both become "title"; a bare "title" or "displayTitle" is left alone because neither
		// starts with "title.".
		if(property.startsWith("title.")) {
			property = "title";
		}
		try {
			return super.getXMLElementValueForProperty(property, element);
		} catch (XMLAPIRemoteAccessException e) {
			// The superclass may throw XMLAPIRemoteAccessException, which this signature does not
			// declare, so it is rethrown unchecked and carries only the exception's toString text.
			throw new RuntimeException(e.toString());
		}
	}

    @SuppressWarnings("unchecked")
    protected Map<String, Object> processXMLElementForMGet(
        final Element mgetAnswerElement,
        List<String> properties,
        boolean isEmptyAnswerAllowed,
        GetResultItemBuilder builder) throws XMLAPISyntaxException, XMLAPIRemoteAccessException {

        // The superclass result can be null, which is passed on unchanged after the check below.
        final Map<String, Object> values = super.processXMLElementForMGet(
            mgetAnswerElement,
            properties,
            isEmptyAnswerAllowed,
            builder);

		if (values != null) {
			// The server sends suppressExport as a string inside presetAttributes; it is replaced
			// in that same map by the Boolean from XmlUtil.parseBoolean, so callers see a Boolean
			// there.
			final Map presetAttributes = (Map) values.get(KEY_PRESET_ATTRIBUTES);
			if (presetAttributes != null) {
				final String suppressExport = (String) presetAttributes.get("suppressExport");
				if (suppressExport != null) {
					presetAttributes.put(
							"suppressExport", 
							XmlUtil.parseBoolean(suppressExport));
				}
			}
		}
		return values;
	}
    
	protected void encodeObject(final Class<?> expectedClass, final String property, final Object value, final Element element) {
		// The reverse of the read conversion: a Boolean suppressExport is replaced by its
		// serialized string before the superclass encodes the map. The replacement changes the
		// caller's own map, so after this call it holds the string form.
		if (value != null && KEY_PRESET_ATTRIBUTES.equals(property)) {
			final Map presetAttributes = (Map) value;
			final Object suppressExport = presetAttributes.get("suppressExport");
			if (suppressExport != null && suppressExport instanceof Boolean) {
				presetAttributes.put(
						"suppressExport", 
						XMLAPIEncoder.serializeBool((Boolean) suppressExport));
			}	
		}
		super.encodeObject(expectedClass, property, value, element);
	}

	@SuppressWarnings("unchecked")
	private void encodeEmptyPresetValue(final Map presetAttributes, final String attributeName) {
        // Only a key that is present with a null value becomes an empty string; absent keys stay
        // absent and non-null values are kept.
        if (presetAttributes.containsKey(attributeName)) {
            if (null == presetAttributes.get(attributeName)) {
                presetAttributes.put(attributeName, "");
            }
        }
    }

    /**
     * Yields one entry per response in response order: null for an unknown class (status 60001),
     * otherwise a map holding the decoded name and displayTitle.
     */
    private List<Map<String, String>> processResponseToGetTitles(XMLAPIResponsePayload payload) throws XMLAPISyntaxException {
		List<Map<String, String>> objClasses = new Vector<Map<String, String>>();

		int count = payload.getNumberOfResponses();
		for (int i = 0; i < count; i++) {
			XMLAPIResponse response = payload.getResponseByIndex(i);
			// since we did not request any set keys, we will have exactly one answer code
			XMLAPICode code = response.getCodeAtIndex(0);
			// Only the first code is read, as explained above.
			final int statusCode = code.getStatusCode();

			Map<String, String> objClassMap = new HashMap<String, String>();

			// first check to see if entry was found at all
			if (String.valueOf(statusCode).equals(KEY_NO_ENTRY_FOUND)) {
				// remember this anwer with a null value
				objClasses.add(null);
			} else {
				// Works on a clone of the code element, so the response's own DOM is left
				// untouched.
				Element codeElement = code.getCodeElementClone();

				// Takes the first matching descendant of each name; the request in
				// localizeObjClassList asks for exactly one name and one displayTitle per class.
				Element nameElement = (Element) codeElement.getElementsByTagName(KEY_NAME).item(0);
				Element titleElement = (Element) codeElement.getElementsByTagName(KEY_DISPLAY_TITLE).item(0);
				objClassMap.put(KEY_NAME, XMLAPIDecoder.decodeString(nameElement));
				objClassMap.put(KEY_DISPLAY_TITLE, XMLAPIDecoder.decodeString(titleElement));
				objClasses.add(objClassMap);
			}
		}

		return objClasses;
	}

	/**
	 * Retrieves the displayTitle for the given list of object class names.
	 *
	 * @param objectIds Names of the object classes to retrieve the titles for
	 * @return the titles to the object classes
	 * @throws XMLAPIException
	 */
	public Map<String, String> getDisplayTitles(List<String> objectIds) throws XMLAPIException {
		// A null list yields an empty map rather than null, while an empty list still goes through
		// mgetWhere with no cases.
		if (objectIds == null){
			return new HashMap<String, String>();
		}
		// Builds one where case per name, each a map such as {name: "a"}.
		List<Map<String, Object>> cases = new ArrayList<Map<String, Object>>();
		final Iterator<String> i = objectIds.iterator();
		while (i.hasNext()) {
			Map<String, Object> whereCase = new HashMap<String, Object>();
			whereCase.put(KEY_NAME, i.next());
			cases.add(whereCase);
		}
		// name is requested along with displayTitle because it serves as the key of the result
		// map.
		List<String> properties = Arrays.asList(new String[]{KEY_DISPLAY_TITLE, KEY_NAME});

		List<Map<String, String>> responseList = mgetWhere(cases, properties);

		Map<String, String> result = new HashMap<String, String>();
		// Each returned entry maps its name to its displayTitle; if two entries share a name, the
		// later one overwrites the earlier.
		for (Map<String, String> aMap : responseList) {
			result.put(aMap.get(KEY_NAME), aMap.get(KEY_DISPLAY_TITLE));
		}

		return result;
	}

    /**
     * Sends a single command for the given object type, takes the command's child from the answer,
     * decodes it as a list and removes the custom editor entry.
     */
    public List<String> getGoodAvailableBlobEditorsForObjType(String objectType) throws XMLAPIException {
    	XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());

        buildRequestForGetGoodAvailableBlobEditorsForObjType(requestPayload, objectType);

        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);

        Element responseElement = processResponseEditors(responsePayload);

        List<String> availableEditors = XMLAPIDecoder.decodeList(responseElement);

        // List.remove(Object) drops only the first occurrence of "customEditor"; a second copy
        // would stay in the list.
        availableEditors.remove(KEY_CUSTOM_EDITOR);

        return availableEditors;
    }

    /**
     * Registers one request holding one command element, with the object type set as its objType
     * attribute.
     */
    private Element buildRequestForGetGoodAvailableBlobEditorsForObjType(XMLAPIRequestPayload payload, String objectType) {
		XMLAPIRequest request = payload.createAndRegisterRequest();
		Element commandElement = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET_GOOD_AVAILABLE_BLOB_EDITORS_FOR_OBJ_TYPE));
		commandElement.setAttribute(KEY_OBJ_TYPE, objectType);

		return commandElement;
	}

	/**
	 * Looks up the answer child under the same command element name that the request used.
	 */
	private Element processResponseEditors(XMLAPIResponsePayload payload) throws XMLAPISyntaxException, XMLAPIServerAnswerException {
        XMLAPICode code = getCodeElementFromResponse(payload);
        Element codeElement = code.getCodeElementClone();
        return XMLAPIUtils.getExistingChild(codeElement, getXMLElementNameForCmd(CMD_GET_GOOD_AVAILABLE_BLOB_EDITORS_FOR_OBJ_TYPE));
    }

	/**
	 * Retrieves the display titles for the given list of object class names from ContentManager.
	 *
	 * @param objClassNames Names of the object classes to retrieve titles for
	 * @return the display titles in the order of the given names, null for unknown object classes
	 * @throws XMLAPIException
	 */
	public List<String> localizeObjClassList(List<String> objClassNames) throws XMLAPIException {
		XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());

		// A null or empty list returns null rather than an empty list; the payload created above
		// is then left unused.
		if ((objClassNames == null) || (objClassNames.size() < 1)) {
			return null;
		}

		// add all objClasses to request
		Iterator<String> iterator = objClassNames.iterator();
		while (iterator.hasNext()) {
			String objClassName = iterator.next();
			// Adds one get request per name to the same payload, so all classes are fetched in a
			// single remote call.
			Element commandElement = buildRequestForGet(requestPayload, objClassName);

			// set which elements each request should contain with an answer
			Document document = commandElement.getOwnerDocument();
			// The elements are created through the command's owner document, because DOM only
			// allows appending nodes that belong to the same document.
			Element nameElement = document.createElement(KEY_NAME);
			Element displayTitleElement = document.createElement(KEY_DISPLAY_TITLE);
			commandElement.appendChild(nameElement);
			commandElement.appendChild(displayTitleElement);
		}

		XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);

		// Positions match the input because processResponseToGetTitles keeps response order and
		// null markers, e.g. ["a", "b"] with "b" unknown gives [title of a, null].
		return extractListFromObjClassList(KEY_DISPLAY_TITLE, processResponseToGetTitles(responsePayload));
	}

	/**
	 * Takes one property from each map and keeps a null entry wherever the class was not found, so
	 * the output has the same length and order as the input.
	 */
	private List<String> extractListFromObjClassList(final String propertyName, List<Map<String, String>> objClasses) {
		List<String> returnList = new Vector<String>();

		for (Map<String, String> objClass : objClasses) {
			if (objClass != null) {
				returnList.add(objClass.get(propertyName));
			} else {
				returnList.add(null);
			}
		}

		return returnList;
	}
}
