/*
 * Wraps the attribute list of the Content Management web API in typed Java calls. Each public
 * operation follows the same order: build an XMLAPIRequestPayload from the client config, add one
 * or more request elements through the inherited builders, send it with performRemoteAction, then
 * pick out the answer element and decode it. A static initializer runs once and fills shared,
 * unmodifiable tables. These map property keys and attribute types to the Java classes of their
 * values, name the keys that can carry a language suffix, and give a default edit-field spec for
 * each attribute type. The protected getters expose these tables and the attribute-specific value
 * decoding.
 */
package com.belbelio.libs.jif.cm;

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
import org.w3c.dom.NodeList;

/**
* CMAttributeAccessor provides an object-oriented access to
* a attribute list of the Content Management Web API.
**/

public class CMAttributeAccessor extends RemoteObjectAccessor implements CMConstants{

	// ResponseElement
	public static final String XML_ELEMENT_ATTRIBUTE = "attribute";

	// RequestAttributes
	public static final String ATTRIBUTE_PARAMETER = "parameter";

   	// PropertyKeys
   	public static final String KEY_CALLBACK="callback";
   	public static final String KEY_DISPLAY_VALUE_CALLBACK="displayValueCallback";
   	public static final String KEY_EDIT_FIELD="editField";
   	public static final String KEY_EDIT_FIELD_SPEC="editFieldSpec";
   	public static final String KEY_GET_KEYS="getKeys";
   	public static final String KEY_HELP_TEXT="helpText";
   	public static final String KEY_LOCALIZED_HELP_TEXT="localizedHelpText";
   	/**
   	 * A numeric status code, not a property name; processResponseToGetTitles compares it with the
   	 * code element's "numeric" attribute and turns a matching answer into a null entry.
   	 */
   	public static final String KEY_NO_ENTRY_FOUND="60001";
   	public static final String KEY_IS_SEARCHABLE_IN_CM="isSearchableInCM";
   	public static final String KEY_IS_SEARCHABLE_IN_TE="isSearchableInTE";
   	public static final String KEY_LOCALIZED_TITLE="localizedTitle";
   	public static final String KEY_NAME="name";
   	public static final String KEY_NAME_LIKE="nameLike";
   	public static final String KEY_SET_KEYS="setKeys";
   	public static final String KEY_TITLE="title";
   	public static final String KEY_DISPLAY_TITLE="displayTitle";
   	public static final String KEY_TYPE="type";
   	public static final String KEY_VALID_EDIT_FIELD_KEYS="validEditFieldKeys";
   	public static final String KEY_VALID_EDIT_FIELD_TYPES="validEditFieldTypes";
   	public static final String KEY_VALUES="values";
   	public static final String KEY_WANTED_TAGS="wantedTags";

   	// Attribute types
   	public static final String ATTRIBUTE_TYPE_BINARY="binary";
   	public static final String ATTRIBUTE_TYPE_DATE="date";			// XMLAPICalendar
   	public static final String ATTRIBUTE_TYPE_ENUM="enum";			// java.lang.String
   	public static final String ATTRIBUTE_TYPE_HTML="html";			// java.lang.String
   	public static final String ATTRIBUTE_TYPE_LINKLIST="linklist";		// java.util.List
   	public static final String ATTRIBUTE_TYPE_MULTIENUM="multienum";		// java.util.List
   	public static final String ATTRIBUTE_TYPE_SIGNATURE="signature";		// java.lang.String
   	public static final String ATTRIBUTE_TYPE_STRING="string";			// java.lang.String
   	public static final String ATTRIBUTE_TYPE_TEXT="text";			// java.lang.String

