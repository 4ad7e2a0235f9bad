package com.belbelio.libs.jif;

import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>A base class which provides comfortable remote access to
 * and management of iterator-object like objects.</p>
 *
 * <p>This class should be extended when writing accessors.</p>
 */
public abstract class RemoteObjectAccessor extends DefaultAccessor
{
    /**
     * Size threshold in String chars or byte[] bytes, 500*1024 = 512000, above which a value is
     * streamed.
     */
    private static final int MIN_STREAMING_DATA_LENGTH = 500*1024; // 500 kb

    public static final String XML_ATTRIBUTE_LANG = "lang";
    public static final String CMD_WHERE = "where";
    public static final String CMD_GET = "get";
    public static final String CMD_SET = "set";
    public static final String CMD_DELETE = "delete";
    public static final String CMD_DESCRIPTION = "description";
    public static final String CMD_CREATE = "create";
    public static final String LCL_MISSING_ELEMENT_FOR_PROPERTY = "missing_element_for_property";
    public static final String LCL_MISSING_PRIMARY_KEY_VALUE = "missing_primary_key_value";
    public static final String LCL_UNKNOWN_PROPERTY_ELEMENT = "unknown_property_element";
    public static final String LCL_UNKNOWN_PROPERTY_TYPE = "unknown_property_type";
    public static final String LCL_RESPONSE_DOES_NOT_MATCH_QUERY = "response_does_not_match_query";

    public static final String KEY_TYPE = "type";
    public static final String ATTRIBUTE_ENCODING = "encoding";
    public static final String ATTRIBUTE_ENCODING_PLAIN = "plain";
    public static final String ATTRIBUTE_ENCODING_BASE64 = "base64";
    public static final String ATTRIBUTE_ENCODING_STREAM = "stream";
    private static final String PARAMETER_MUST_NOT_BE_NULL = "parameter must not be null: ";

    /** Gives the name of the primary key property of the described class. */
    public abstract String getPrimaryKeyName();

    /**
     * Used by subclasses for properties which are represented as subelement.
     * @throws XMLAPIRemoteAccessException
     * @throws XMLAPISyntaxException if there is no subelement with the name of the property
     * @return the item built by the given builder for the found subelement
     * @see #getXMLElementValueForProperty
     */
    protected Object decodeChild(Element anElement, String property, GetResultItemBuilder itemBuilder)
            throws XMLAPISyntaxException, XMLAPIRemoteAccessException
    {
        // Searches all descendants, not only direct children, and uses the first match in document
        // order.
        Element child = (Element) anElement.getElementsByTagName(property).item(0);
        if (child == null) {
            throw new XMLAPISyntaxException(LCL_MISSING_ELEMENT_FOR_PROPERTY, new Object[]{property});
        }
        return itemBuilder.buildItem(property, child);
    }

    protected Object decodeChild(Element anElement, String property) throws XMLAPISyntaxException, XMLAPIRemoteAccessException {
        return decodeChild(anElement, property, defaultItemBuilder);
    }

    /**
     * Constructor of Accessor class for remote iterator model.
     *
     * @param aClient The clients connection to the server.
     */
    public RemoteObjectAccessor(XMLAPIClient aClient) {
        super(aClient);
    }

    public RemoteObjectAccessor(XMLAPIConfig aConfig, XMLAPIClient aClient) {
        super(aConfig, aClient);
    }

    /**
     * @param id Value of the primary key.
     * @return description of the selected model instance.
     */
    public String description(String id) throws XMLAPIException {
        return description(id, defaultItemBuilder);
    }

    public String description(String id, GetResultItemBuilder itemBuilder) throws XMLAPIException {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        buildRequestForDescription(payload, id);
        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        Element answer = processResponse(responsePayload);
        return processXMLElementForDescription(answer, itemBuilder);
    }

    /**
     * Value of the given property of the selected model instance is returned.
     *
     * @param id       Value of the primary key.
     *
     * @param property Name of property to be determined.
     *
     * @return Value of the property.
     */
    public Object get(String id, String property, GetResultItemBuilder itemBuilder) throws XMLAPIException
    {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        Element commandElement = buildRequestForGet(payload, id);
        addXMLElementForGet(commandElement, property);

        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        Element answer = processResponse(responsePayload);
        return processXMLElementForGet(answer, property, itemBuilder);

    }

    public Object get(String id, String property) throws XMLAPIException {
        return get(id, property, defaultItemBuilder);
    }

    /**
     * @param id       Value of the primary key.
     *
     * @param property Name of property to be determined.
     *
     * @return Value of the property.
     */
    public PropertyValue getWithTypeInfo(String id, String property) throws XMLAPIException
    {
        return (PropertyValue) get(id, property, withTypeItemBuilder);
    }

    /**
     * Values of a list of properties of the selected model instance is returned.
     *
     * @param id         Value of the primary key.
     * @param properties A list of property names.
     *
     * @return Map with the properties as keys and the values of the based properties as values.
     */
    public Map mget(String id, List properties) throws XMLAPIException {
        return mget(id, properties, defaultItemBuilder);
    }

    public Map mget(String id, List properties, GetResultItemBuilder itemBuilder) throws XMLAPIException
    {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        Element commandElement = buildRequestForGet(payload, id);
        addXMLElementsForMGet(commandElement, properties);

        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        Element answer = processResponse(responsePayload);
        return processXMLElementForMGet(answer, properties, itemBuilder);

    }

    /**
     *
     * @param id         Value of the primary key.
     * @param properties A list of property names.
     *
     * @return Map with the properties as keys and the values of the based properties as values.
     */
    public Map mgetWithTypeInfo(String id, List properties) throws XMLAPIException {
        return mget(id, properties, withTypeItemBuilder);
    }

