package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.jif.cm.CMObjClassAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedLocalizableException;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xml.ElementNotFoundException;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public final class CMRtcManager extends AbstractManager {
	private static Log _log = LogFactory.getLog(CMRtcManager.class);

	/**
	 * The name of the attribute for the object's main contents. Its type depends on the object
	 * class of the object.
	 */
	public static final String BODY = "blob";

	/** 'channels' */
	public static final String CHANNELS = "channels";

	/** 'validFrom' */
	public static final String VALID_FROM = "validFrom";

	/** 'validUntil' */
	public static final String VALID_UNTIL = "validUntil";

	/** 'title' */
	public static final String TITLE = "title";

	/** 'contentType' */
	public static final String CONTENT_TYPE = "contentType";

	/** 'mimeType' */
	public static final String MIME_TYPE = "mimeType";

	/** 'textLinks' */
	public static final String TEXT_LINKS = "textLinks";

	/** 'name' */
	public static final String NAME = "name";

	/** 'lastChanged' */
	public static final String LAST_CHANGED = "lastChanged";

	/** 'workflowName' */
	public static final String WORKFLOW_NAME = "workflowName";

	private final CMUserManager _userManager;
	private CMObjectManager _objectManager;
	private Map _mimeTypeByContentType;

	/**
	 * Set of names of attributes CM knows internally. These attributes are not specific for any
	 * configuration.
	 */
	private static final Set _supportedInternalAttributeNames = Collections.unmodifiableSet(
			new LinkedHashSet(
					Arrays.asList(new String[] {
							BODY,
							TITLE,
							VALID_FROM,
							VALID_UNTIL,
							CONTENT_TYPE,
							MIME_TYPE,
							CHANNELS,
							TEXT_LINKS,
							NAME,
							LAST_CHANGED,
							WORKFLOW_NAME})));

	private final List _installedLocales;

	private final Map _attributeCache = new HashMap();
	private List _allMiniAttributes;
	private List _allObjClassHandles;
	private final Map _objClassCache = new HashMap();
	private List _channelCache;
	private final Map _workflowCache = new HashMap();
	private Collection _staticInternalAttributes;
	private PermissionFactory _permissionFactory;

	public CMRtcManager(XMLAPIClient cmClient,
			List installedLocales,
			CMUserManager userManager, PermissionFactory permissionFactory) {
		super(cmClient);
		_userManager = userManager;
		_installedLocales = installedLocales;
		_permissionFactory = permissionFactory;

		List internalAttributes = new ArrayList();
		internalAttributes.add(CMAttributeFactory.createTitleAttribute());
		internalAttributes.add(CMAttributeFactory.createValidFromAttribute());
		internalAttributes.add(CMAttributeFactory.createValidUntilAttribute());
		internalAttributes.add(CMAttributeFactory.createTextLinksAttribute());
		internalAttributes.add(CMAttributeFactory.createNameAttribute());
		internalAttributes.add(CMAttributeFactory.createMimeTypeAttribute());
		internalAttributes.add(CMAttributeFactory.createLastChangedAttribute());
		internalAttributes.add(CMAttributeFactory.createWorkflowNameAttribute());
		_staticInternalAttributes = Collections.unmodifiableList(internalAttributes);
		initAttributeCache();
	}

	/**
	 * Package-private wiring. Until it is called, forgetObjClass leaves edited contents untouched.
	 */
	void setObjectManager(CMObjectManager objectManager) {
		_objectManager = objectManager;
	}

	private void initAttributeCache() {
		for(Iterator i = _staticInternalAttributes.iterator(); i.hasNext(); ) {
			CMAttribute attribute = (CMAttribute)i.next();
			attribute.storeInCache(_attributeCache, attribute.getName());
		}
	}

	/** Remove all cached information from this manager. */
	public synchronized void forget() {
		_objClassCache.clear();
		_workflowCache.clear();
		// Keeps only the attributes created in the constructor, so the built-in attributes survive
		// a reset while attributes fetched from the CMS are dropped. The removal goes through the
		// values view, which removes the map entries whose value is not one of those instances.
		_attributeCache.values().retainAll(_staticInternalAttributes);
		_allObjClassHandles = null;
		forgetChannels();
	}


	// ---------------------- data ----------------------------------

	/**
	 * Return a fixed-size list of possible names for the object types of object classes.
	 */
	public static List getObjTypeNames() {
		// The list comes from Arrays.asList, so set works but add and remove throw
		// UnsupportedOperationException.
		return Arrays.asList(new String[]{"publication", "document", "generic", "image", "template"});
	}

	/**
	 * Return a fixed-size list of possible names for the possible attribute types.
	 */
	public static List getAttributeTypeNames() {
		return Arrays.asList(new String[]
				{"string", "text", "html", "enum", "multienum", "linklist", "signature", "image",
				 "generic"});
	}


	// ---------------------- recursive resolvers -------------------

	/** Return the <tt>ObjClassHandle</tt> for the specified name. */
	public CMObjClassHandle getObjClassHandle(String objClassName) {
		return new CMObjClassHandle(this, objClassName);
	}

	/**
	 * Tell this manager to forget about this object class, if available.
	 *
	 * @param	objClassName
	 *			Name of the object class to forget.
	 */
	public void forgetObjClass(String objClassName) {
		// The cache is cleared under this manager's lock, like in the other methods that touch it;
		// the object manager is called outside that lock, since it calls this manager while holding
		// its own. Edited contents in the object manager that use this class are
		// discarded as well, but only once setObjectManager has been called.
		synchronized (this) {
			_objClassCache.remove(objClassName);
			// Any change to a single class makes the cached list of all classes out of date.
			_allObjClassHandles = null;
		}
		if (_objectManager != null) {
			// also forget edited contents using this object class
			_objectManager.forgetEditedContentsWithObjClass(getObjClassHandle(objClassName));
		}
	}

	/**
	 * Delete this object class in the CMS and forget about it.
	 *
	 * @param	handle
	 *			Handle of the object class to delete.
	 *
	 * @throws	OifException if the object class could not be deleted.
	 */
	synchronized public void deleteObjClass(CMObjClassHandle handle) throws OifException {
		log("Deleting object class with id " + handle.getName());
		CMObjClassAccessor accessor = new CMObjClassAccessor(getClient());
		try {
			accessor.delete(handle.getName());
		}
		catch(LocalizableException e) {
			throw new WrappedLocalizableException(e);
		} finally {
			// The class is forgotten even when the delete fails. This matters because the CMS
			// state is unknown after an error, and a later fetch will reload it.
			forgetObjClass(handle.getName());
		}
	}


	// ---------------------- smart accessors -----------------------

	/**
	 * Fetch information about the object class by this name.
	 *
	 * @param	objClassName
	 *			Name of the object class.
	 *
	 * @return	An <tt>ObjClass</tt> object with information from the Content Management DB.
	 *			Will not return <tt>null</tt>.
	 *
	 * @throws	ObjClassDoesNotExistException if no such class is available.
	 *
	 * @throws	OifException if communication with the CMS failed.
	 */
	synchronized public CMObjClass fetchObjClass(String objClassName)
			throws ObjClassDoesNotExistException, OifException {
		CMObjClass c = (CMObjClass)_objClassCache.get(objClassName);
		if (c == null) {
			c = fetchAndCacheObjClass(objClassName);
		}
		assert c != null;
		return c;
	}

	/** Tell this manager to forget all cached channel information. */
	public void forgetChannels() {
		forgetAttribute(CHANNELS);
	}

	/**
	 * Retrieve information about all available channels.
	 *
	 * @throws	OifException if communication with the CMS failed.
	 */
	public List fetchChannels() throws OifException {
		List channels = _channelCache;
		if (channels == null) {
			channels = fetchAndCacheChannels();
		}
		assert channels != null;
		return channels;
	}

	/** Return the <tt>CMAttributeHandle</tt> for the specified name. */
	public CMAttributeHandle getAttributeHandle(String attributeName) {
		return new CMAttributeHandle(this, attributeName);
	}

	/**
	 * Retrieve information about an attribute. This is not supported for the content type and the
	 * body attribute; use {@link #fetchAttribute(String, CMObjClass)} for them.
	 *
	 * @param	attributeName
	 *			The name of the attribute to retrieve.
	 *
	 * @return	A <tt>CMAttribute</tt> object with information from the Content Management DB.
	 *			Will not return <tt>null</tt>.
	 *
	 * @throws	AttributeDoesNotExistException if no such attribute is available.
	 *
	 * @throws	OifException if communication with the CMS failed.
	 */
	synchronized public CMAttribute fetchAttribute(String attributeName)
			throws AttributeDoesNotExistException, OifException {
		// These two attributes depend on the object class, so a cache keyed only by name cannot
		// hold them.
		if (attributeName.equals(CONTENT_TYPE)) {
			throw new IllegalArgumentException(
					"Cannot fetch the content type attribute. You must use " +
					"fetchAttribute(String, ObjClassHandle) instead.");
		}
		if (attributeName.equals(BODY)) {
			throw new IllegalArgumentException(
					"Cannot fetch the body attribute. You must use " +
					"fetchAttribute(String, ObjClassHandle) instead.");
		}
		CMAttribute attribute = (CMAttribute)_attributeCache.get(attributeName);
		if (attribute == null) {
			attribute = fetchAndCacheAttribute(attributeName);
		}
		assert attribute != null;
		return attribute;
	}

	/**
	 * Retrieve information about an attribute belonging to the object class.
	 *
	 * <p> If <tt>null</tt> is passed as <tt>objClass</tt>, it is not checked whether the
	 * attribute is defined for an object class. </p>
	 *
	 * @param	attributeName
	 *			The name of the attribute to retrieve.
	 *
	 * @param	objClass
	 *			The <tt>CMObjClass</tt> object defining the attribute.
	 *
	 * @return	A <tt>CMAttribute</tt> object with information from the Content Management DB.
	 *			Will not return <tt>null</tt>.
	 *
	 * @throws	AttributeDoesNotExistException if no such attribute is available.
	 *
	 * @throws	OifException if communication with the CMS failed.
	 */
	synchronized public CMAttribute fetchAttribute(
			String attributeName, CMObjClass objClass)
			throws AttributeDoesNotExistException, OifException {
		CMAttribute attribute;
		if (attributeName.equals(CONTENT_TYPE)) {
			// Content type and body depend on the object class and are built each time rather than
			// read from the name-keyed cache.
			attribute = fetchContentTypeAttribute(objClass);
		} else if (attributeName.equals(BODY)) {
			attribute = fetchBodyAttribute(objClass);
		} else {
			// valid combination?
			if (objClass != null) {
				Collection attributes = objClass.getAttributes();
				Collection internalAttrs = getInternalAttributeNames(objClass.getType());
				CMAttributeHandle handle = getAttributeHandle(attributeName);
				// Internal attributes are valid for every class of a matching object type, even
				// though the class's attribute list does not name them. Any other name has to
				// appear in that list.
				if (!internalAttrs.contains(attributeName) && ! attributes.contains(handle)) {
					throw new AttributeDoesNotExistException(
							"The field '" + attributeName + "' is not defined in the file format '"
							+ objClass.getName()	+ "'.",
							attributeName);
				}
			}
			// Content type and body were handled in the branches above, so the single-argument
			// overload cannot throw its IllegalArgumentException here.
			attribute = fetchAttribute(attributeName);
		}
		assert attribute != null;
		return attribute;
	}

	/**
	 * Tell this manager to forget about this attribute, if available. No change is performed in the
	 * XMLAPI.
	 *
	 * <p> If the attribute name is <tt>channels</tt>, this method also causes all cached
	 * information about available channels to be forgotten by the Content Management client
	 * manager. Setting this value is considered being bad style; better use {@link
	 * #forgetChannels()}. </p>
	 *
	 * @param	attributeName
	 *			Name of the attribute to forget.
	 */
	synchronized public void forgetAttribute(String attributeName) {
		// Built-in attribute names are never evicted, because their cache entries come from the
		// constructor and could not be fetched again from the CMS. Channels are the one exception,
		// since their attribute is built from data loaded from the CMS.
		if (! _supportedInternalAttributeNames.contains(attributeName)
				|| attributeName.equals(CHANNELS)) {
			_attributeCache.remove(attributeName);
			if (attributeName.equals(CHANNELS)) {
				_channelCache = null;
			}
			// The mini-attribute list is built from the attribute cache, so it is dropped whenever
			// an attribute entry goes away. The next call to fetchAllMiniAttributes rebuilds it.
			_allMiniAttributes = null;
		}
	}


	// ---------------------- real actions --------------------------

	synchronized public void deleteAttribute(CMAttributeHandle handle) throws OifException {
		log("Deleting attribute with id " + handle.getAttributeName());
		CMAttributeAccessor accessor = new CMAttributeAccessor(getClient());
		try {
			accessor.delete(handle.getAttributeName());
		}
		catch(LocalizableException e) {
			throw new WrappedLocalizableException(e);
		} finally {
			// The cache is invalidated even when the delete fails, for the same reason as in
			// deleteObjClass.
			forgetAttribute(handle.getAttributeName());
		}
	}

	/**
	 * Retrieve a list of attribute handles for matching attributes. These must be retrieved from
	 * the database, so all attributes which are specific to one object class (including some
	 * pseudo-attributes like <tt>contentType</tt>) are not returned.
	 *
	 * @param	query
	 *			A query object for filtering the returned list of attributes. There must be no
	 *			mention of an <tt>objClass</tt> query item, as then the attributes returned cannot
	 *			be safely cached, so they may be valid for only one object class. <tt>null</tt>
	 *			filters nothing.
	 *
	 * @return	A list of <tt>AttributeHandle</tt> objects. Will not return <tt>null</tt>.
	 *
	 * @throws	OifException if communication with the CMS failed.
	 */
	synchronized public List fetchAttributeHandles(Query query) throws OifException {
		// A null query becomes an empty query, which matches every attribute.
		if (query == null) {
			query = new MapQuery("attribute");
		}
		List results;
		try {
			SimpleRequest request = createSimpleRequest("attribute", query, "get");
			addElementsForAttribute(request.getCommandElement());
			// get the response
			List elements = performMultiValuedRequest(request, false);
			results = new ArrayList(elements.size());
			// transform the elements
			for(Iterator i = elements.iterator(); i.hasNext(); ){
				Element e = (Element)i.next();
				CMAttribute attribute = parseAttribute(e);
				// Every attribute returned is cached, so a later fetchAttribute by name needs no
				// request. A query on an object class would break this, because the cache is keyed
				// only by name.
				attribute.storeInCache(_attributeCache, attribute.getName());
				results.add(new CMAttributeHandle(this, attribute.getName()));
			}
			assert results != null;
		}
		catch(LocalizableException e) {
			throw new WrappedLocalizableException(e);
		}
		return results;
	}

	public CMMiniAttribute fetchMiniAttribute(String name)
			throws AttributeDoesNotExistException, OifException {
		for (Iterator i = fetchAllMiniAttributes().iterator(); i.hasNext(); ) {
			CMMiniAttribute attr = (CMMiniAttribute)i.next();
			// The lookup matches by name only, because equals on CMMiniAttribute may compare more
			// than the name.
			if (attr.getName().equals(name)) { // do not check CMMiniAttribute.equals()
				return attr;
			}
		}
		throw new AttributeDoesNotExistException(
				"The attribute '" + name + "' does not exist.",
				name);
	}

	synchronized public List fetchAllMiniAttributes() throws AttributeDoesNotExistException, OifException {
		if (_allMiniAttributes == null) {
			List handles = fetchAttributeHandles(new MapQuery("attribute"));
			// The extra 2 slots are for the body and content-type entries, which are added in
			// addition to the static internal attributes and the CMS attributes.
			_allMiniAttributes = new ArrayList(handles.size() + _staticInternalAttributes.size()
					+ 2); // for the additional attributes

			LocalizedString bodyTitle = new LocalizedMessage(
					"body_title", "com.belbelio.libs.oif.cm.Attributes");
			// Order of the result: body first, then the static internal attributes, then content
			// type, then the attributes defined in the CMS.
			_allMiniAttributes.add(new CMMiniAttributeImpl(BODY, bodyTitle, bodyTitle, true));

			for (Iterator i = _staticInternalAttributes.iterator(); i.hasNext(); ) {
				CMAttribute attribute = (CMAttribute)i.next();
				_allMiniAttributes.add(new CMMiniAttributeImpl(
						attribute.getName(), attribute.getTitle(), attribute.getDisplayTitle(),
						attribute.isSearchableInCM()));
			}

			LocalizedString contentTypeTitle = new LocalizedMessage(
					"contentType_title", "com.belbelio.libs.oif.cm.Attributes");
			_allMiniAttributes.add(new CMMiniAttributeImpl(
					CMRtcManager.CONTENT_TYPE, contentTypeTitle, contentTypeTitle, true));

			for (Iterator handleIterator = handles.iterator(); handleIterator.hasNext(); ) {
				CMAttributeHandle handle = (CMAttributeHandle)handleIterator.next();
				// fetchAttributeHandles has just cached each attribute, so this normally reads
				// from the cache rather than making one request per handle.
				CMAttribute attribute = handle.fetchAttribute();
				_allMiniAttributes.add(new CMMiniAttributeImpl(
						attribute.getName(), attribute.getTitle(), attribute.getDisplayTitle(),
						attribute.isSearchableInCM()));
			}
		}
		return Collections.unmodifiableList(_allMiniAttributes);
	}

	// ---------------------- workflow accessors --------------------

	/** Return the <tt>WorkflowHandle</tt> for the specified name. */
	synchronized public CMWorkflowHandle getWorkflowHandle(String workflowName) {
		return new CMWorkflowHandle(this, workflowName);
	}

	/**
	 * Tell this manager to forget about this workflow, if available. No change is performed in the
	 * XMLAPI.
	 *
	 * @param	workflowName
	 *			Name of the workflow to forget.
	 */
	synchronized public void forgetWorkflow(String workflowName) {
		_workflowCache.remove(workflowName);
	}

	/**
	 * Retrieve information about a single workflow.
	 *
	 * @param	workflowName
	 *			The name of the workflow to retrieve.
	 *
	 * @return	A <tt>CMWorkflow</tt> object with information from the Content Management DB.
	 *			Will not return <tt>null</tt>.
	 *
	 * @throws	WorkflowDoesNotExistException if <tt>workflowName</tt> does not refer to an
	 *			existing workflow.
	 *
	 * @throws	OifException if communication with the CMS failed.
	 */
	synchronized public CMWorkflow fetchWorkflow(String workflowName)
			throws WorkflowDoesNotExistException, OifException {
		CMWorkflow w = (CMWorkflow)_workflowCache.get(workflowName);
		if (w == null) {
			w = fetchAndCacheWorkflow(workflowName);
		}
		assert w != null;
		return w;
	}

	/**
	 * Retrieve all possible workflow handles matching a query. The workflows found are cached.
	 *
	 * @param	query
	 *			A query object for filtering the returned list of workflows. If <tt>null</tt>
	 *			all existing workflows will be returned.
	 *
	 * @return	A list of <tt>CMWorkflowHandle</tt> objects. Will not return <tt>null</tt>.
	 *
	 * @throws	OifException if communication with the CMS failed.
	 */
	synchronized public List fetchWorkflowHandles(Query query) throws OifException {
		if (query == null) {
			query = new MapQuery("workflow");
		}
		List results;
		try {
			SimpleRequest request = createSimpleRequest("workflow", query, "get");
			Element commandElement = request.getCommandElement();
			addElementsForWorkflow(commandElement);
			// get the response
			List elements = performMultiValuedRequest(request, false);
			results = new ArrayList(elements.size());
			// transform the elements
			for(Iterator i = elements.iterator(); i.hasNext(); ){
				CMWorkflow w = parseWorkflow((Element)i.next());
				// parseWorkflow as shown never returns null. A null result would skip the workflow
				// without failing the whole list.
				if (w != null) {
					w.storeInCache(_workflowCache, w.getName());
					results.add(new CMWorkflowHandle(this, w.getName()));
				}
			}
			assert results != null;
		}
		catch(LocalizableException e) {
			throw new WrappedLocalizableException(e);
		}
		return results;
	}


	// ---------------------- private helpers -----------------------

	protected void addMultiLanguageElements(Element parent, String name) {
		// One child element is requested per installed locale, so the response holds a localized
		// value for each of them.
		for (Iterator i = _installedLocales.iterator(); i.hasNext(); ) {
			Locale l = (Locale)i.next();
			Element e = XMLAPIUtils.addElement(parent, name);
			e.setAttribute("lang", l.getLanguage());
		}
	}

	private List wrapAttributeNames(List names) {
		List results = new ArrayList(names.size());
		for(Iterator i = names.iterator(); i.hasNext(); ) {
			String name = (String)i.next();
			results.add(new CMAttributeHandle(this, name));
		}
		return results;
	}

	private Map wrapAttributeNames(Map map) {
		Map results = new HashMap(map.size());
		for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
			String name = (String)i.next();
			results.put(new CMAttributeHandle(this, name), map.get(name));
		}
		return results;
	}

	private List wrapGroups(List names) {
		List results = new ArrayList(names.size());
		for(Iterator i = names.iterator(); i.hasNext(); ) {
			String name = (String)i.next();
			results.add(new CMGroupHandle(_userManager, name));
		}
		return results;
	}

	private List wrapSignatureDefs(List defs) {
		List results = new ArrayList(defs.size());
		for(Iterator i = defs.iterator(); i.hasNext(); ) {
			List def = (List)i.next();
			// Each signature definition is an attribute name followed by a group name, in that
			// order.
			assert def.size() == 2;
			String attributeName = (String)def.get(0);
			String groupName = (String)def.get(1);
			results.add(new CMWorkflow.SignatureDefinition(
					new CMAttributeHandle(this, attributeName),
					new CMGroupHandle(_userManager, groupName)));
		}
		return results;
	}

	/** Fill a parent element with all necessary children to parse a workflow. */
	private void addElementsForWorkflow(Element element) {
		XMLAPIUtils.addElement(element, "name");
		XMLAPIUtils.addElement(element, "editGroups");
		XMLAPIUtils.addElement(element, "isEnabled");
		XMLAPIUtils.addElement(element, "signatureDefs");
		XMLAPIUtils.addElement(element, "allowsMultipleSignatures");
		addMultiLanguageElements(element, "title");
		addMultiLanguageElements(element, "displayTitle");
	}

	/** Fill a parent element with all necessary children to parse an object class. */
	private void addElementsForObjClass(Element element) {
		XMLAPIUtils.addElement(element, "name");
		XMLAPIUtils.addElement(element, "objType");
		addMultiLanguageElements(element, "title");
		addMultiLanguageElements(element, "displayTitle");
		XMLAPIUtils.addElement(element, "isEnabled");
		XMLAPIUtils.addElement(element, "contentTypes");
		XMLAPIUtils.addElement(element, "attributes");
		XMLAPIUtils.addElement(element, "mandatoryAttributes");
		XMLAPIUtils.addElement(element, "presetAttributes");
		XMLAPIUtils.addElement(element, "presetFromParentAttributes");
		XMLAPIUtils.addElement(element, "createPermission");
		// A single attributeGroup child is enough as a template for every group that is returned.
		Element attributeGroups = XMLAPIUtils.addElement(element, "attributeGroups");
		Element attributeGroup = XMLAPIUtils.addElement(attributeGroups, "attributeGroup");
		XMLAPIUtils.addElement(attributeGroup, "name");
		XMLAPIUtils.addElement(attributeGroup, "isDefaultGroup");
		XMLAPIUtils.addElement(attributeGroup, "index");
		addMultiLanguageElements(attributeGroup, "title");
		XMLAPIUtils.addElement(attributeGroup, "attributes");
		XMLAPIUtils.addElement(element, "bodyTemplateName");
		XMLAPIUtils.addElement(element, "availableBlobEditors");
		XMLAPIUtils.addElement(element, "canCreateNewsItems");
	}

	/**
	 * Fetch an object class' settings from the CMS and cache them. If no such file format can be
	 * loaded, remove any cache entry for it, and throw an <tt>ObjClassDoesNotExistException</tt>.
	 */
	protected CMObjClass fetchAndCacheObjClass(String objClassName)
			throws ObjClassDoesNotExistException, OifException {
		try {
			SimpleRequest request = createSimpleRequest("objClass", "name", objClassName, "get");
			addElementsForObjClass(request.getCommandElement());
			// get the response
			Element element = performSingleValuedRequest(request, false);
			CMObjClass result = null;
			if (element == null) {
				// Drops any stale entry so a class deleted in the CMS is not served from the cache
				// afterwards.
				_objClassCache.remove(objClassName);
				throw new ObjClassDoesNotExistException(
						"The object class '" + objClassName + "' does not exist.",
						objClassName);
			}
			// transform the element
			result = parseObjClass(element);
			// The class is cached under the requested name, whereas fetchObjClassHandles caches
			// under the name the CMS returns.
			result.storeInCache(_objClassCache, objClassName);
			assert result != null;
			return result;
		}
		catch(LocalizableException e) {
			throw new WrappedLocalizableException(e);
		}
	}

	/**
	 * Transform the result <tt>element</tt> from XMLAPI into an instance of
	 * <tt>CMObjClass</tt>.
	 */
	private CMObjClass parseObjClass(Element element) throws XMLAPISyntaxException {
		try {
			String name = XMLAPIUtils.processElementAsString(element, "name");
			CMObjectType type = CMObjectType.getType(
					XMLAPIUtils.processElementAsString(element, "objType"));
			LocalizedText title = new LocalizedText("");
			title.parseXml(
					XmlUtil.getExistingChild(element, "title"),	"title");
			LocalizedText displayTitle = new LocalizedText();
			displayTitle.parseXml(
					XmlUtil.getExistingChild(element, "displayTitle"), "displayTitle");
			boolean isEnabled = XMLAPIUtils.processElementAsBoolean(
					element, "isEnabled").booleanValue();
			String bodyTemplateName = XMLAPIUtils.processElementAsString(element, "bodyTemplateName");
			// An empty template name is stored as null, so callers only need to test for null.
			if (bodyTemplateName != null && bodyTemplateName.length() == 0) {
				bodyTemplateName = null;
			}
			Boolean canCreateNewsItems = XMLAPIUtils.processElementAsBoolean(
					element, "canCreateNewsItems");
			// Older or partial responses may omit this flag, so a missing value means false.
			if (canCreateNewsItems == null) {
				canCreateNewsItems = Boolean.FALSE;
			}
			List contentTypes = XMLAPIUtils.processElementAsList(element, "contentTypes");
			List attributeNames = XMLAPIUtils.processElementAsList(element, "attributes");
			List mandatoryAttributeNames = XMLAPIUtils.processElementAsList(
					element, "mandatoryAttributes");
			Map presetAttributes = XMLAPIDecoder.decodeHashMap(
					XmlUtil.getExistingChild(element, "presetAttributes"));
			List presetFromParentAttributeNames = XMLAPIUtils.processElementAsList(
					element, "presetFromParentAttributes");
			String createPermissionName = XMLAPIUtils.processElementAsString(
					element, "createPermission");
			GlobalPermission createPermission = null;
			// A missing or empty permission name means the class has no create permission.
			if (createPermissionName != null && createPermissionName.length() > 0) {
				createPermission = _permissionFactory.getGlobalPermission(createPermissionName);
			}
			Collection bodyEditors = editorSpecsFromElement(element);
			List attributeGroups = new ArrayList(5);
			Element attributeGroupsElement = XmlUtil.getExistingChild(element, "attributeGroups");
			for (Element groupElement = XmlUtil.getFirstElementChild(attributeGroupsElement);
					 groupElement != null; groupElement = XmlUtil.getNextElementSibling(groupElement)) {
				attributeGroups.add(parseAttributeGroup(groupElement));
			}

			return new CMObjClass(name, type,
					title, displayTitle, isEnabled,
					wrapAttributeNames(attributeNames),
					wrapAttributeNames(mandatoryAttributeNames),
					wrapAttributeNames(presetAttributes),
					wrapAttributeNames(presetFromParentAttributeNames),
					attributeGroups, bodyTemplateName, bodyEditors, contentTypes, canCreateNewsItems,
					createPermission);
		}
		catch (ElementNotFoundException inner) {
			_log.error("XML element content error: " + inner.getMessage() + "\n" + element);
			XMLAPISyntaxException outer = new XMLAPISyntaxException(inner.getMessage());
			outer.initCause(inner);
			throw outer;
		}
	}

	private static Collection editorSpecsFromElement( Element element )
			throws XMLAPISyntaxException {
		List bodyEditorNames =
			XMLAPIUtils.processElementAsList( element, "availableBlobEditors" );
		Collection bodyEditors = new ArrayList();
		for (Iterator i = bodyEditorNames.iterator(); i.hasNext();) {
			String editor = (String) i.next();
			// "customEditor" has no spec here and is left out, as CMObjClassAccessor leaves it out.
			if ("customEditor".equals(editor))
				continue;
			CMEditFieldSpec spec = createEditFieldSpec( editor );
			// Any other name that createEditFieldSpec cannot map aborts the whole parse of the class.
			if ( spec == null)
				throw new InternalError( "Unknown blob editor: " +
						editor);
			bodyEditors.add(spec);
		}
		return bodyEditors;
	}

	public static CMEditFieldSpec createEditFieldSpec( String editor ) {
		if ("customEditor".equals(editor)) {
			// Returns null for "customEditor" and for unknown names alike, so callers cannot tell
			// the two cases apart.
			return null;
		}
		else if ("externalEditor".equals(editor)) {
			return new CMExternalEditorSpec();
		}
		else if ("htmlEditor".equals(editor)) {
			return new CMHtmlEditorSpec();
		}
		else if ("internalEditor".equals(editor)) {
			return new CMInternalEditorSpec();
		}
		else if ("msieEditor".equals(editor)) {
			return new CMMsieEditorSpec();
		}
		else {
			return null;
		}
	}

	private CMAttributeGroup parseAttributeGroup(Element element) throws XMLAPISyntaxException {
		try {
			String name = XMLAPIUtils.processElementAsString(element, "name");
			Boolean isDefaultGroupBoolean = XMLAPIUtils.processElementAsBoolean(element, "isDefaultGroup");
			// A missing flag means the group is not the default group.
			boolean isDefaultGroup = isDefaultGroupBoolean != null ? isDefaultGroupBoolean.booleanValue() : false;
			// The index element is required. If it is absent, the parse fails with
			// XMLAPISyntaxException.
			int index = XMLAPIDecoder.decodeInteger(XmlUtil.getExistingChild(element, "index")).intValue();
			LocalizedText title = new LocalizedText(name);
			title.parseXml(XmlUtil.getExistingChild(element, "title"),	"title");
			List attributeNames = XMLAPIUtils.processElementAsList(element, "attributes");
			return new CMAttributeGroup(name, title, isDefaultGroup, index,
					wrapAttributeNames(attributeNames));
		}
		catch (ElementNotFoundException inner) {
			_log.error("XML element content error: " + inner.getMessage() + "\n" + element);
			XMLAPISyntaxException outer = new XMLAPISyntaxException(inner.getMessage());
			outer.initCause(inner);
			throw outer;
		}
	}

	/**
	 * Fetch a single attribute from the CMS and cache it. If no such attribute can be loaded,
	 * remove any cache entry for it, and throw an <tt>AttributeDoesNotExistException</tt>.
	 */
	protected CMAttribute fetchAndCacheAttribute(String attributeName)
			throws AttributeDoesNotExistException, OifException {
		CMAttribute result = null;
		try {
			if (CHANNELS.equals(attributeName)) {
				// handle channels specially and get them by the correct method
				forgetChannels();
				List channels = fetchAndCacheChannels();
				result = CMAttributeFactory.createChannelsAttribute(channels);
			} else {
				SimpleRequest request = createSimpleRequest("attribute", "name", attributeName, "get");
				addElementsForAttribute(request.getCommandElement());
				// get the response
				Element element = performSingleValuedRequest(request, false);
				// A missing attribute also drops any stale cache entry and the mini list, so later
				// lookups do not report an attribute that no longer exists.
				if (element == null) {
					_attributeCache.remove(attributeName);
					_allMiniAttributes = null;
					throw new AttributeDoesNotExistException(
							"The attribute '" + attributeName + "' does not exist.",
							attributeName);
				}
				// transform the element
				result = parseAttribute(element);
			}
			if (result != null) {
				result.storeInCache(_attributeCache, attributeName);
			}
		}
		catch(LocalizableException e) {
			throw new WrappedLocalizableException(e);
		}
		assert result != null;
		return result;
	}

	/**
	 * Retrieve all possible object class handles matching a query. The object classes found are
	 * cached.
	 *
	 * @param	query
	 *			A query object for filtering the returned list of object classes. If <tt>null</tt>
	 *			all object classes are returned.
	 *
	 * @return	A list of <tt>ObjClassHandle</tt> objects. Will not return <tt>null</tt>.
	 *
	 * @throws	OifException if communication with the CMS failed.
	 */
	synchronized public List fetchObjClassHandles(Query query) throws OifException {
		if (query == null) {
			query = new MapQuery("objClass");
		}
		List results;
		try {
			SimpleRequest request = createSimpleRequest("objClass", query, "get");
			addElementsForObjClass(request.getCommandElement());
			// get the response
			List elements = performMultiValuedRequest(request, false);
			results = new ArrayList(elements.size());
			// transform the elements
			for(Iterator i = elements.iterator(); i.hasNext(); ){
				Element e = (Element)i.next();
				CMObjClass c = parseObjClass(e);
				// Each parsed class is cached by the name the CMS reports.
				c.storeInCache(_objClassCache, c.getName());
				results.add(new CMObjClassHandle(this, c.getName()));
			}
			assert results != null;
		}
		catch(LocalizableException e) {
			throw new WrappedLocalizableException(e);
		}
		return results;
	}

	synchronized public List fetchAllObjClassHandles() throws OifException {
		if (_allObjClassHandles == null) {
			// Caches the unfiltered list. forgetObjClass and forget() reset it, but
			// fetchObjClassHandles with a filter does not.
			_allObjClassHandles = fetchObjClassHandles(new MapQuery("objClass"));
		}
		return Collections.unmodifiableList(_allObjClassHandles);
	}

	/** Fill a parent element with all necessary children to parse an attribute. */
	private void addElementsForAttribute(Element element) {
		XMLAPIUtils.addElement(element, "name");
		XMLAPIUtils.addElement(element, "type");
		XMLAPIUtils.addElement(element, "isSearchableInCM");
		XMLAPIUtils.addElement(element, "isSearchableInTE");
		XMLAPIUtils.addElement(element, "editFieldSpec");
		addMultiLanguageElements(element, "title");
		addMultiLanguageElements(element, "displayTitle");
		addMultiLanguageElements(element, "helpText");
	}

	/** Transform the result <tt>element</tt> from XMLAPI into an instance of <tt>CMAttribute</tt>.*/
	private CMAttribute parseAttribute(Element element) throws XMLAPISyntaxException {
		try {
			String name = XMLAPIUtils.processElementAsString(element, "name");
			String type = XMLAPIUtils.processElementAsString(element, "type");
			LocalizedText title = new LocalizedText("");
			title.parseXml(
					XmlUtil.getExistingChild(element, "title"),	"title");
			LocalizedText displayTitle = new LocalizedText();
			displayTitle.parseXml(
					XmlUtil.getExistingChild(element, "displayTitle"), "displayTitle");
			LocalizedText helpText = new LocalizedText(true);
			helpText.parseXml(
					XmlUtil.getExistingChild(element, "helpText"), "helpText");
			boolean isSearchableInCM = XMLAPIUtils.processElementAsBoolean(
					element, "isSearchableInCM").booleanValue();
			boolean isSearchableInTE = XMLAPIUtils.processElementAsBoolean(
					element, "isSearchableInTE").booleanValue();
			// The edit field spec is optional. When it is absent, the factory receives a
			// one-element list that holds null.
			Element specElement = XmlUtil.getChild(element, "editFieldSpec");
			Map spec = null;
			if (specElement != null) {
				spec = XMLAPIDecoder.decodeHashMap(specElement);
			}
			return CMAttributeFactory.createAttribute(name, type, title, displayTitle, helpText,
					isSearchableInCM, isSearchableInTE, Arrays.asList(new Map[] {spec}));
		}
		catch (ElementNotFoundException inner) {
			_log.error("XML element content error: " + inner.getMessage() + "\n" + element);
			XMLAPISyntaxException outer = new XMLAPISyntaxException(inner.getMessage());
			outer.initCause(inner);
			throw outer;
		}
	}

	/**
	 * Load all available channels from the CMS and cache them.
	 */
	protected List fetchAndCacheChannels() throws OifException {
		try {
			// build the request
			SimpleRequest request =
				createSimpleRequest("channel", new MapQuery("channel"),	"get");
			Element commandElement = request.getCommandElement();
			XMLAPIUtils.addElement(commandElement, "name");
			addMultiLanguageElements(commandElement, "title");
			// get the response
			List elements = performMultiValuedRequest(request, false);
			// transform the elements
			List channels = new ArrayList(elements.size());
			for(Iterator i = elements.iterator(); i.hasNext(); ) {
				Element channelElement = (Element)i.next();
				try {
					String name =
						XMLAPIUtils.processElementAsString(channelElement, "name");
					LocalizedText title = new LocalizedText();
					title.parseXml(
							XmlUtil.getExistingChild(channelElement, "title"),
							"title");
					channels.add(new CMChannel(name, title));
				} catch(ParseException inner) {
					OifException outer = new OifException(inner.getMessage());
					outer.initCause(inner);
					throw outer;
				}
			}
			assert channels != null;
			// The list is cached read-only, so callers of fetchChannels share it and cannot change
			// it.
			channels = Collections.unmodifiableList(channels);
			_channelCache = channels;
			return channels;
		}
		catch(LocalizableException e) {
			throw new WrappedLocalizableException(e);
		}
	}

	protected CMWorkflow fetchAndCacheWorkflow(String workflowName)
			throws WorkflowDoesNotExistException, OifException {
		try {
			SimpleRequest request = createSimpleRequest("workflow", "name", workflowName, "get");
			Element commandElement = request.getCommandElement();
			addElementsForWorkflow(commandElement);
			// get the response
			Element element = performSingleValuedRequest(request, false);
			CMWorkflow workflow = null;
			if (element == null) {
				_workflowCache.remove(workflowName);
				throw new WorkflowDoesNotExistException(
						"The workflow '" + workflowName + "' does not exist.", workflowName);
			}
			// transform the elements
			workflow = parseWorkflow(element);
			// parseWorkflow as shown never returns null, so this branch only guards against a
			// change there.
			if (workflow == null) {
				throw new WorkflowDoesNotExistException(
						"The workflow '" + workflowName + "' does not exist.", workflowName);
			}
			workflow.storeInCache(_workflowCache, workflowName);
			assert workflow != null;
			return workflow;
		}
		catch(LocalizableException e) {
			throw new WrappedLocalizableException(e);
		}
	}

	/**
	 * Transform the result <tt>element</tt> from XMLAPI into an instance of
	 * <tt>CMWorkflow</tt>.
	 */
	private CMWorkflow parseWorkflow(Element element) throws XMLAPISyntaxException {
		try {
			String name = XMLAPIUtils.processElementAsString(element, "name");
			LocalizedText title = new LocalizedText("");
			title.parseXml(XmlUtil.getExistingChild(element, "title"),	"title");
			LocalizedText displayTitle = new LocalizedText();
			displayTitle.parseXml(XmlUtil.getExistingChild(element, "displayTitle"), "displayTitle");
			boolean isEnabled = XMLAPIUtils.processElementAsBoolean(element, "isEnabled").booleanValue();
			boolean allowsMultipleSignatures = XMLAPIUtils.processElementAsBoolean(element, "allowsMultipleSignatures").booleanValue();
			List editGroups = XMLAPIUtils.processElementAsList(element, "editGroups");
			List signatureDefs = XMLAPIUtils.processElementAsList(element, "signatureDefs");
			return new CMWorkflow(name, title, displayTitle, isEnabled, allowsMultipleSignatures,
					wrapGroups(editGroups), wrapSignatureDefs(signatureDefs));
		}
		catch (ElementNotFoundException inner) {
			_log.error("XML element content error: " + inner.getMessage() + "\n" + element);
			XMLAPISyntaxException outer = new XMLAPISyntaxException(inner.getMessage());
			outer.initCause(inner);
			throw outer;
		}
	}

	/**
	 * Get the attribute which corresponds to the object's contents. Its type depends on the
	 * object class.
	 */
	protected CMAttribute fetchBodyAttribute(CMObjClass objClass) {
		// without an object class there is no body attribute
		if (objClass == null) {
			// A null result makes the assertion in fetchAttribute(String, CMObjClass) fail, so
			// passing a null class for the body yields no attribute when assertions are enabled.
			return null;
		}
		return CMAttributeFactory.createBodyAttribute(objClass);
	}

	public Map fetchMimeTypeMap() throws OifException {
		// Cache available content types.
		if (_mimeTypeByContentType == null) {
			// The map is built once from the system configuration "content.mimeTypes" and never
			// reset, not even by forget(). This method is not synchronized, so two threads may
			// both build the map, and the last one to finish wins.
			try {
				XmlConfig contentTypes =
					new SystemConfigAccessor(getClient()).getElements("content.mimeTypes");
				Map m = new HashMap();
				for(Iterator i = contentTypes.getKeys().iterator(); i.hasNext(); ) {
					String contentType = (String)i.next();
					String value = contentTypes.getValue(contentType);
					m.put(contentType, value);
				}
				_mimeTypeByContentType = Collections.unmodifiableMap(m);
			}
			catch(ConfigException e) {
				throw new OifException(e.getMessage());
			}
			catch(LocalizableException e) {
				throw new WrappedLocalizableException(e);
			}
		}
		return _mimeTypeByContentType;
	}

	/**
	 * Get the attribute which corresponds to the object's content type. Its possible values depend
	 * on the content types available in a configuration and the object class.
	 */
	protected CMAttribute fetchContentTypeAttribute(CMObjClass objClass)
			throws OifException {
		List values;
		if (objClass == null) {
			// With no class given, every configured content type is allowed. A class restricts the
			// choice to its own list.
			List allContentTypes = Collections.unmodifiableList(
					new ArrayList(fetchMimeTypeMap().keySet()));
			values = allContentTypes;
		} else {
			values = objClass.getContentTypes();
		}
		return CMAttributeFactory.createContentTypeAttribute(values);
	}


	// ---------------------- diagnostics ---------------------------

	/** Return a string representation of the current state of this object, for debugging purposes. */
	synchronized public String toString() {
		return "CMRtcManager: object class cache: " + _objClassCache +
				", attribute cache: " + _attributeCache +
				", _channelCache" + _channelCache;
	}

	/** Log the number of cached instances of several OIF classes. */
	synchronized public void logStatistics() {
		int attributes = _attributeCache.size();
		int objClasses = _objClassCache.size();
		int workflows = _workflowCache.size();
		// Before the first channel fetch, or after forgetChannels, the channel count is reported
		// as 0.
		int channels = _channelCache != null? _channelCache.size(): 0;
		_log.debug("RTC Manager statistics: " +
				"attributes=" + attributes + ", objClasses=" + objClasses +
				", workflows=" + workflows + ", channels=" + channels);
	}

	/**
	 * Returns the built-in attribute names valid for an object type. The workflow name is always
	 * excluded. Templates also have no channels or validity dates, so for them the result is 7
	 * names, against 10 for other types.
	 */
	static final Set getInternalAttributeNames(final CMObjectType objectType) {
		Set result = new LinkedHashSet(_supportedInternalAttributeNames);
		result.remove(WORKFLOW_NAME);
		if (CMObjectType.TEMPLATE.equals(objectType)) {
			result.remove(CHANNELS);
			result.remove(VALID_FROM);
			result.remove(VALID_UNTIL);
		}
		return Collections.unmodifiableSet(result);
	}
}