   	// Edit Fields
   	public static final String KEY_EDIT_FIELD_COLUMNS="length";
   	/**
   	 * Holds the same key as KEY_EDIT_FIELD_COLUMNS, so the text-area default spec stores its
   	 * column count under "length".
   	 */
   	public static final String KEY_EDIT_FIELD_LENGTH="length";
   	public static final String KEY_EDIT_FIELD_MAXLENGTH="maxlength";
   	public static final String KEY_EDIT_FIELD_NAME="name";
   	public static final String KEY_EDIT_FIELD_IS_NULL_ALLOWED="nilAllowed";
   	public static final String KEY_EDIT_FIELD_ROWS="rows";
   	public static final String KEY_EDIT_FIELD_TYPE="type";
   	public static final String KEY_EDIT_FIELD_VALUES="values";
   	public static final String KEY_EDIT_FIELD_TITLES="titles";
   	public static final String KEY_EDIT_FIELD_EDITOR_URL="editorUrl";

   	public static final String EDIT_FIELD_TYPE_BROWSE="browse";
   	public static final String EDIT_FIELD_TYPE_CHECKBOX="checkbox";
   	public static final String EDIT_FIELD_TYPE_CUSTOM="custom";
   	public static final String EDIT_FIELD_TYPE_DATE_FIELD="datefield";
   	public static final String EDIT_FIELD_TYPE_HIDDEN="hidden";
   	public static final String EDIT_FIELD_TYPE_HTML="html";
   	public static final String EDIT_FIELD_TYPE_MSIE_EDITOR="msie";
   	public static final String EDIT_FIELD_TYPE_MULTI_SELECT="multiselect";
   	public static final String EDIT_FIELD_TYPE_PASSWORD_FIELD="passwordfield";
   	public static final String EDIT_FIELD_TYPE_POPUP="popup";
   	public static final String EDIT_FIELD_TYPE_RADIO="radio";
   	public static final String EDIT_FIELD_TYPE_TEXT_AREA="textarea";
   	public static final String EDIT_FIELD_TYPE_TEXT_FIELD="textfield";
   	public static final String EDIT_FIELD_TYPE_EXTERNAL="external";

   	/**
   	 * Integer defaults for edit-field sizes; the String forms below exist because spec maps hold
   	 * their values as Strings.
   	 */
   	public static final int TEXT_EDIT_FIELD_DEFAULT_LENGTH_INT=50;
   	public static final int TEXT_EDIT_FIELD_DEFAULT_MAX_LENGTH_INT=250;
   	public static final int TEXT_AREA_FIELD_DEFAULT_COLUMNS_INT=50;
   	public static final int TEXT_AREA_FIELD_DEFAULT_ROWS_INT=25;
   	public static final int ENUM_FIELD_DEFAULT_SIZE_INT=10;

   	public static final String TEXT_EDIT_FIELD_DEFAULT_LENGTH=Integer.toString(TEXT_EDIT_FIELD_DEFAULT_LENGTH_INT);
   	public static final String TEXT_EDIT_FIELD_DEFAULT_MAX_LENGTH=Integer.toString(TEXT_EDIT_FIELD_DEFAULT_MAX_LENGTH_INT);
   	public static final String TEXT_AREA_FIELD_DEFAULT_COLUMNS=Integer.toString(TEXT_AREA_FIELD_DEFAULT_COLUMNS_INT);
   	public static final String TEXT_AREA_FIELD_DEFAULT_ROWS=Integer.toString(TEXT_AREA_FIELD_DEFAULT_ROWS_INT);
   	public static final String ENUM_FIELD_DEFAULT_SIZE=Integer.toString(ENUM_FIELD_DEFAULT_SIZE_INT);
   	/**
   	 * A literal of its own; it currently equals ENUM_FIELD_DEFAULT_SIZE but does not change when
   	 * that constant does.
   	 */
   	public static final String MULTI_SELECT_FIELD_DEFAULT_ROWS="10";