    /**
     * Set properties values.
     *
     * @param id       Value of the primary key.
     * @param settings A map of settings with the properties as keys and the values to set.
     *                 The values must have java "object" value syntax.
     */
    public void set(String id, Map settings) throws XMLAPIException
    {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        Element commandElement = buildRequestForSet(payload, id);
        addXMLElementsForSet(commandElement, settings);
        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        // Called only to raise server errors; a successful answer carries no value.
        getCodeElementFromResponse(responsePayload); // Error checking
    }

    /**
     * Delete an instance of the model class.
     *
     * @param id Value of the primary key.
     */
    public void delete(String id) throws XMLAPIException
    {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        buildRequestForDelete(payload, id);
        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        getCodeElementFromResponse(responsePayload);
    }

    /**
     * Create an instance of the model class.
     */
    public Map create(Map<String, ? extends Object> settings) throws XMLAPIException {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        Element commandElement = buildRequestForCreate(payload);
        addXMLElementsForSet(commandElement, settings);
        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        Element answer = processResponse(responsePayload);
        return processXMLElementForCreate(answer);
    }

    // list:
    /**
     * Returns a list of primary keys.
     */
    public List list() throws XMLAPIException {
        // Null conditions select all entries; the primary key property is the one returned.
        return getWhere((Map) null);
    }

    /**
     * Returns a list of primary keys and the given properties.
     */
    public List list(List properties) throws XMLAPIException {
        return mgetWhere((Map) null, properties);
    }

    // getWhere:
    /**
     * Get the primary keys.
     *
     * @param whereConditions Process only entries where these properties values of the conditions hash match.
     */
    public List getWhere(Map whereConditions) throws XMLAPIException
    {
        return getWhere(whereConditions, getPrimaryKeyName());
    }

    public List getWhere(List whereCases) throws XMLAPIException
    {
        return getWhere(whereCases, getPrimaryKeyName());
    }

    /**
     * @param whereConditions Process only entries where these properties values of the conditions hash match.
     * @param property Get the values of this property instead.
     */
    public List getWhere(Map whereConditions, String property) throws XMLAPIException
    {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        Element commandElement = buildRequestForGetWhere(payload, whereConditions);
        addXMLElementForGet(commandElement, property);
        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        return processResponseToGetWhere(responsePayload, property, defaultItemBuilder);
    }

    public List getWhere(List whereCases, String property) throws XMLAPIException
    {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        Element commandElement = buildRequestForGetWhere(payload, whereCases);
        addXMLElementForGet(commandElement, property);
        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        return processResponseToGetWhere(responsePayload, property, defaultItemBuilder);
    }

    // mgetWhere:
    /**
     * @param whereConditions Process only entries where these properties values of the conditions hash match.
     * @param properties      A list of properties.
     */
    public List mgetWhere(Map whereConditions, List properties) throws XMLAPIException
    {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        Element commandElement = buildRequestForGetWhere(payload, whereConditions);
        addXMLElementsForMGet(commandElement, properties);
        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        return processResponseToGetWhere(responsePayload, properties, defaultItemBuilder);
    }

    public List mgetWhere(List whereCases, List properties) throws XMLAPIException
    {
        XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        Element commandElement = buildRequestForGetWhere(payload, whereCases);
        addXMLElementsForMGet(commandElement, properties);
        XMLAPIResponsePayload responsePayload = performRemoteAction(payload);
        return processResponseToGetWhere(responsePayload, properties, defaultItemBuilder);
    }

    // subroutines:
    /**
     * Builds a "description"-command element for the given id and appends it to the given payload.
     * In subclasses override this method, not the "description", "get" or "mget" method of the used client.
     *
     * @return the created element and already added to the payload.
     * @see #processXMLElementForDescription(Element)
     */
    public Element buildRequestForDescription(XMLAPIRequestPayload payload, String id)
    {
        XMLAPIRequest request = payload.createAndRegisterRequest();
        buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(id));
        return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_DESCRIPTION));
    }

    /**
     * Builds a "get"-command element for the given id and appends it to the given payload.
     * In subclasses override this method, not the "get" or "mget" method of the used client.
     *
     * @return the created element and already added to the payload.
     */
    public Element buildRequestForGet(XMLAPIRequestPayload payload, String id)
    {
        XMLAPIRequest request = payload.createAndRegisterRequest();
        buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(id));
        return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET));
    }

    /**
     * Returns the properties whose names may carry a language suffix ("property.lang").
     * The language is transported as separate attribute of the XML element.
     * By default there are none (null).
     *
     * @see #getPropertyClassMap
     * @see #encodingSupportingAttributes
     */
    protected Set getKeysWithLanguageSuffix() {
        // Null means no property name has a language suffix, so dotted names are used unchanged.
        return null;
    }

    /**
     * Adds an element for the "property" (including expanded language syntax)
     * to the given "get" element.
     *
     * @see #buildRequestForGet
     * @see #getKeysWithLanguageSuffix
     */
    protected void addXMLElementForGet(Element getCmdElement, String property)
    {
        // Null is rejected up front because lastIndexOf would otherwise throw
        // NullPointerException.
        if(property == null) {
            throw new InvalidParameterException(PARAMETER_MUST_NOT_BE_NULL+"property");
        }
        Document doc = getCmdElement.getOwnerDocument();
        String language = null;
        Set langFilteredProperty = getKeysWithLanguageSuffix();
        // Only the last dot splits off a language, e.g. "a.b.en" becomes base "a.b" with language
        // "en", and only when "a.b" is in the language-suffix set; otherwise the full name
        // including dots is used as the element name.
        int lastDot = property.lastIndexOf('.');
        if (lastDot >= 0) {
            // "property" may contain language information appended to the property name
            String possibleLanguage = property.substring(lastDot + 1, property.length());
            String basePropName = property.substring(0, lastDot);
            if ( langFilteredProperty != null && langFilteredProperty.contains(basePropName)) {
                language = possibleLanguage;
                property = basePropName;
            }
        }
        Element childElement = doc.createElement(property);

        if (language != null)
        {
            // set the language as separate attribute
            XMLAPIUtils.addAttribute(childElement, XML_ATTRIBUTE_LANG, language);
        }

        getCmdElement.appendChild(childElement);
    }

    /**
     * Adds an element to the given "get" element for every property of the list.
     * This method calls addXMLElementForGet for every property.
     *
     * @see #addXMLElementForGet
     */
    public void addXMLElementsForMGet(Element getCmdElement, List properties)
    {
        if(properties == null) {
            throw new InvalidParameterException(PARAMETER_MUST_NOT_BE_NULL+"properties");
        }
        Iterator iter = properties.iterator();
        while(iter.hasNext())
        {
            Object o = iter.next();
            // Every entry must be a String property name; the check runs before each element is
            // added, so a bad entry leaves earlier elements already appended.
            if (!(o instanceof String))
            {
                throw new InvalidParameterException("the property list does not contain strings only");
            }
            addXMLElementForGet(getCmdElement, (String) o);
        }
    }


    /**
     * Builds a "set"-command element for the given id and appends it to the given payload.
     * In subclasses override this method, not the "set" method of the used client.
     *
     * @return the created element and already added to the payload.
     */
    protected Element buildRequestForSet(XMLAPIRequestPayload payload, String id)
    {
        XMLAPIRequest request = payload.createAndRegisterRequest();
        buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(id));
        return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_SET));
    }

    /**
     * Adds the property values to the given "set" or "create" element
     * for every setting of the hash.
     */
    protected void addXMLElementsForSet(Element setCmdElement, Map settings) throws XMLAPIRemoteAccessException
    {
        if(settings == null) {
            throw new InvalidParameterException(PARAMETER_MUST_NOT_BE_NULL+"settings");
        }
        Set propertySet = settings.keySet();
        Iterator iter = propertySet.iterator();
        while(iter.hasNext())
        {
            Object o = iter.next();
            // Keys are checked one at a time, so elements for earlier keys are already appended
            // when a non-String key fails.
            if (!(o instanceof String))
            {
                throw new InvalidParameterException("the settings map does not contain strings only");
            }
            String property = (String) o;
            Object value = settings.get(property);
            Document doc = setCmdElement.getOwnerDocument();
            Element childElement = getXMLElementForSet(property, value, doc);

            setCmdElement.appendChild(childElement);
        }

    }

    /**
     * Builds a "delete"-command element for the given id and appends it to the given payload.
     */
    private void buildRequestForDelete(XMLAPIRequestPayload payload, String id)
    {
        XMLAPIRequest request = payload.createAndRegisterRequest();
        buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(id));
        request.createAndRegisterElement(getXMLElementNameForCmd(CMD_DELETE));
    }

    /**
     * Builds a "create"-command element and appends it to the given payload.
     * In subclasses override this method, not the "create" method of the used client.
     *
     * @return the created element and already added to the payload.
     */
    protected Element buildRequestForCreate(XMLAPIRequestPayload payload)
    {
        XMLAPIRequest request = payload.createAndRegisterRequest();
        return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_CREATE));
    }

    /**
     * Builds a "get" command element and appends it to the given payload.
     * Used by "getWhere", "mgetWhere", and "list". Override this method,
     * not the "getWhere", "mgetWhere", or "list" method of the used client.
     *
     * @return the created element, it has already been added to the payload.
     */
    public Element buildRequestForGetWhere(XMLAPIRequestPayload payload, Map whereConditions)
    {
        XMLAPIRequest request = payload.createAndRegisterRequest();
        buildWhereCommandElement(request, getXMLName(), whereConditions);
        return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET));
    }

    /**
     * @see #buildRequestForGetWhere(XMLAPIRequestPayload,java.util.Map)
     */
    public Element buildRequestForGetWhere(XMLAPIRequestPayload payload, List whereCases)
    {
        XMLAPIRequest request = payload.createAndRegisterRequest();
        // Each map in the list adds its own where element to the same request; the list must hold
        // Maps and must not be empty.
        if (whereCases.isEmpty()) {
            throw new IllegalArgumentException("Empty where list not allowed.");
        }
        Iterator wcIter = whereCases.iterator();
        while (wcIter.hasNext())
        {
            buildWhereCommandElement(request, getXMLName(), (Map) wcIter.next());
        }
        return request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET));
    }

    /**
     * Builds a "where"-command element for the given parameters and appends it to the given payload.
     *
     * @param whereConditions Conditions as a property-value-map or null.
     */
    protected void buildWhereCommandElement(XMLAPIRequest request, String xmlName, Map whereConditions)
    {
        // The where element is named "<xmlName>-where", or plain "where" when there is no XML
        // name.
        String whereName = (xmlName != null) ? xmlName + "-" + CMD_WHERE : CMD_WHERE;
        Element whereCmdElement = request.createAndRegisterElement(whereName);
        XMLAPIRequestPayload payload = request.getPayload();
        // Null conditions produce an empty where element, which list() relies on to select all
        // entries.
        if (whereConditions != null)
        {
            // there are conditions specified in a property-value-hash

            Iterator keyIterator = whereConditions.keySet().iterator();
            while (keyIterator.hasNext())
            {
                // Keys must be Strings; a property with no mapped class makes encodeObject fail
                // unless its value is null.
                String property = (String) keyIterator.next();
                Class clazz = getClassForProperty(property);
                Object value = whereConditions.get(property);

                // create a matching child element
                // and store the value in a suitable format
                Element childElement = payload.createElement(property);
                encodeObject(clazz, property, value, childElement);

                whereCmdElement.appendChild(childElement);
            }
        }
    }

    public Map processXMLElementForMGet(Element answerElement, List propertyNames, boolean unknownValueAllowed)
            throws XMLAPISyntaxException, XMLAPIRemoteAccessException {
        return processXMLElementForMGet(answerElement, propertyNames, unknownValueAllowed, defaultItemBuilder);
    }

    /**
     * Deliver the property name to the value element. If the element is from a multi-language value,
     * the language is added as separate extension.
     *
     * @see #addXMLElementForGet
     */
    protected String getPropertyNameWithLanguageExtension(Element element)
    {
        String propName = element.getNodeName();
        String lang = element.getAttribute(XML_ATTRIBUTE_LANG);
        Set langFilteredProperty = getKeysWithLanguageSuffix();
        // if the name is a property that has to be extended with its language, do that
        if (lang != null && lang.length() != 0 && langFilteredProperty != null && langFilteredProperty.contains(propName))
        {
            propName = propName + "." + lang;
        }
        return propName;
    }

    /**
     * Deliver the map with the properties and values read from the given Element.
     *
     * @param answerElement   The element containing the property_name-elements as subelements.
     *                        The application has to ensure about the syntax of the values.
     * @param propertyNames   The list of the expected property names.
     * @param unknownValueAllowed  if true and the given element has no subelements, null is returned.
     *                             A property without element gets an XMLAPISyntaxException as value.
     *
     * @return The resulting map where the keys are the properties of the given property list and the values the related
     *         values from the given Element.
     */
    protected Map<String, Object> processXMLElementForMGet(Element answerElement, List<String> propertyNames, boolean unknownValueAllowed, GetResultItemBuilder itemBuilder)
            throws XMLAPISyntaxException, XMLAPIRemoteAccessException
    {
        Vector subElements = XMLAPIUtils.getChildren(answerElement);
        // Only with unknownValueAllowed does an empty answer yield null; otherwise every wanted
        // property gets an exception value.
        if (unknownValueAllowed && subElements.size() == 0)
        {
            // it is possible that a result can list zero answer-code-elements
            return null;
        }

        // Sized to the number of wanted properties with load factor 1.0, so the map never rehashes
        // while every wanted property is added.
        HashMap values = new HashMap(propertyNames.size(), 1.0f);
        Iterator pnIter = propertyNames.iterator();
        Iterator childIter = subElements.listIterator();
        Element child = null;
        String property = null;
        String propertyWithLanguageExtension = null;

        // process all properties
        while (pnIter.hasNext())
        {
            // Properties and answer children are matched in order: a child is held until a wanted
            // property matches it, and every wanted property it skips is stored with an
            // XMLAPISyntaxException instead of a value. If the answer lists children in a
            // different order than the request, every property after the first mismatch is
            // reported as missing.
            Object wantedProperty = pnIter.next();  // wantedProperty can be a PropertyName, e.g. "mainCat.xx"

            // A new child is taken only once the previous one was consumed; a child that never
            // matches stays held, so the remaining children are never looked at.
            if (child == null && childIter.hasNext())
            {
                // take the next child once the previous one has been used
                child = (Element) childIter.next();
                property = child.getNodeName(); // plain name without language extension
                propertyWithLanguageExtension = getPropertyNameWithLanguageExtension(child);
            }

            // The comparison uses the name with its language extension, e.g. an element "title"
            // with lang="de" matches the wanted "title.de" only when "title" is in
            // getKeysWithLanguageSuffix().
            if (propertyWithLanguageExtension != null && propertyWithLanguageExtension.equals(wantedProperty))
            {
                // is it the wanted element?
                Object value = itemBuilder.buildItem(property, child);
                values.put(wantedProperty, value);
                child = null;
            }
            else
            {
                values.put(wantedProperty, new XMLAPISyntaxException(LCL_MISSING_ELEMENT_FOR_PROPERTY, new Object[] {wantedProperty}));
            }
        }
        return values;
    }

    public Map processXMLElementForMGet(Element answerElement, List properties, GetResultItemBuilder itemBuilder)
            throws XMLAPISyntaxException, XMLAPIRemoteAccessException
    {
        return processXMLElementForMGet(answerElement, properties, false, itemBuilder);
    }

    public Map processXMLElementForMGet(Element answerElement, List properties)
            throws XMLAPISyntaxException, XMLAPIRemoteAccessException
    {
        return processXMLElementForMGet(answerElement, properties, false, defaultItemBuilder);
    }

    /**
     * @return the description string included in the given answer element as real java string.
     */
    public String processXMLElementForDescription(Element answerElement) throws XMLAPIException {
        return processXMLElementForDescription(answerElement, defaultItemBuilder);
    }

    /**
     * @return the description string included in the given answer element as real java string.
     */
    protected String processXMLElementForDescription(Element answerElement, GetResultItemBuilder itemBuilder) throws XMLAPISyntaxException
    {
        try {
            // The description is always decoded as a String, whatever the property class map says.
            return (String) itemBuilder.buildItem(classString == null ? (classString = loadClass("java.lang.String")) : classString, answerElement);
        } catch (XMLAPIRemoteAccessException ex) {
            // The builder signature allows a remote access exception, but the String class path
            // never streams, so it is wrapped unchecked.
            throw new RuntimeException(ex.toString());
        }
    }

    public Object processXMLElementForGet(Element answerElement, String propertyName) throws XMLAPIException {
        return processXMLElementForGet(answerElement, propertyName, defaultItemBuilder);
    }

    /**
     * Deliver the Object including the matching java-value-object of the given Child-Answer-Element.
     *
     * @param answerElement The element containing exactly one property_name-element as subelement.
     * @param propertyName The expected name of the property.
     *
     * @return The java-object representing the value inside the given Element.
     */
    public Object processXMLElementForGet(Element answerElement, String propertyName, GetResultItemBuilder itemBuilder)
            throws XMLAPIException
    {
        Vector children = XMLAPIUtils.getChildren(answerElement);
        // The query addresses one instance by primary key, so any other child count means the
        // answer does not fit the request.
        if (children.size() == 1)
        {
            Element child = (Element) children.get(0);
            String wantedProperty = getPropertyNameWithLanguageExtension(child);
            String property = child.getNodeName(); // plain name without language extension
            // The expected name must match including the language extension, e.g. "title.de" for a
            // language-filtered "title" with lang="de".
            if (wantedProperty.equals(propertyName))
            {
                return itemBuilder.buildItem(property, child);
            }
            else
            {
                throw new XMLAPISyntaxException(LCL_MISSING_ELEMENT_FOR_PROPERTY, new Object[] {propertyName});
            }
        }
        else
        {
            // wrong result, this client delivers only unique queries
            throw new XMLAPISyntaxException(LCL_RESPONSE_DOES_NOT_MATCH_QUERY);
        }
    }

    /**
     * Collects all properties returned by the create command. The primary key must be among them.
     */
    protected Map processXMLElementForCreate(Element answerElement) throws XMLAPISyntaxException, XMLAPIRemoteAccessException
    {
        HashMap properties = new HashMap();

        String primaryKey = getPrimaryKeyName();

        // Only element children are collected; text and other nodes between them are skipped. A
        // repeated element name overwrites the earlier value.
        if(answerElement.hasChildNodes()) {
            Node node = answerElement.getFirstChild();
            while(node != null) {
                // process all subelements
                if(node.getNodeType() == Node.ELEMENT_NODE) {
                    String nodeName = node.getNodeName();
                    Object value = getXMLElementValueForProperty(nodeName, (Element) node);
                    properties.put(nodeName, value);
                }
                node = node.getNextSibling();
            }
        }

        // check if the element contains the primary key property
        if (properties.get(primaryKey) == null) {
            throw new XMLAPISyntaxException(LCL_MISSING_PRIMARY_KEY_VALUE, new Object[] {primaryKey});
        }
        return properties;
    }

    /**
     * Deliver the entry-list that was returned from a "where" or "list" command.
     *
     * @param responsePayload      the response payload of the remote action
     * @param propertySpecification Either a single property name, which leads to a list of values,
     *                              or a list of property-names listing the wanted properties.
     *                              In this case, the result is a list of hashes of property names and values.
     */
    protected List processResponseToGetWhere(XMLAPIResponsePayload responsePayload, Object propertySpecification, GetResultItemBuilder itemBuilder)
            throws XMLAPIException
    {
        handlePossibleResponseErrors(responsePayload);
        XMLAPIResponse response = responsePayload.getResponseByIndex(0);

        return processResponseToGetWhere(response, propertySpecification, itemBuilder);
    }

    public List processResponseToGetWhere(XMLAPIResponse response, Object propertySpecification) throws XMLAPIException {
        return processResponseToGetWhere(response, propertySpecification, defaultItemBuilder);
    }

    /**
     * Deliver the entry-list that was returned from a "where" or "list" command.
     *
     * @param response              the response of the remote action
     * @param propertySpecification Either a single property name, which leads to a list of values,
     *                              or a list of property-names listing the wanted properties.
     *                              In this case, the result is a list of hashes of property names and values.
     */
    protected List processResponseToGetWhere(XMLAPIResponse response, Object propertySpecification, GetResultItemBuilder itemBuilder)
            throws XMLAPIException
    {
        int numberOfCodeElements = response.getCodeCount();

        List results = new ArrayList(numberOfCodeElements);

       // One code element per matching entry; entries are processed in response order, and a
       // result list may hold a mix of values, maps and XMLAPIServerAnswerException objects.
       for(int i = 0; i < numberOfCodeElements; i++) {
            XMLAPICode codeElement = response.getCodeAtIndex(i);
            int statusCode = codeElement.getStatusCode();
            if (statusCode == CODE_STATUS_OK)
            {
                Element topElement = codeElement.getCodeElementClone();
                // The answer is the child of the code element named by getXMLName();
                // processXMLElementForGet then demands exactly one property child in it.
                Element answerElement = XMLAPIUtils.getExistingChild(topElement, getXMLName());

                // A String specification gives a list of single values, a List specification gives
                // a list of maps; any other type is an internal error.
                if (propertySpecification instanceof String) {
                    // single attribute specification:
                        Object propertyResult = processXMLElementForGet(answerElement, (String) propertySpecification, itemBuilder);
                        results.add(propertyResult);
                }
                else if (propertySpecification instanceof List) {
                        // list of attribute specifications:
                        Map attributeResult = processXMLElementForMGet(answerElement, (List) propertySpecification, itemBuilder);
                        results.add(attributeResult);
                }
                else {
                    throw new InternalImplementationError(this, "processResponseToGetWhere: propertySpecification must be a string or a list");
                }
            }
            else if (statusCode == CODE_NO_ENTRIES_FOUND || statusCode == CODE_OBJECT_NOT_FOUND) {
                // these status codes end the result list
                return results;
            }
            else {
                // All other errors are just reported to the caller:
                results.add(new XMLAPIServerAnswerException(codeElement));
            }
        }
        return results;
    }

    /**
     * Builds a Map with the primary key and the given value.
     */
    protected Map<String, Object> getWhereHashForPrimaryKey(String primaryKeyValue) {
        return getWhereHashForPrimaryKey(getPrimaryKeyName(), primaryKeyValue);
    }

    /**
     * Builds a Map with the primary key and the given value.
     */
    protected HashMap getWhereHashForPrimaryKey(String primaryKey, String primaryKeyValue) {
        // A null id is rejected so that no where clause without a key value is sent.
        if(primaryKeyValue != null) {
            HashMap key = new HashMap(1, 1.0f);
            key.put(primaryKey, primaryKeyValue);
            return key;
        } else {
            throw new InvalidParameterException(PARAMETER_MUST_NOT_BE_NULL+"id");
        }
    }

    // field for caching of result of getPropertyClassMap:
    /** @see #getPropertyClassMap() */
    private Map propertyClassMap = null;
    /**
     * Returns the explicite value typ of the value elements addressed by the property name.
     *
     * @throws InternalImplementationError when the subclass does not provide a property class map
     * @return the value of the wanted property, the result of "getPropertyClassMap" for the wanted "key".
     *
     * @see #getPropertyClassMap
     */
    private final Class getClassForProperty(String key) {
        // Cached on first use; a null result from getPropertyClassMap is not cached, so the
        // subclass is asked again each time and the call fails with an internal error.
        if (propertyClassMap == null) {
            propertyClassMap = getPropertyClassMap();
        }
        if (propertyClassMap != null) {
            // A property missing from the map yields null, which callers treat as "no mapped
            // class".
            return (Class)propertyClassMap.get(key);
        }
        else {
            throw new InternalImplementationError(this, "subclass has to implement the 'getPropertyClassMap' method");
        }
    }

    /**
     * Certain value elements need a separate type (such as "calendar").
     * The type is an attribute of the value element.
     *
     * @see #getTypeClassMap
     */
    private Class getClassForType(String type) {

        // Same caching as the property class map; the default getTypeClassMap returns null, so any
        // type lookup fails unless a subclass overrides it.
        if (typeClassMap == null) {
            typeClassMap = getTypeClassMap();
        }
        if (typeClassMap != null) {
            return (Class)typeClassMap.get(type);
        }
        else {
            throw new InternalImplementationError(this, "subclass has to implement the 'getTypeClassMap' method. Type was: "+type);
        }
    }

    /**
     * Returns the classes used as value elements
     * of the properties covered by the accessor. The key in the generated map are the property names.
     * The associated value is the class of the related property (such as "java.lang.String").
     *
     * In descendants, new implementations of this method should combine the implementation of all ancestors:
     * <pre>
     *         Map newClassMap = super.getPropertyClassMap();
     *         newClassMap.put("newProperty", newClass.class);
     *         return newClassMap;
     * </pre>
     *
     * @see #KEY_TYPE
     * @see #getClassForType
     */
    protected abstract Map getPropertyClassMap();

    /**
     * @return list of property names for which the content may be too long to be transported inside a xml document.
     * For these properties no attribute ATTRIBUTE_ENCODING is set, when the value is plain.
     *
     * @see #ATTRIBUTE_ENCODING_PLAIN
     */
    protected List encodingSupportingAttributes() {
        // Empty by default, so no property uses streaming or base64 encoding attributes.
        return new ArrayList(0);
    }

    // field for caching of result of getTypeClassMap:
    /** @see #getTypeClassMap() */
    private Map typeClassMap = null;
    /**
     * May be overwritten by inheriting classes, that require the "type" attribute.
     * @return the typ-class-map used by "getClassForType". By default the result is not initialized (null).
     *
     * @see #KEY_TYPE
     * @see #getClassForType
     */
    protected Map getTypeClassMap() {
        return null;
    }

    /**
     * @param property The id of the property to be wrote, i.e the tag name of the XML element.
     * @param value The java object that is to be wrote as a value of the property.
     * @param doc The document where the result will be added (Document is needed by createElement).
     * @throws InternalImplementationError when there was no class specified for property
     * @return the XML element created and filled with the wanted value and ready to be imported to the final
     * representation. Called by "addXMLElementsForSet".
     *
     * @see #buildRequestForSet
     * @see #addXMLElementsForSet
     */
    protected Element getXMLElementForSet(String property, Object value, Document doc)
            throws XMLAPIRemoteAccessException
    {
        Class clazz = null;

        String language = null;
        Set langFilteredProperty = getKeysWithLanguageSuffix();
        int lastDot = property.lastIndexOf('.');
        if (lastDot >= 0) {
            // "property" may contain language information appended to the property name
            String baseProperty = property.substring(0, lastDot);
             if (langFilteredProperty != null && langFilteredProperty.contains(baseProperty))
            {
                language = property.substring(lastDot + 1, property.length());
                property = baseProperty;
            }
        }

        Element childElement = doc.createElement(property);

        if (language != null)
        {
            XMLAPIUtils.addAttribute(childElement, XML_ATTRIBUTE_LANG, language);
        }

        // 1. identify the class: a class was explicitly specified
        if(value instanceof PropertyValue) {
            // override determined class by explicitly specified type-spec
            clazz = getClassForType( ((PropertyValue) value).getType() );
            value = ((PropertyValue) value).getValue();
        } else {
            // the class is related to the property:
            clazz = getClassForProperty(property);
        }

        // 2. encode the value that may be long or in special format:
        if(clazz == null && encodingSupportingAttributes().contains(property)) {

            // this is a handling for long, non-xml-conform content.
            int valueLength = 0;

            // For String the length counts chars, for byte[] bytes; an InputStream has no length
            // and is always streamed.
            if(value instanceof String) {
                valueLength = ((String) value).length();
                clazz = classString == null ? (classString = loadClass("java.lang.String")) : classString;
            } else if(value instanceof byte[]) {
                valueLength = ((byte[]) value).length;
                clazz = byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass;
            } else if(value instanceof InputStream) {
                clazz = inputStreamClass == null ? (inputStreamClass = loadClass("java.io.InputStream")) : inputStreamClass;
            } else {
                // A null value also ends here, since value.getClass() on null throws
                // NullPointerException before the message is built.
                throw new InternalError("Value has got illegal class: "+value.getClass().getName());
            }

            // Values longer than MIN_STREAMING_DATA_LENGTH (500*1024 = 512000) are posted
            // separately and the element then carries the result of postBlob as a string with
            // encoding="stream"; shorter ones are encoded inline.
            if(valueLength > MIN_STREAMING_DATA_LENGTH || (value instanceof InputStream) ||(value instanceof Reader)) {
                // long string: stream data to server

                URL url = client.getServerUrl();
                try {
					// The blob is posted to the same host and port as the XML API server URL.
					StreamingAccessor sAccessor = new StreamingAccessor(url.getHost(), url.getPort());
					if(clazz.equals(classString == null ? (classString = loadClass("java.lang.String")) : classString)) {
					    value = sAccessor.postBlob((String) value);
					} else if(clazz.equals(byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass)) {
					    value = sAccessor.postBlob(new ByteArrayInputStream((byte[]) value));
					} else {
					    InputStream inputStream;
					    if (clazz.equals(inputStreamClass == null ? (inputStreamClass = loadClass("java.io.InputStream")) : inputStreamClass)) {
					        inputStream = ((InputStream) value);
					    } else {
					        // Unreachable for the classes set above, since clazz is always String,
					        // byte[] or InputStream here.
					        inputStream = new ByteArrayInputStream(((String) value).getBytes("UTF-8"));
					    }
					    value = sAccessor.postBlob(inputStream);
					}
				} catch (UnsupportedEncodingException e) {
				    throw new InternalError(e.toString());
				} catch (IOException e) {
				    throw new XMLAPIRemoteAccessException(e.toString());
				} catch (LocalizableException e) {
				    throw new XMLAPIRemoteAccessException(e.toString());
                }
                // After streaming, the element holds the string postBlob returned instead of the
                // data, so it is encoded as a String.
                clazz = classString == null ? (classString = loadClass("java.lang.String")) : classString;
                childElement.setAttribute(ATTRIBUTE_ENCODING, ATTRIBUTE_ENCODING_STREAM);
            }
        }
        // 3. store the element contents as child:
        if(value != null) {
            encodeObject(clazz, property, value, childElement);
        }
        return childElement;
    }

    protected void encodeObject(Class<?> clazz, String property, Object value, Element childElement) {

        // A null value leaves the element empty; getXMLElementForSet skips this call for null, but
        // where conditions may pass null here.
        if(value == null) {
            // 2.4.3 undefined values
        } else if(clazz != null) {

            // 2.1. store the value in a suitable format:
            if(clazz.equals(classString == null ? (classString = loadClass("java.lang.String")) : classString)) {
                // 2.1.1. string values
                if(value instanceof String) {
                    XMLAPIEncoder.encodeString((String) value, childElement);
                } else {
                    throw new InvalidParameterException("value for property '"+property+"' must be a string");
                }
            } else if(clazz.equals(calendarClass == null ? (calendarClass = loadClass("java.util.Calendar")) : calendarClass)) {
                // 2.1.4. calendar values
                if(value instanceof Calendar) {
                    XMLAPIEncoder.encodeCalendar((Calendar) value, childElement);
                } else {
                    throw new InvalidParameterException("value for property '"+property+"' must be a XMLAPICalendar");
                }
            } else if(clazz.equals(xmlApiCalendarClass == null ? (xmlApiCalendarClass =  loadClass("com.belbelio.libs.xmlapi.XMLAPICalendar")) : xmlApiCalendarClass)) {
                // 2.1.4. calendar values
                if(value instanceof XMLAPICalendar) {
                    XMLAPIEncoder.encodeCalendar((XMLAPICalendar) value, childElement);
                } else {
                    throw new InvalidParameterException("value for property '"+property+"' must be a calendar");
                }
            } else if(clazz.equals(listClass == null ? (listClass = loadClass("java.util.List")) : listClass)) {
                // 2.1.3. list value
                if(value instanceof List) {
                    XMLAPIEncoder.encodeList((List) value, childElement);
                } else {
                    throw new InvalidParameterException("value for property '"+property+"' must be a list");
                }
            } else if(clazz.equals(mapClass == null ? (mapClass = loadClass("java.util.Map")) : mapClass)) {
                // 2.1.2. hash tables
                if(value instanceof Map) {
                    XMLAPIEncoder.encodeMap((Map) value, childElement);
                } else {
                    throw new InvalidParameterException("value for property '"+property+"' must be a map");
                }
            } else if(clazz.equals(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass)) {
                // 2.1.5. boolean values
                if(value instanceof Boolean) {
                    XMLAPIEncoder.encodeBoolean((Boolean) value, childElement);
                } else {
                    throw new InvalidParameterException("value for property '"+property+"' must be a boolean");
                }
            } else if(clazz.equals(integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass)) {
                // 2.1.6. integer values
                if(value instanceof Integer) {
                    XMLAPIEncoder.encodeInteger((Integer) value, childElement);
                } else {
                    throw new InvalidParameterException("value for property '"+property+"' must be a integer");
                }
            } else if(clazz.equals(byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass)) {
                if(value instanceof byte[]) {
                    XMLAPIEncoder.encodeByteArray((byte[]) value, childElement);
                    // Base64 is marked only for properties in encodingSupportingAttributes(); the
                    // reader uses this attribute to pick byte[] decoding for them.
                    if (encodingSupportingAttributes().contains(property)) {
                        childElement.setAttribute(ATTRIBUTE_ENCODING, ATTRIBUTE_ENCODING_BASE64);
                    }
                } else {
                    throw new InvalidParameterException("value for property '"+property+"' must be a byte array");
                }
            } else {
                // unknown class definition
                throw new InternalImplementationError(this, "subclass must override 'getXMLElementForSet' for property: "+property);
            }
        } else {
            throw new InternalImplementationError(this, "missing class specification for property '"+property+"'");
        }
    }

    /**
     * Returns the Java Object including the value matching the given element.
     *
     * @return A java-object representing the value inside the given Element.
     * @throws XMLAPISyntaxException thrown when the syntax of the Element does not match the expected syntax or uninterpretable values occurred
     *
     * @see com.belbelio.libs.xmlapi.XMLAPIDecoder
     */
    public Object getXMLElementValueForClass(Class clazz, Element valueElement) throws XMLAPISyntaxException {
        if(clazz.equals(classString == null ? (classString = loadClass("java.lang.String")) : classString)) {
            // 2.1.1. string values
            return XMLAPIDecoder.decodeString(valueElement);

        } else if(clazz.equals(calendarClass == null ? (calendarClass = loadClass("java.util.Calendar")) : calendarClass)) {
            // 2.1.4. calendar values
            return XMLAPIDecoder.decodeCalendar(valueElement);

        } else if(clazz.equals(xmlApiCalendarClass == null ? (xmlApiCalendarClass = loadClass("com.belbelio.libs.xmlapi.XMLAPICalendar")) : xmlApiCalendarClass)) {
            // 2.1.4. calendar values
            return XMLAPIDecoder.decodeXMLAPICalendar(valueElement);
        } else if(clazz.equals(listClass == null ? (listClass = loadClass("java.util.List")) : listClass)) {
            // 2.1.3. list value
            return XMLAPIDecoder.decodeVector(valueElement);
        } else if(clazz.equals(mapClass == null ? (mapClass = loadClass("java.util.Map")) : mapClass)) {
            // 2.1.2. hash tables
            return XMLAPIDecoder.decodeHashMap(valueElement);
        } else if(clazz.equals(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass)) {
            // 2.1.5. boolean values
            return XMLAPIDecoder.decodeBoolean(valueElement);
        } else if(clazz.equals(integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass)) {
            // 2.1.6. integer values
            return XMLAPIDecoder.decodeInteger(valueElement);
        } else if(clazz.equals(byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass)) {
            // 2.1.8. byte array values
            return XMLAPIDecoder.decodeByteArray(valueElement);
        } else {
            throw new InternalImplementationError(this, "Cannot encode element into instance of class: "+clazz.toString());
        }
    }

    /**
     * @throws XMLAPISyntaxException thrown when the syntax of the Element does not match the expected syntax or uninterpretable values occurred
     *
     * @see com.belbelio.libs.xmlapi.XMLAPIDecoder
     * @see #getClassForProperty
     */
    public Object getXMLElementValueForProperty(String property, Element element) throws XMLAPISyntaxException, XMLAPIRemoteAccessException
    {
        boolean valueIsStreamed = false;
        Class clazz = null;

        // For encoding-supporting properties the encoding attribute decides the class first:
        // "stream" means the element holds a handle string to fetch, "base64" means byte[]; absent
        // or "plain" falls through to the class map.
        if(encodingSupportingAttributes().contains(property)) {
            String encoding = element.getAttribute(ATTRIBUTE_ENCODING);
            if(ATTRIBUTE_ENCODING_STREAM.equals(encoding)) {
                clazz = classString == null ? (classString = loadClass("java.lang.String")) : classString;
                valueIsStreamed = true;
            } else if(ATTRIBUTE_ENCODING_BASE64.equals(encoding)) {
                clazz = byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass;
            } else {
                // the value attribute is not set as long as the content is in plain format
            }
        }

        if(clazz == null) {
            clazz = getClassForProperty(property);
            // Lookup order when reading: encoding attribute, then the property class map, then the
            // element's type attribute, and finally String.
            if(clazz == null) {
                // look for an explicit type attribute
                String type = element.getAttribute(KEY_TYPE);
                // An absent attribute is returned by DOM as "", so it is treated as no type.
                if("".equals(type)) { type = null; }
                if (type != null) {
                    // get the result class for the given type
                    clazz = getClassForType(type);
                    // A type attribute with no entry in the type class map is a schema mismatch
                    // from the server, not a client error.
                    if (clazz == null) {
                        // the server response does not fit to the schema
                        throw new XMLAPISyntaxException(LCL_UNKNOWN_PROPERTY_TYPE, new Object [] { element.getNodeName() });
                    }
                } else {
                    // use the default generic class for property "property"
                    clazz = classString == null ? (classString = loadClass("java.lang.String")) : classString;
                }
            }
        }
        Object result = getXMLElementValueForClass(clazz, element);
        // A streamed value is first decoded as the handle string and then replaced by the data
        // fetched from the server under that handle.
        if(valueIsStreamed) {
            URL url = client.getServerUrl();
            try {
				StreamingAccessor sAccessor = new StreamingAccessor(url.getHost(), url.getPort());
				result = sAccessor.fetchBlob((String) result);
			} catch (IOException e) {
			    throw new XMLAPIRemoteAccessException(e.toString());
			} catch (LocalizableException e) {
			    throw new XMLAPIRemoteAccessException(e.toString());
            }
        }
        return result;
    }


    /**
     * Decodes by the property's mapped class and encoding attributes.
     */
    private final GetResultItemBuilder defaultItemBuilder = new GetResultItemBuilder() {
        public Object buildItem(String key, Element element) throws XMLAPISyntaxException, XMLAPIRemoteAccessException {
            return getXMLElementValueForProperty(key, element);
        }

        public Object buildItem(Class clazz, Element element) throws XMLAPISyntaxException {
            return getXMLElementValueForClass(clazz, element);
        }
    };


    /**
     * Like the default builder but pairs the value with the element's type attribute, which is ""
     * when absent.
     */
    private final GetResultItemBuilder withTypeItemBuilder = new GetResultItemBuilder() {
        public Object buildItem(String key, Element element) throws XMLAPISyntaxException, XMLAPIRemoteAccessException {
            // get the syntax type
            return new PropertyValue(element.getAttribute(KEY_TYPE), getXMLElementValueForProperty(key, element));
        }

        public Object buildItem(Class clazz, Element element) throws XMLAPISyntaxException {
            // get the syntax type
            return new PropertyValue(element.getAttribute(KEY_TYPE), getXMLElementValueForClass(clazz, element));
        }
    };

    /**
     * Lazily filled class constants shared by all instances; filling them twice only stores the
     * same Class again.
     */
    static Class classString;
    static Class byteArrayClass;
    static Class inputStreamClass;
    static Class calendarClass;
    static Class xmlApiCalendarClass;
    static Class listClass;
    static Class mapClass;
    static Class booleanClass;
    static Class integerClass;

    // loads a class by name, a missing class is reported as NoClassDefFoundError
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing core class is unexpected, so it is turned into an Error that keeps the
            // original cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