	/**
	 * Property key to the Java class its decoded value is expected to have, e.g. "editFieldSpec"
	 * to Map and "isSearchableInCM" to Boolean.
	 */
	private static final Map propertyClassMap;
   	/**
   	 * Attribute type to the Java class of its values; "binary" has no entry, so a lookup for it
   	 * returns null.
   	 */
   	private static final Map typeClassMap;
   	/**
   	 * Attribute type to a template edit-field spec; read only through
   	 * getDefaultEditFieldSpecForType, which hands out copies.
   	 */
   	private static final Map defaultEditFieldSpecForType;
   	/**
   	 * Property keys that may arrive as "key.language", for example "title.en";
   	 * getXMLElementValueForProperty strips that suffix for the same two keys.
   	 */
   	private static final Set keysWithLanguageSuffix;

	static {		
		// Built as a local set first and published as an unmodifiable view, so the shared static
		// set cannot be changed through the getter.
		Set _keysWithLanguageSuffix = new TreeSet();
		_keysWithLanguageSuffix.add(KEY_TITLE);
	   	_keysWithLanguageSuffix.add(KEY_HELP_TEXT);
    	keysWithLanguageSuffix = Collections.unmodifiableSet(_keysWithLanguageSuffix);
    	
		Map _propertyClassMap = new HashMap();
	
		_propertyClassMap.put(KEY_CALLBACK, String.class);
		_propertyClassMap.put(KEY_DISPLAY_VALUE_CALLBACK,String.class);
	
		_propertyClassMap.put(KEY_EDIT_FIELD, String.class);
		_propertyClassMap.put(KEY_EDIT_FIELD_SPEC, Map.class);
	
		_propertyClassMap.put(KEY_GET_KEYS, List.class);
		_propertyClassMap.put(KEY_HELP_TEXT, String.class);
		_propertyClassMap.put(KEY_IS_SEARCHABLE_IN_CM, Boolean.class);
		_propertyClassMap.put(KEY_IS_SEARCHABLE_IN_TE, Boolean.class);
		_propertyClassMap.put(KEY_LOCALIZED_HELP_TEXT, String.class);
		_propertyClassMap.put(KEY_LOCALIZED_TITLE, String.class);
		_propertyClassMap.put(KEY_NAME, String.class);
		_propertyClassMap.put(KEY_NAME_LIKE,String.class);
	
		_propertyClassMap.put(KEY_SET_KEYS, List.class);
	
		_propertyClassMap.put(KEY_TITLE, String.class);
		_propertyClassMap.put(KEY_DISPLAY_TITLE, String.class);
	
		_propertyClassMap.put(KEY_TYPE, String.class);
		_propertyClassMap.put(KEY_VALID_EDIT_FIELD_KEYS, List.class);
		_propertyClassMap.put(KEY_VALID_EDIT_FIELD_TYPES, List.class);
		_propertyClassMap.put(KEY_VALUES, List.class);
		_propertyClassMap.put(KEY_WANTED_TAGS, List.class);
	
		propertyClassMap = Collections.unmodifiableMap(_propertyClassMap);
		
		Map _typeClassMap = new HashMap();
		   	// Only eight of the nine attribute types get a class here; binary is left out.
		   	_typeClassMap.put(ATTRIBUTE_TYPE_DATE, 		XMLAPICalendar.class);
    	_typeClassMap.put(ATTRIBUTE_TYPE_ENUM, 		String.class);
    	_typeClassMap.put(ATTRIBUTE_TYPE_HTML, 		String.class);
    	_typeClassMap.put(ATTRIBUTE_TYPE_LINKLIST, 	List.class);
    	_typeClassMap.put(ATTRIBUTE_TYPE_MULTIENUM, 	List.class);
    	_typeClassMap.put(ATTRIBUTE_TYPE_SIGNATURE, 	String.class);
    	_typeClassMap.put(ATTRIBUTE_TYPE_STRING, 	String.class);
    	_typeClassMap.put(ATTRIBUTE_TYPE_TEXT, 		String.class);

    	typeClassMap = Collections.unmodifiableMap(_typeClassMap);
    	
		Map spec;

		// Six types get defaults: string, date, enum, multienum, text and html. Binary, linklist
		// and signature have none, so asking for them throws.
		Map _defaultEditFieldSpecForType = new HashMap(8);

		spec = new HashMap(4);
	   	spec.put(KEY_EDIT_FIELD_TYPE,EDIT_FIELD_TYPE_TEXT_FIELD);
	   	spec.put(KEY_EDIT_FIELD_LENGTH,TEXT_EDIT_FIELD_DEFAULT_LENGTH);
	   	_defaultEditFieldSpecForType.put(ATTRIBUTE_TYPE_STRING,spec);

	   	spec = new HashMap(2);
	   	spec.put(KEY_EDIT_FIELD_TYPE,EDIT_FIELD_TYPE_DATE_FIELD);
	   	_defaultEditFieldSpecForType.put(ATTRIBUTE_TYPE_DATE,spec);

	   	spec = new HashMap(2);
		spec.put(KEY_EDIT_FIELD_TYPE,EDIT_FIELD_TYPE_POPUP);
	   	_defaultEditFieldSpecForType.put(ATTRIBUTE_TYPE_ENUM,spec);

	   	spec = new HashMap(2);
		spec.put(KEY_EDIT_FIELD_TYPE,EDIT_FIELD_TYPE_MULTI_SELECT);
		spec.put(KEY_EDIT_FIELD_ROWS,MULTI_SELECT_FIELD_DEFAULT_ROWS);
	   	_defaultEditFieldSpecForType.put(ATTRIBUTE_TYPE_MULTIENUM,spec);

	   	// Text and html share this one HashMap instance. getDefaultEditFieldSpecForType returns a
	   	// clone, so a caller changing its copy for one type does not affect the other type.
	   	spec = new HashMap(5);
		spec.put(KEY_EDIT_FIELD_TYPE,EDIT_FIELD_TYPE_TEXT_AREA);
		spec.put(KEY_EDIT_FIELD_LENGTH,TEXT_AREA_FIELD_DEFAULT_COLUMNS);
	   	spec.put(KEY_EDIT_FIELD_ROWS,TEXT_AREA_FIELD_DEFAULT_ROWS);
		_defaultEditFieldSpecForType.put(ATTRIBUTE_TYPE_TEXT,spec);
		_defaultEditFieldSpecForType.put(ATTRIBUTE_TYPE_HTML,spec);

		// Only the outer map is unmodifiable; the inner spec maps are plain HashMaps and are
		// protected only by the cloning in the getter.
		defaultEditFieldSpecForType = Collections.unmodifiableMap(_defaultEditFieldSpecForType);
		
	}
	
	/**
	 * Returns the single static set, the same instance for every accessor object.
	 */
	protected Set getKeysWithLanguageSuffix() {
		return keysWithLanguageSuffix;
	}
	
	protected Map getPropertyClassMap() {
		return propertyClassMap;
	}
	
	protected Map getTypeClassMap() {
		return typeClassMap;
	}

	// Commands

	private static final String CMD_TYPES="types";

   	private static final String CMD_ADD_ENUM_VALUES="addEnumValues";
   	private static final String CMD_REMOVE_ENUM_VALUES="removeEnumValues";


	
   	private static final String CMD_ATTRIBUTE_TYPES="types";
	
   	private static final String CMD_GET_VALID_EDIT_FIELD_KEYS="getValidEditFieldKeys";
	
   	// Request's attributes

   	private static final String XML_ATTRIBUTE_TYPE=KEY_TYPE;


	/**
	* Constructs a CMAttributeAccessor on an {@link com.belbelio.libs.xmlapi.XMLAPIClient XMLAPIClient} instance.
	**/
	public CMAttributeAccessor(XMLAPIClient client) {
		// The client supplies the configuration later read by getConfig when payloads are built.
		super(client);
	}

	/**
	*	Gets the name of the XML attribute list in the XML Command API.
	**/
	public String getXMLName() {
		// Used as the element name in where clauses, for example when addEnumValues selects the
		// attribute to change.
		return XML_ELEMENT_ATTRIBUTE;
	}
	
	/**
	*	Gets the name of the primary key in the XML Command API.
	**/
	public String getPrimaryKeyName() {
		// Attributes are identified by their "name"; getWhereHashForPrimaryKey builds on this key
		// in the enum commands.
		return KEY_NAME;
	}

	/**
	 * Looks up the template and returns a shallow HashMap clone. The values are immutable Strings,
	 * so the copy can be edited freely. Example: "text" gives {type=textarea, length="50",
	 * rows="25"}. An unknown type, null, or one of the types without a default such as "binary"
	 * finds no entry and raises InternalImplementationError.
	 */
	public static Map getDefaultEditFieldSpecForType(String attributeType) {
		HashMap spec=(HashMap)defaultEditFieldSpecForType.get(attributeType);
		if (spec==null) {
			throw new InternalImplementationError(CMAttributeAccessor.class,"Unknown attribute type: "+attributeType);
		}
		return (HashMap)spec.clone();
	}

   	/**
   	* Gets the list of attribute types.
 	* <p>
 	* Sends a <i>types</i> command to the Content Management Web API.
	**/
	public List types() throws LocalizableException {
		// The types command takes no arguments: build the request, send it, take the answer child
		// of the code element, then decode it as a list.
		XMLAPIRequestPayload requestPayload=new XMLAPIRequestPayload(getConfig());
		buildRequestForGetTypes(requestPayload);
		XMLAPIResponsePayload responsePayload=performRemoteAction(requestPayload);
		Element responseElement=processResponseToGetTypes(responsePayload);
		return processXMLElementsForGetTypes(responseElement);
	}

	private Element buildRequestForGetTypes(XMLAPIRequestPayload payload) {
		XMLAPIRequest request=payload.createAndRegisterRequest();
		// No where clause is added, so the command is not tied to any single attribute.
		return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_TYPES));
	}

	private Element processResponseToGetTypes(XMLAPIResponsePayload payload) throws XMLAPISyntaxException, XMLAPIServerAnswerException {
		XMLAPICode code=getCodeElementFromResponse(payload);
		// Works on a clone of the code element and looks up its child named after the types
		// command.
		Element codeElement=code.getCodeElementClone();
		return XMLAPIUtils.getExistingChild(codeElement,getXMLElementNameForCmd(CMD_TYPES));
	}

	private List processXMLElementsForGetTypes(Element answerElement) throws XMLAPISyntaxException {
		// The answer element is decoded as a vector, so the result keeps the server's order.
		return XMLAPIDecoder.decodeVector(answerElement);
	}

   	/**
   	* Edit Field get.
 	* <p>
 	* Sends a <i>get</i> command with an <i>editField</i> element to the Content Management Web API.
	**/
   	public String editFieldGet(String id, String parameter) throws LocalizableException {
		// Builds an inherited get command for the attribute id and adds an editField element
		// carrying the parameter. The answer comes back as an editField child of the processed
		// response and is decoded as a String.
		XMLAPIRequestPayload requestPayload=new XMLAPIRequestPayload(getConfig());
		Element commandElement=buildRequestForGet(requestPayload,id);
		addXMLElementForEditFieldGet(commandElement,parameter);
		XMLAPIResponsePayload responsePayload=performRemoteAction(requestPayload);
		Element responseElement=processResponse(responsePayload);
		return processXMLElementsForEditFieldGet(responseElement);
	}

	private void addXMLElementForEditFieldGet(Element commandElement, String parameter) {
		Document payload=commandElement.getOwnerDocument();
		// The element must be created by the command's owner document, because DOM does not allow
		// appending a node that belongs to another document.
		Element editFieldElement=payload.createElement(KEY_EDIT_FIELD);
		XMLAPIUtils.addAttribute(editFieldElement,ATTRIBUTE_PARAMETER,parameter);
		commandElement.appendChild(editFieldElement);
	}

	private String processXMLElementsForEditFieldGet(Element responseElement) throws XMLAPISyntaxException {
		Element editFieldElement=XMLAPIUtils.getExistingChild(responseElement,KEY_EDIT_FIELD);
		return XMLAPIDecoder.decodeString(editFieldElement);
	}

   	/**
   	* Edit Field set.
 	* <p>
 	* Sends a <i>set</i> command with an <i>editField</i> element to the Content Management Web API.
	**/
	public void editFieldSet(String id, String parameter,String value) throws LocalizableException {
		// A set command for the id, carrying the editField value and parameter. The response is
		// only passed through getCodeElementFromResponse, and nothing is returned.
		XMLAPIRequestPayload requestPayload=new XMLAPIRequestPayload(getConfig());
		Element commandElement=buildRequestForSet(requestPayload,id);
		addXMLElementsForEditFieldSet(commandElement,parameter,value);
		XMLAPIResponsePayload responsePayload=performRemoteAction(requestPayload);
		getCodeElementFromResponse(responsePayload);
	}

	private void addXMLElementsForEditFieldSet(Element commandElement, String parameter,String value) {
		// getXMLElementForSet declares a checked XMLAPIRemoteAccessException. It is rethrown as an
		// unchecked RuntimeException that carries only the exception's toString text.
		try {
			Document document=commandElement.getOwnerDocument();
			Element editFieldElement=getXMLElementForSet(KEY_EDIT_FIELD,value,document);
			XMLAPIUtils.addAttribute(editFieldElement,ATTRIBUTE_PARAMETER,parameter);
			commandElement.appendChild(editFieldElement);
		} catch (XMLAPIRemoteAccessException exception) {
			throw new RuntimeException(exception.toString());
		}
	}
	
 	/**
   	* Reads the values from the XML elements and constructs value objects.
	**/
	 public Object getXMLElementValueForProperty(String property, Element element) throws XMLAPISyntaxException {

	 	// Strips a language suffix so the plain key can be looked up, e.g. "helpText.en" gives
	 	// substring(0,8) = "helpText". The dot is required, so "title" alone or "titleX" stays
	 	// unchanged. Only title and helpText are handled.
	 	if(property.startsWith(KEY_TITLE + ".")){
	 			property=property.substring(0,KEY_TITLE.length());
		}else if(property.startsWith(KEY_HELP_TEXT + ".")){
	 			property=property.substring(0,KEY_HELP_TEXT.length());
		}

	 	try {
	 		// The superclass's checked XMLAPIRemoteAccessException is turned into a
	 		// RuntimeException, so this override declares only XMLAPISyntaxException.
	 		return super.getXMLElementValueForProperty(property,element);
		}catch (XMLAPIRemoteAccessException exception) {
			throw new RuntimeException(exception.toString());
		}
	 }
   	
   	/**
   	* Adds enum values.
 	* <p>
 	* Sends a <i>addEnumValues</i> command to the Content Management Web API.
	**/
	public void addEnumValues(String attributeName,List values) throws LocalizableException {
		// Adds a where clause that selects the attribute by name, then an addEnumValues command
		// whose body is the encoded list of values.
		XMLAPIRequestPayload requestPayload=new XMLAPIRequestPayload(getConfig());
		Element commandElement=buildRequestForAddEnumValues(requestPayload,attributeName);
		addXMLElementForAddEnumValues(commandElement,values);
		XMLAPIResponsePayload responsePayload=performRemoteAction(requestPayload);
		processResponse(responsePayload);
	}

	private Element buildRequestForAddEnumValues(XMLAPIRequestPayload payload, String attributeName) {
		XMLAPIRequest request=payload.createAndRegisterRequest();
		// The where element must be registered before the command element, so the command applies
		// to the attribute chosen by its primary key.
		buildWhereCommandElement(request,getXMLName(),getWhereHashForPrimaryKey(attributeName));
		return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_ADD_ENUM_VALUES));
	}

	private void addXMLElementForAddEnumValues(Element commandElement, List values) {
		// Encodes the whole list into the command element; the encoding of each item depends on
		// XMLAPIEncoder.
		XMLAPIEncoder.encodeList(values,commandElement);
	}

   	/**
   	* Removes enum values.
 	* <p>
 	* Sends a <i>removeEnumValues</i> command to the Content Management Web API.
	**/
	public void removeEnumValues(String attributeName,List values) throws LocalizableException {
		// The mirror of addEnumValues: the same where clause and list encoding, but using the
		// removeEnumValues command.
		XMLAPIRequestPayload requestPayload=new XMLAPIRequestPayload(getConfig());
		Element commandElement=buildRequestForRemoveEnumValues(requestPayload,attributeName);
		addXMLElementForRemoveEnumValues(commandElement,values);
		XMLAPIResponsePayload responsePayload=performRemoteAction(requestPayload);
		processResponse(responsePayload);
	}

	private Element buildRequestForRemoveEnumValues(XMLAPIRequestPayload payload, String attributeName) {
		XMLAPIRequest request=payload.createAndRegisterRequest();
		buildWhereCommandElement(request,getXMLName(),getWhereHashForPrimaryKey(attributeName));
		return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_REMOVE_ENUM_VALUES));
	}

	private void addXMLElementForRemoveEnumValues(Element commandElement, List values) {
		XMLAPIEncoder.encodeList(values,commandElement);
	}
	
   	/**
   	* Gets the list of valid edit field keys for an attribute type.
 	* <p>
 	* Sends a <i>getValidEditFieldKeys</i> command to the Content Management Web API.
	**/
	public List getValidEditFieldKeysForType(String type) throws LocalizableException {
		// The type goes as an XML attribute on the command element, with no where clause. The
		// answer child named after the command is decoded as a list.
		XMLAPIRequestPayload requestPayload=new XMLAPIRequestPayload(getConfig());
		Element commandElement=buildRequestForGetValidEditFieldKeysForType(requestPayload);
		addXMLElementForGetValidEditFieldKeysForType(commandElement,type);
		XMLAPIResponsePayload responsePayload=performRemoteAction(requestPayload);
		Element responseElement=processResponseToGetValidEditFieldKeysForType(responsePayload);
		return processXMLElementsForGetValidEditFieldKeysForType(responseElement);
	}

	private Element buildRequestForGetValidEditFieldKeysForType(XMLAPIRequestPayload payload) {
		XMLAPIRequest request=payload.createAndRegisterRequest();
		return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET_VALID_EDIT_FIELD_KEYS));
	}

	private void addXMLElementForGetValidEditFieldKeysForType(Element commandElement, String type) {
		// XML_ATTRIBUTE_TYPE equals KEY_TYPE, so the request attribute is named "type".
		XMLAPIUtils.addAttribute(commandElement,XML_ATTRIBUTE_TYPE,type);
	}

	private Element processResponseToGetValidEditFieldKeysForType(XMLAPIResponsePayload payload) throws XMLAPISyntaxException, XMLAPIServerAnswerException {
		XMLAPICode code=getCodeElementFromResponse(payload);
		Element codeElement=code.getCodeElementClone();
		return XMLAPIUtils.getExistingChild(codeElement,getXMLElementNameForCmd(CMD_GET_VALID_EDIT_FIELD_KEYS));
	}

	private List processXMLElementsForGetValidEditFieldKeysForType(Element answerElement) throws XMLAPISyntaxException {
		return XMLAPIDecoder.decodeVector(answerElement);
	}

   	/**
   	* Fetches the display titles of the given attributes in one request.
   	* Unknown attributes yield null entries; a null or empty list yields null.
   	*/
   	public List localizeAttributeList(List attributeNames) throws LocalizableException {
   		// The payload is created even for a null or empty list, but it is only sent when there is
   		// at least one name.
   		XMLAPIRequestPayload requestPayload=new XMLAPIRequestPayload(getConfig());

   		if (attributeNames!=null && attributeNames.size()>0) {
   			Iterator iterator=attributeNames.iterator();
 			while (iterator.hasNext()){
	   			String attName=(String)iterator.next();
   				// Each name gets its own get request in the same payload, so every title is
   				// fetched in one round trip. Empty name and displayTitle elements are appended to
   				// each command. Example: ["a","b"] produces two get requests; if "b" is answered
   				// with the no-entry status, the result is [title of a, null].
   				Element commandElement=buildRequestForGet(requestPayload,attName);
   				Document document=commandElement.getOwnerDocument();

   				Element nameElement=document.createElement(KEY_NAME);
   				Element displayTitleElement=document.createElement(KEY_DISPLAY_TITLE);

   				commandElement.appendChild(nameElement);
   				commandElement.appendChild(displayTitleElement);
   			}
   			XMLAPIResponsePayload responsePayload=performRemoteAction(requestPayload);
   			// The name list is replaced by the per-response maps, or by nulls, collected in
   			// response index order.
   			attributeNames=processResponseToGetTitles(responsePayload);
   			return extractListFromAttributeList(KEY_DISPLAY_TITLE,attributeNames);
   		}
   		return null;

   	}
   	
   	/**
   	 * Keeps one output slot per input entry: a null map yields null, and a map without the
   	 * property also yields null. Values are cast to String, so this works only for String-valued
   	 * properties.
   	 */
   	private List extractListFromAttributeList(String property, List attributes){
		Iterator iterator=attributes.iterator();
		List returnList=new Vector();
		while (iterator.hasNext()) {
			Map att=(Map) iterator.next();
			if (att!=null){
				String prop=(String)att.get(property);
				returnList.add(prop);
			}else{
				returnList.add(null);
			}
		}
   		return returnList;
   	}

	private List processResponseToGetTitles(XMLAPIResponsePayload payload) throws XMLAPISyntaxException{
	
		List attributes=new Vector();
		// Each response is handled on its own, so one missing attribute does not stop the others.
		int count=payload.getNumberOfResponses();
		for (int i=0;i<count;i++) {
			Element responseElement=payload.getResponseElementByIndex(i);
			// The tag name of the code element is qualified through the config before it is
			// searched for.
			String name=getConfig().getFullName("code");
			NodeList codeElements=responseElement.getElementsByTagName(name);
			Element codeElement;
			String statusCode=null;

				try {
					// If a response has no code element, item(0) is null and getAttribute throws
					// NullPointerException. That is rethrown as a RuntimeException carrying only
					// its text.
					codeElement=(Element)codeElements.item(0);
					// Under DOM, a missing attribute reads as an empty string, which does not
					// match the no-entry code and so falls through to the else branch.
					statusCode=codeElement.getAttribute("numeric");
				} catch(NullPointerException exception) {
					throw new RuntimeException(exception.toString());
				}

				Map atts=new HashMap();
				// A response with the no-entry status adds a null placeholder, keeping the list
				// aligned with the requested names.
				if(statusCode.equals(KEY_NO_ENTRY_FOUND)){
					attributes.add(null);
				}else{
					// getElementsByTagName searches all descendants of the code element and takes
					// the first match for each of name and displayTitle.
					Element nameElement=(Element)codeElement.getElementsByTagName(KEY_NAME).item(0);
					Element titleElement=(Element)codeElement.getElementsByTagName(KEY_DISPLAY_TITLE).item(0);
					atts.put(KEY_NAME,XMLAPIDecoder.decodeString(nameElement));
					atts.put(KEY_DISPLAY_TITLE,XMLAPIDecoder.decodeString(titleElement));
					attributes.add(atts);
				}
		}
		return attributes;
	}
}
