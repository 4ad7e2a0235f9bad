/*
 * Loads content-management metadata (object classes, attributes, workflows and channels) from the
 * server over the XML API, turns the returned DOM elements into CM objects, and keeps them in
 * optional Ehcache instances keyed by name. Each fetch method looks in its cache first. On a miss
 * it calls a fetchAndCache or fetchAll method, which builds a "get" request, adds the child
 * elements it wants back (one per installed locale for localized texts), parses the reply and
 * stores the result. Two flags record whether the attribute and channel caches hold a complete
 * set, so list calls can be answered from memory. Listeners registered in afterPropertiesSet clear
 * these flags whenever a cache loses entries. The setters and afterPropertiesSet must run before
 * use: the installed locales are read by every request builder, and the internal attributes are
 * put into the cache only there.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.log.CacheLogger;
import com.belbelio.libs.oif.AuthenticationFailedException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xml.ElementNotFoundException;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Most public methods synchronize on this instance, so a cache lookup, the server fetch that
 * follows a miss, and the flag updates happen as one step. fetchObjClass, fetchMiniAttribute,
 * fetchMimeTypeMap and the handle factories for object classes and attributes do not take the
 * lock.
 */
public class CMRtcManagerImpl extends AbstractManager implements InitializingBean, CMRtcManager {
    private static Log _log = LogFactory.getLog(CMRtcManagerImpl.class);

    /**
     * Maps content type names to MIME types. It is filled on first use by fetchMimeTypeMap and
     * stays null until a load succeeds. Its keys also serve as the full list of content types for
     * the contentType attribute.
     */
    private Map<String, String> _mimeTypeByContentType;
    /**
     * Languages to request localized texts in. Each request builder adds one child element per
     * locale, tagged with the locale's language code.
     */
    private List<Locale> _installedLocales;

    /**
     * Attribute cache keyed by attribute name. Entries from the server can expire or be evicted.
     * The locally built internal attributes are stored as eternal entries.
     */
    private Ehcache _attributeCache;
    /**
     * True only after an unrestricted attribute fetch left every returned attribute and every
     * internal attribute in the cache. The attribute cache listener resets it on any eviction,
     * expiry, removal or removeAll.
     */
    private boolean _allAttributesFetched;
    /**
     * Object class cache keyed by the requested class name in fetchAndCacheObjClass, or by the
     * parsed name in fetchObjClassHandles.
     */
    private Ehcache _objClassCache;
    /**
     * Channel cache keyed by channel name. Its entries are also used to build the derived
     * "channels" attribute.
     */
    private Ehcache _channelCache;
    /**
     * True only after fetchAllChannels found every returned channel still in the cache. The
     * channel cache listener resets it when any entry is lost.
     */
    private boolean _allChannelsFetched;
    /**
     * Workflow cache keyed by workflow name.
     */
    private Ehcache _workflowCache;

    /**
     * The config and client are handed to the superclass, which builds and performs requests. All
     * caches stay null until their setters are called, and a null cache turns off caching for that
     * kind of object.
     */
    public CMRtcManagerImpl(XMLAPIConfig config, XMLAPIClient client) {
        super(config, client);
    }

    public void setAttributeCache(Ehcache attributeCache) {
        _attributeCache = attributeCache;
    }

    public void setChannelCache(Ehcache channelCache) {
        _channelCache = channelCache;
    }

    public void setObjClassCache(Ehcache objClassCache) {
        _objClassCache = objClassCache;
    }

    public void setWorkflowCache(Ehcache workflowCache) {
        _workflowCache = workflowCache;
    }

    public void setInstalledLocales(List<Locale> installedLocales) {
        _installedLocales = installedLocales;
    }

    /**
     * Empties the object class, workflow and channel caches, and removes only the non-eternal
     * attribute entries. Each removal fires the cache listeners registered in afterPropertiesSet,
     * so both completeness flags end up false and the next list call goes back to the server.
     */
    public synchronized void forget() {
        if (_objClassCache != null) {
            _objClassCache.removeAll();
        }
        if (_workflowCache != null) {
            _workflowCache.removeAll();
        }
        if (_attributeCache != null) {
            // internal attributes are cached as eternal and survive a forget
            for (Object key : _attributeCache.getKeysWithExpiryCheck()) {
                Element element = _attributeCache.getQuiet(key);
                // Only cacheInternalAttributes marks entries eternal, so this test keeps the
                // internal attributes and removes everything fetched from the server, including
                // the derived "channels" attribute.
                if (!element.isEternal()) {
                    _attributeCache.remove(element.getObjectKey());
                }
            }
        }
        if (_channelCache != null) {
            _channelCache.removeAll();
        }
    }

    /**
     * Creates a handle without touching the cache or the server. The class is resolved later,
     * through this manager.
     */
    public CMObjClassHandle getObjClassHandle(String objClassName) {
        return new CMObjClassHandle(this, objClassName);
    }

    /**
     * A cache hit returns the stored object without checking it against the server. A miss, or
     * having no cache at all, always leads to a server request.
     */
    public CMObjClass fetchObjClass(String objClassName) throws ObjClassDoesNotExistException,
            OifException {
        Element element = _objClassCache == null ? null : _objClassCache.get(objClassName);
        if (element == null) {
            return fetchAndCacheObjClass(objClassName);
        } else {
            return (CMObjClass) element.getObjectValue();
        }
    }

    public CMAttributeHandle getAttributeHandle(String attributeName) {
        return new CMAttributeHandle(this, attributeName);
    }

    /**
     * contentType and blob depend on an object class, so this overload rejects them and callers
     * must use the two-argument form. On a cache miss, the internal attributes are rebuilt and
     * searched by name before any server request. They are therefore found even with no cache
     * configured, and they are not put back into the cache here.
     */
    public synchronized CMAttribute fetchAttribute(String attributeName)
            throws AttributeDoesNotExistException, OifException {
        if (attributeName.equals("contentType")) {
            throw new IllegalArgumentException(
                "Cannot fetch the content type attribute. You must use " +
                    "fetchAttribute(String, ObjClassHandle) instead.");
        }
        if (attributeName.equals("blob")) {
            throw new IllegalArgumentException(
                "Cannot fetch the body attribute. You must use " +
                    "fetchAttribute(String, ObjClassHandle) instead.");
        }
        // A null cache behaves like a permanent miss.
        Element element = _attributeCache == null ? null : _attributeCache.get(attributeName);

        if (element == null) {
            for (CMMiniAttribute internal : createInternalAttributes()) {
                if (internal.getName().equals(attributeName)) {
                    return (CMAttribute) internal;
                }
            }
            return fetchAndCacheAttribute(attributeName);
        } else {
            return (CMAttribute) element.getObjectValue();
        }
    }

    /**
     * contentType and blob are built from the given class. Any other name must appear either among
     * the class's attribute handles (compared with a fresh handle for that name) or among the
     * internal names for the class's type. For example, "validFrom" on a TEMPLATE class that does
     * not list it fails here, because templates drop that internal name. A null class skips the
     * check and does a plain lookup by name.
     */
    public synchronized CMAttribute fetchAttribute(String attributeName, CMObjClass objClass)
            throws AttributeDoesNotExistException, OifException {
        if (attributeName.equals("contentType")) {
            return fetchContentTypeAttribute(objClass);
        } else if (attributeName.equals("blob")) {
            return fetchBodyAttribute(objClass);
        } else {
            if (objClass != null) {
                Collection<CMAttributeHandle> attributes = objClass.getAttributes();
                Collection<String> internalAttrs = getInternalAttributeNames(objClass.getType());
                CMAttributeHandle handle = getAttributeHandle(attributeName);
                if (!internalAttrs.contains(attributeName) && !attributes.contains(handle)) {
                    throw new AttributeDoesNotExistException(
                            "The field '" + attributeName +
                                    "' is not defined in the file format '" +
                                    objClass.getName() + "'.",
                            attributeName);
                }
            }
            return fetchAttribute(attributeName);
        }
    }

    /**
     * Names in SUPPORTED_INTERNAL_ATTRIBUTE_NAMES are kept because they are eternal, locally built
     * entries. The exception is "channels", which is derived from the channel list and must be
     * dropped so that it is rebuilt once the channels change.
     */
    public synchronized void forgetAttribute(String attributeName) {
        if (!SUPPORTED_INTERNAL_ATTRIBUTE_NAMES.contains(attributeName) ||
                attributeName.equals("channels")) {
            if (_attributeCache != null) {
                _attributeCache.remove(attributeName);
            }
        }
    }

    /**
     * The handle's identifier is used both as the server key and as the cache key for removal.
     */
    public synchronized void deleteAttribute(CMAttributeHandle handle) throws OifException {
        log("Deleting attribute with id " + handle.getIdentifier());

        CMAttributeAccessor accessor = new CMAttributeAccessor(getConfig(), getClient());
        try {
            accessor.delete(handle.getIdentifier());
        } catch (XMLAPIException ex) {
            throw new WrappedXMLAPIException(ex);
        } finally {
            // This sits in finally, so the cached entry is dropped even when the delete fails. The
            // next fetch then asks the server for the current state.
            forgetAttribute(handle.getIdentifier());
        }
    }

    /**
     * Every attribute in the reply is cached under its own name and added to the result. The
     * result never includes the internal attributes; fetchAllAttributes appends them.
     */
    List<CMMiniAttribute> fetchAttributes(Query query) throws OifException,
            AuthenticationFailedException, WrappedXMLAPIException {
        try {
            SimpleRequest request = createSimpleRequest("attribute", query, "get");
            addElementsForAttribute(request.getCommandElement());

            List<CMMiniAttribute> results = new ArrayList<CMMiniAttribute>();
            for (org.w3c.dom.Element e :
                performMultiValuedRequest(request, false)) {
                CMAttribute attribute = parseAttribute(e);
                if (_attributeCache != null) {
                    _attributeCache.put(new Element(attribute.getName(), attribute));
                }
                results.add(attribute);
            }
            // Only an unrestricted query can prove the cache complete. The cache is checked again
            // after the puts, because an entry evicted during the loop (for example, one pushed
            // out when the cache hit its size limit) must keep the flag false.
            if (!query.hasRestriction()) {
                if (_attributeCache != null && attributeCacheHoldsAll(results) &&
                        attributeCacheHoldsAll(createInternalAttributes())) {
                    _allAttributesFetched = true;
                }
            }
            return results;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * A cached entry with a null value is treated as a miss. The fallback scans the full list,
     * which may mean an unrestricted server request, and the method throws if the name is still
     * not found.
     */
    public CMMiniAttribute fetchMiniAttribute(String name)
            throws AttributeDoesNotExistException, OifException {
        Element element = _attributeCache == null ? null : _attributeCache.get(name);

        if (element != null) {
            CMMiniAttribute attr = (CMMiniAttribute) element.getObjectValue();
            if (attr != null) {
                return attr;
            }
        }
        for (CMMiniAttribute attr : fetchAllMiniAttributes()) {
            if (attr.getName().equals(name)) {
                return attr;
            }
        }
        throw new AttributeDoesNotExistException("The attribute '" + name +
                "' does not exist.", name);
    }

    /**
     * Lets package code force or clear the completeness flag, for example to make
     * fetchAllMiniAttributes go back to the server.
     */
    void setAllAttributesFetched(boolean allAttributesFetched) {
        _allAttributesFetched = allAttributesFetched;
    }

    /**
     * Requires a non-null attribute cache; both callers check for that first. An empty list counts
     * as fully held.
     */
    private boolean attributeCacheHoldsAll(List<CMMiniAttribute> attributes) {
        for (CMMiniAttribute a : attributes) {
            if (!_attributeCache.isKeyInCache(a.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * While the flag is set, the list is built purely from cache entries. It then already includes
     * the internal attributes, because they were checked when the flag was set and they never
     * expire. The flag is only ever set with a non-null cache, so the cache can be used without a
     * null check here.
     */
    public synchronized List<CMMiniAttribute> fetchAllMiniAttributes() throws
            AttributeDoesNotExistException, OifException {
        if (_allAttributesFetched) {
            List<CMMiniAttribute> allMiniAttributes = new ArrayList<CMMiniAttribute>();
            // getKeys can still return keys that expire before the get below. get returns null for
            // those, and the whole list is then fetched again rather than returned short.
            for (Object key : _attributeCache.getKeys()) {
                Element element = _attributeCache.get(key);

                if (element == null) {
                    return fetchAllAttributes();
                }
                allMiniAttributes.add((CMMiniAttribute) element.getObjectValue());
            }
            return allMiniAttributes;
        } else {
            return fetchAllAttributes();
        }
    }

    /**
     * The unrestricted MapQuery lets fetchAttributes set the completeness flag. The internal
     * attributes are appended so that this result has the same members as a list built from the
     * cache.
     */
    private List<CMMiniAttribute> fetchAllAttributes() throws OifException,
            AuthenticationFailedException, WrappedXMLAPIException {
        List<CMMiniAttribute> allMiniAttributes = fetchAttributes(new MapQuery("attribute"));
        allMiniAttributes.addAll(createInternalAttributes());
        return allMiniAttributes;
    }

    public synchronized CMWorkflowHandle getWorkflowHandle(String workflowName) {
        return new CMWorkflowHandle(this, workflowName);
    }

    /**
     * Drops one cached workflow so the next fetchWorkflow asks the server again.
     */
    public synchronized void forgetWorkflow(String workflowName) {
        if (_workflowCache != null) {
            _workflowCache.remove(workflowName);
        }
    }

    /**
     * Same cache-first pattern as fetchObjClass. The cached object is returned as is, and a miss
     * goes through fetchAndCacheWorkflow.
     */
    public synchronized CMWorkflow fetchWorkflow(String workflowName)
            throws WorkflowDoesNotExistException, OifException {
        Element element = _workflowCache == null ? null : _workflowCache.get(workflowName);

        if (element == null) {
            return fetchAndCacheWorkflow(workflowName);
        } else {
            return (CMWorkflow) element.getObjectValue();
        }
    }

    /**
     * A null query becomes an unrestricted workflow query. Each parsed workflow is cached under
     * its own name, and the caller receives handles rather than the workflow objects.
     */
    public synchronized List<CMWorkflowHandle> fetchWorkflowHandles(Query query) throws
            OifException {
        if (query == null) {
            query = new MapQuery("workflow");
        }
        try {
            SimpleRequest request = createSimpleRequest("workflow", query, "get");
            org.w3c.dom.Element commandElement = request.getCommandElement();
            addElementsForWorkflow(commandElement);

            List<CMWorkflowHandle> results = new ArrayList<CMWorkflowHandle>();
            for (org.w3c.dom.Element e : performMultiValuedRequest(request, false)) {
                CMWorkflow w = parseWorkflow(e);
                if (_workflowCache != null) {
                    _workflowCache.put(new Element(w.getName(), w));
                }
                results.add(new CMWorkflowHandle(this, w.getName()));
            }
            return results;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * With English and German installed, for example, a call for "title" adds two title elements,
     * one with lang "en" and one with lang "de". _installedLocales must be set before any request
     * is built; an empty list adds no elements.
     */
    protected void addMultiLanguageElements(org.w3c.dom.Element parent, String name) {
        for (Locale l : _installedLocales) {
            org.w3c.dom.Element e = XMLAPIUtils.addElement(parent, name);
            e.setAttribute("lang", l.getLanguage());
        }
    }

    /**
     * The result has the same order and size as the names. The handles are only created here, not
     * resolved.
     */
    private List<CMAttributeHandle> wrapAttributeNames(List<String> names) {
        List<CMAttributeHandle> results = new ArrayList<CMAttributeHandle>(names.size());
        for (String name : names) {
            results.add(new CMAttributeHandle(this, name));
        }
        return results;
    }

    /**
     * Requests exactly the fields that parseWorkflow reads back: name, enabled state, and
     * localized title and display title.
     */
    private void addElementsForWorkflow(org.w3c.dom.Element element) {
        XMLAPIUtils.addElement(element, "name");
        XMLAPIUtils.addElement(element, "isEnabled");
        addMultiLanguageElements(element, "title");
        addMultiLanguageElements(element, "displayTitle");
    }

    /**
     * The attributeGroups part is a template with a single attributeGroup element. It names the
     * fields wanted for every group, which parseAttributeGroup then reads from each group in the
     * reply.
     */
    private void addElementsForObjClass(org.w3c.dom.Element element) {
        XMLAPIUtils.addElement(element, "name");
        XMLAPIUtils.addElement(element, "objType");
        addMultiLanguageElements(element, "title");
        addMultiLanguageElements(element, "displayTitle");
        XMLAPIUtils.addElement(element, "contentTypes");
        XMLAPIUtils.addElement(element, "attributes");
        XMLAPIUtils.addElement(element, "mandatoryAttributes");

        org.w3c.dom.Element attributeGroups = XMLAPIUtils.addElement(element, "attributeGroups");
        org.w3c.dom.Element attributeGroup = XMLAPIUtils.addElement(attributeGroups,
            "attributeGroup");
        XMLAPIUtils.addElement(attributeGroup, "name");
        XMLAPIUtils.addElement(attributeGroup, "isDefaultGroup");
        XMLAPIUtils.addElement(attributeGroup, "index");
        addMultiLanguageElements(attributeGroup, "title");
        XMLAPIUtils.addElement(attributeGroup, "attributes");

        XMLAPIUtils.addElement(element, "bodyTemplateName");
        XMLAPIUtils.addElement(element, "availableBlobEditors");
    }

    /**
     * A null reply element means the class does not exist on the server, so any stale cache entry
     * is removed before throwing. Server and transport failures of type XMLAPIException are
     * wrapped in WrappedXMLAPIException. The result is cached under the name that was asked for.
     */
    protected CMObjClass fetchAndCacheObjClass(String objClassName)
            throws ObjClassDoesNotExistException, OifException {
        try {
            SimpleRequest request = createSimpleRequest("objClass", "name", objClassName, "get");
            addElementsForObjClass(request.getCommandElement());
            org.w3c.dom.Element element = performSingleValuedRequest(request, false);

            if (element == null) {
                if (_objClassCache != null) {
                    _objClassCache.remove(objClassName);
                }
                throw new ObjClassDoesNotExistException(
                    "The object class '" + objClassName + "' does not exist.",
                    objClassName);
            }
            CMObjClass result = parseObjClass(element);
            if (_objClassCache != null) {
                _objClassCache.put(new Element(objClassName, result));
            }
            return result;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * A missing required child, such as title or attributeGroups, raises ElementNotFoundException.
     * It is logged with the element and turned into an XMLAPISyntaxException that keeps the
     * original as its cause.
     */
    private CMObjClass parseObjClass(org.w3c.dom.Element element) throws XMLAPISyntaxException {
        try {
            String name = XMLAPIUtils.processElementAsString(element, "name");
            CMObjectType type = CMObjectType.getType(
                XMLAPIUtils.processElementAsString(element, "objType"));
            LocalizedText title = new LocalizedText("");
            title.parseXml(XmlUtil.getExistingChild(element, "title"), "title");
            LocalizedText displayTitle = new LocalizedText();
            displayTitle.parseXml(XmlUtil.getExistingChild(element, "displayTitle"),
                "displayTitle");

            String bodyTemplateName = XMLAPIUtils.processElementAsString(element,
                "bodyTemplateName");
            // An empty template name is stored as null, so callers only have to test for null.
            if (bodyTemplateName != null && bodyTemplateName.length() == 0) {
                bodyTemplateName = null;
            }

            List<String> contentTypes = XMLAPIUtils.processElementAsList(element, "contentTypes");

            List<String> attributeNames = XMLAPIUtils.processElementAsList(element, "attributes");
            List<String> mandatoryAttributeNames = XMLAPIUtils.processElementAsList(element,
                "mandatoryAttributes");

            // Unknown editor names are dropped here, so the class may list fewer body editors than
            // the server sent.
            Collection<CMEditFieldSpec> bodyEditors = editorSpecsFromElement(element);

            List<AttributeGroup> attributeGroups = new ArrayList<AttributeGroup>(5);
            org.w3c.dom.Element attributeGroupsElement = XmlUtil.getExistingChild(element,
                "attributeGroups");
            // Every element child of attributeGroups is parsed as a group, in document order.
            for (org.w3c.dom.Element groupElement =
                XmlUtil.getFirstElementChild(attributeGroupsElement);
                 groupElement != null;
                 groupElement = XmlUtil.getNextElementSibling(groupElement)) {
                attributeGroups.add(parseAttributeGroup(groupElement));
            }

            return new CMObjClass(name, type, title, displayTitle,
                wrapAttributeNames(attributeNames), wrapAttributeNames(mandatoryAttributeNames),
                attributeGroups, bodyTemplateName, bodyEditors, contentTypes);
        } catch (ElementNotFoundException inner) {
            _log.error("XML element content error: " + inner.getMessage() + "\n" + element);
            XMLAPISyntaxException outer = new XMLAPISyntaxException(inner.getMessage());
            outer.initCause(inner);
            throw outer;
        }
    }

    /**
     * Each name is mapped by createEditFieldSpec. Unknown names are logged and skipped, so
     * ["htmlEditor", "fooEditor"] yields a single spec.
     */
    private static Collection<CMEditFieldSpec> editorSpecsFromElement(org.w3c.dom.Element element) throws
            XMLAPISyntaxException {
        List<String> bodyEditorNames = XMLAPIUtils.processElementAsList(element,
            "availableBlobEditors");
        Collection<CMEditFieldSpec> bodyEditors = new ArrayList<CMEditFieldSpec>();
        for (String editor : bodyEditorNames) {
            CMEditFieldSpec spec = createEditFieldSpec(editor);
            if (spec == null) {
                _log.error("Unknown blob editor: " + editor);
            } else {
                bodyEditors.add(spec);
            }
        }
        return bodyEditors;
    }

    /**
     * The title is constructed with the group name before parsing, where the other parsers start
     * from an empty string. The index child is required and decoded as an integer.
     */
    private CMAttributeGroup parseAttributeGroup(org.w3c.dom.Element element)
            throws XMLAPISyntaxException {
        try {
            String name = XMLAPIUtils.processElementAsString(element, "name");
            Boolean isDefaultGroupBoolean = XMLAPIUtils.processElementAsBoolean(element,
                "isDefaultGroup");
            // An absent isDefaultGroup value is treated as false.
            boolean isDefaultGroup = isDefaultGroupBoolean != null ? isDefaultGroupBoolean :
                false;
            int index = XMLAPIDecoder.decodeInteger(XmlUtil.getExistingChild(element, "index"));
            LocalizedText title = new LocalizedText(name);
            title.parseXml(XmlUtil.getExistingChild(element, "title"), "title");
            List<String> attributeNames = XMLAPIUtils.processElementAsList(element, "attributes");

            return new CMAttributeGroup(name, title, isDefaultGroup, index,
                wrapAttributeNames(attributeNames));
        } catch (ElementNotFoundException e1) {
            _log.error("XML element content error: " + e1.getMessage() + "\n" + element);
            XMLAPISyntaxException e2 = new XMLAPISyntaxException(e1.getMessage());
            e2.initCause(e1);
            throw e2;
        }
    }

    /**
     * "channels" is not requested as an attribute. It is built from the channel list, which may
     * come from the channel cache. Every other name needs a server request, and a null reply
     * removes any stale entry and throws. The result is cached under the requested name, so a
     * derived "channels" entry exists only once this method has run.
     */
    protected CMAttribute fetchAndCacheAttribute(String attributeName)
            throws AttributeDoesNotExistException, OifException {
        try {
            CMAttribute result = null;
            if ("channels".equals(attributeName)) {
                result = CMAttributeFactory.createChannelsAttribute(fetchAndCacheChannels());
            } else {
                SimpleRequest request = createSimpleRequest("attribute", "name", attributeName,
                    "get");
                addElementsForAttribute(request.getCommandElement());
                org.w3c.dom.Element element = performSingleValuedRequest(request, false);
                if (element == null) {
                    if (_attributeCache != null) {
                        _attributeCache.remove(attributeName);
                    }
                    throw new AttributeDoesNotExistException("The attribute '" + attributeName +
                            "' does not exist.", attributeName);
                }
                result = parseAttribute(element);
            }
            if (_attributeCache != null) {
                _attributeCache.put(new Element(attributeName, result));
            }
            return result;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Unlike fetchWorkflowHandles, the query is used as given. Each parsed class is cached under
     * its own name, and the caller receives handles.
     */
    public synchronized List<CMObjClassHandle> fetchObjClassHandles(Query query)
            throws OifException {
        try {
            SimpleRequest request = createSimpleRequest("objClass", query, "get");
            addElementsForObjClass(request.getCommandElement());
            List<CMObjClassHandle> results = new ArrayList<CMObjClassHandle>();
            for (org.w3c.dom.Element e : performMultiValuedRequest(request, false)) {
                CMObjClass c = parseObjClass(e);
                if (_objClassCache != null) {
                    _objClassCache.put(new Element(c.getName(), c));
                }
                results.add(new CMObjClassHandle(this, c.getName()));
            }
            return results;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Requests the fields that parseAttribute reads, with the three text fields in every installed
     * language.
     */
    private void addElementsForAttribute(org.w3c.dom.Element element) {
        XMLAPIUtils.addElement(element, "name");
        XMLAPIUtils.addElement(element, "type");
        XMLAPIUtils.addElement(element, "isSearchableInCM");
        XMLAPIUtils.addElement(element, "editFieldSpec");
        addMultiLanguageElements(element, "title");
        addMultiLanguageElements(element, "displayTitle");
        addMultiLanguageElements(element, "helpText");
    }

    /**
     * Reads name, type, three localized texts, the searchable flag and any edit field spec, then
     * lets CMAttributeFactory choose the concrete attribute from the type. Missing required
     * children end in an XMLAPISyntaxException, as in the other parsers.
     */
    CMAttribute parseAttribute(org.w3c.dom.Element element) throws XMLAPISyntaxException {
        try {
            String name = XMLAPIUtils.processElementAsString(element, "name");
            String type = XMLAPIUtils.processElementAsString(element, "type");
            LocalizedText title = new LocalizedText("");
            title.parseXml(XmlUtil.getExistingChild(element, "title"), "title");
            LocalizedText displayTitle = new LocalizedText();
            displayTitle.parseXml(XmlUtil.getExistingChild(element, "displayTitle"),
                "displayTitle");
            LocalizedText helpText = new LocalizedText(true);
            helpText.parseXml(XmlUtil.getExistingChild(element, "helpText"), "helpText");
            boolean isSearchableInCM = XMLAPIUtils.processElementAsBoolean(element,
                "isSearchableInCM");
            List<CMEditFieldSpec> specs = unmarshalEditFieldSpecs(element);
            return CMAttributeFactory.createAttribute(name, type, title, displayTitle, helpText,
                isSearchableInCM, specs);
        } catch (ElementNotFoundException inner) {
            _log.error("XML element content error: " + inner.getMessage() + "\n" + element);
            XMLAPISyntaxException outer = new XMLAPISyntaxException(inner.getMessage());
            outer.initCause(inner);
            throw outer;
        }
    }

    /**
     * Returns either an empty list, when there is no editFieldSpec child, or exactly one spec
     * decoded from that child's map.
     */
    List<CMEditFieldSpec> unmarshalEditFieldSpecs(org.w3c.dom.Element attributeElement)
            throws XMLAPISyntaxException {
        org.w3c.dom.Element specElement = XmlUtil.getChild(attributeElement, "editFieldSpec");
        if (specElement == null) {
            return Collections.emptyList();
        }
        Map<String, Object> decoded = XMLAPIDecoder.decodeMap(specElement);
        // empty list values are decoded as null or empty string
        for (String listKey : Collections.singletonList("values")) {
            if (decoded.containsKey(listKey)) {
                Object values = decoded.get(listKey);
                if (values == null || "".equals(values)) {
                    decoded.put(listKey, Collections.emptyList());
                }
            }
        }
        return Collections.singletonList(CMAttributeFactory.createEditFieldSpec(decoded));
    }

    /**
     * While the completeness flag is set, the list is built from the channel cache without a
     * server request. If any key has expired by the time it is read, the full list is fetched
     * instead.
     */
    protected List<CMChannel> fetchAndCacheChannels() throws OifException {
        if (_allChannelsFetched) {
            List<CMChannel> channels = new ArrayList<CMChannel>();
            for (Object key : _channelCache.getKeys()) {
                Element element = _channelCache.get(key);

                if (element == null) {
                    return fetchAllChannels();
                }
                channels.add((CMChannel) element.getObjectValue());
            }
            return channels;
        } else {
            return fetchAllChannels();
        }
    }

    /**
     * Every channel in the reply is cached and its name recorded. After the loop, the cache is
     * checked for all those names before the flag is set, so an entry evicted during the loop
     * keeps the flag false. An empty reply sets the flag with an empty list.
     */
    private List<CMChannel> fetchAllChannels()
            throws OifException, AuthenticationFailedException, WrappedXMLAPIException {
        try {
            List<CMChannel> channels = new ArrayList<CMChannel>();
            List<String> names = new ArrayList<String>();
            SimpleRequest request = createSimpleRequest("channel", new MapQuery("channel"), "get");
            org.w3c.dom.Element commandElement = request.getCommandElement();
            XMLAPIUtils.addElement(commandElement, "name");
            addMultiLanguageElements(commandElement, "title");

            for (org.w3c.dom.Element channelElement : performMultiValuedRequest(request, false)) {
                try {
                    String name = XMLAPIUtils.processElementAsString(channelElement, "name");
                    LocalizedText title = new LocalizedText();
                    title.parseXml(
                        XmlUtil.getExistingChild(channelElement, "title"), "title");
                    CMChannel channel = new CMChannel(name, title);
                    channels.add(channel);
                    names.add(name);

                    if (_channelCache != null) {
                        _channelCache.put(new Element(name, channel));
                    }
                } catch (ParseException inner) {
                    OifException outer = new OifException(inner.getMessage());
                    outer.initCause(inner);
                    throw outer;
                }
            }
            if (_channelCache != null && channelCacheHoldsAll(names)) {
                _allChannelsFetched = true;
            }
            return channels;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Requires a non-null channel cache; the only caller checks for that first. An empty list
     * counts as fully held.
     */
    private boolean channelCacheHoldsAll(List<String> names) {
        for (String name : names) {
            if (!_channelCache.isKeyInCache(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null reply removes any stale cache entry and throws WorkflowDoesNotExistException. A
     * parsed workflow is cached under the requested name and returned.
     */
    protected CMWorkflow fetchAndCacheWorkflow(String workflowName)
            throws WorkflowDoesNotExistException, OifException {
        try {
            SimpleRequest request = createSimpleRequest("workflow", "name", workflowName, "get");
            org.w3c.dom.Element commandElement = request.getCommandElement();
            addElementsForWorkflow(commandElement);

            org.w3c.dom.Element element = performSingleValuedRequest(request, false);
            CMWorkflow workflow = null;

            if (element == null) {
                if (_workflowCache != null) {
                    _workflowCache.remove(workflowName);
                }
                throw new WorkflowDoesNotExistException(
                    "The workflow '" + workflowName + "' does not exist.",
                    workflowName);
            } else {
                workflow = parseWorkflow(element);
            }

            if (workflow == null) {
                throw new WorkflowDoesNotExistException(
                    "The workflow '" + workflowName + "' does not exist.",
                    workflowName);
            } else if (_workflowCache != null) {
                _workflowCache.put(new Element(workflowName, workflow));
            }

            return workflow;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Reads the same four fields that addElementsForWorkflow requested. A missing child is logged
     * and rethrown as an XMLAPISyntaxException with the original as its cause.
     */
    private CMWorkflow parseWorkflow(org.w3c.dom.Element element) throws
            XMLAPISyntaxException {
        try {
            String name =
                XMLAPIUtils.processElementAsString(element, "name");
            LocalizedText title =
                new LocalizedText("");
            title.parseXml(XmlUtil.getExistingChild(element, "title"), "title");
            LocalizedText displayTitle =
                new LocalizedText();
            displayTitle.parseXml(XmlUtil.getExistingChild(element, "displayTitle"),
                "displayTitle");
            boolean isEnabled =
                XMLAPIUtils.processElementAsBoolean(element, "isEnabled");
            return new CMWorkflow(name, title, displayTitle, isEnabled);
        } catch (ElementNotFoundException inner) {
            _log.error("XML element content error: " + inner.getMessage() + "\n" +
                element);
            XMLAPISyntaxException outer =
                new XMLAPISyntaxException(inner.getMessage());
            outer.initCause(inner);
            throw outer;
        }
    }

    /**
     * The body attribute depends entirely on the object class, so a null class gives a null
     * attribute instead of an exception.
     */
    protected CMAttribute fetchBodyAttribute(CMObjClass objClass) {
        if (objClass == null) {
            return null;
        } else {
            return CMAttributeFactory.createBodyAttribute(objClass);
        }
    }

    /**
     * Loaded once from the "content.mimeTypes" system configuration, copied and made unmodifiable.
     * If the load fails, the field stays null and the next call tries again. A ParseException
     * becomes an OifException carrying only the message.
     */
    public Map<String, String> fetchMimeTypeMap() throws OifException {
        if (_mimeTypeByContentType == null) {
            try {
                XmlConfig contentTypes =
                    new SystemConfigAccessor(getConfig(), getClient()).getElements(
                        "content.mimeTypes");
                _mimeTypeByContentType = Collections.unmodifiableMap(
                    new HashMap<String, String>(contentTypes.getMap()));
            } catch (ParseException e) {
                throw new OifException(e.getMessage());
            } catch (XMLAPIException e) {
                throw new WrappedXMLAPIException(e);
            }
        }
        return _mimeTypeByContentType;
    }

    /**
     * Without a class, the allowed values are every configured content type, meaning the MIME
     * map's keys in HashMap order. With a class, they are that class's own content type list.
     */
    protected CMAttribute fetchContentTypeAttribute(CMObjClass objClass) throws OifException {
        List<String> values;
        if (objClass == null) {
            List<String> allContentTypes = Collections.unmodifiableList(
                new ArrayList<String>(fetchMimeTypeMap().keySet()));
            values = allContentTypes;
        } else {
            values = objClass.getContentTypes();
        }

        return CMAttributeFactory.createContentTypeAttribute(values);
    }

    public synchronized String toString() {
        return "CMRtcManager: object class cache: " + _objClassCache +
            ", attribute cache: " + _attributeCache + ", _channelCache" +
            _channelCache;
    }

    /**
     * Runs after the setters. It registers completeness and logging listeners on each configured
     * cache, then stores the internal attributes as eternal entries. Those puts do not touch the
     * completeness flags, because notifyElementPut does nothing.
     */
    public void afterPropertiesSet() {
        if (_attributeCache != null) {
            _attributeCache.getCacheEventNotificationService().registerListener(
                new CacheCompleteListener(_attributeCache) {
                    // Any lost attribute entry means a list built from the cache could be short,
                    // so the next fetchAllMiniAttributes goes back to the server.
                    protected void markIncomplete(boolean multipleElements) {
                        _allAttributesFetched = false;
                    }
                });
            _attributeCache.getCacheEventNotificationService().registerListener(
                new CacheLogger(_log, "attribute"));
        }
        if (_objClassCache != null) {
            _objClassCache.getCacheEventNotificationService().registerListener(
                new CacheLogger(_log, "objClass"));
        }
        if (_workflowCache != null) {
            _workflowCache.getCacheEventNotificationService().registerListener(
                new CacheLogger(_log, "workflow"));
        }
        if (_channelCache != null) {
            _channelCache.getCacheEventNotificationService().registerListener(
                new CacheCompleteListener(_channelCache) {
                    protected void markIncomplete(boolean multipleElements) {
                        _allChannelsFetched = false;
                        // When a single channel is evicted, expires or is removed, the derived
                        // "channels" attribute is dropped too. That removal then fires the
                        // attribute listener and clears _allAttributesFetched. A removeAll passes
                        // true and skips this step.
                        if (!multipleElements) {
                            forgetAttribute("channels");
                        }
                    }
                });

            _channelCache.getCacheEventNotificationService().registerListener(
                new CacheLogger(_log, "channel"));
        }

        if (_attributeCache != null) {
            cacheInternalAttributes(createInternalAttributes());
        }
    }

    /**
     * Eternal entries neither expire nor get removed by forget, so the internal attributes stay
     * available for as long as the cache lives.
     */
    private void cacheInternalAttributes(List<CMMiniAttribute> internalAttributes) {
        for (CMMiniAttribute a : internalAttributes) {
            Element element = new Element(a.getName(), a);
            element.setEternal(true);
            _attributeCache.put(element);
        }
    }

    /**
     * Builds a new list of ten attributes on every call: eight from CMAttributeFactory, plus blob
     * and contentType, which use the same localized message as both title and display title.
     * "channels" is not among them.
     */
    private List<CMMiniAttribute> createInternalAttributes() {
        List<CMMiniAttribute> internalAttributes = new ArrayList<CMMiniAttribute>();
        internalAttributes.add(CMAttributeFactory.createTitleAttribute());
        internalAttributes.add(CMAttributeFactory.createValidFromAttribute());
        internalAttributes.add(CMAttributeFactory.createValidUntilAttribute());
        internalAttributes.add(CMAttributeFactory.createTextLinksAttribute());
        internalAttributes.add(CMAttributeFactory.createNameAttribute());
        internalAttributes.add(CMAttributeFactory.createMimeTypeAttribute());
        internalAttributes.add(CMAttributeFactory.createLastChangedAttribute());
        internalAttributes.add(CMAttributeFactory.createWorkflowNameAttribute());
        LocalizedString body = new LocalizedMessage("attribute.body_title",
            "com.belbelio.libs.oif.cm.localizer");
        internalAttributes.add(new CMMiniAttributeImpl(
            "blob", body, body, true));
        LocalizedString contentType = new LocalizedMessage("attribute.contentType_title",
            "com.belbelio.libs.oif.cm.localizer");
        internalAttributes.add(new CMMiniAttributeImpl(
            "contentType", contentType, contentType, true));
        return internalAttributes;
    }

    /**
     * Reports when a cache may no longer hold every element that was fetched into it.
     */
    private static abstract class CacheCompleteListener implements CacheEventListener {
        /**
         * The listener compares each event's cache with this one, so events from any other cache
         * are ignored.
         */
        private final Ehcache _cache;

        protected CacheCompleteListener(Ehcache cache) {
            _cache = cache;
        }

        /**
         * Receives true when many entries are lost at once (removeAll or dispose), and false when
         * a single element is evicted, expires or is removed.
         */
        protected abstract void markIncomplete(boolean multipleElements);

        /**
         * Disposal means the cache contents can no longer be relied on, so it is reported as a
         * multi-element loss.
         */
        public void dispose() {
            markIncomplete(true);
        }

        public void notifyElementEvicted(Ehcache cache, Element element) {
            if (cache == _cache) {
                markIncomplete(false);
            }
        }

        public void notifyElementExpired(Ehcache cache, Element element) {
            if (cache == _cache) {
                markIncomplete(false);
            }
        }

        /**
         * Adding an entry never makes a cache less complete, so puts are ignored.
         */
        public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
        }

        public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
            if (cache == _cache) {
                markIncomplete(false);
            }
        }

        /**
         * Updates replace a value without losing a key, so completeness is unchanged.
         */
        public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
        }

        public void notifyRemoveAll(Ehcache cache) {
            if (cache == _cache) {
                markIncomplete(true);
            }
        }

        /**
         * Public and delegating to Object.clone. Because this class does not implement Cloneable,
         * the call throws CloneNotSupportedException.
         */
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Returns null for any name other than the three known editors; editorSpecsFromElement logs
     * and skips such names.
     */
    public static CMEditFieldSpec createEditFieldSpec(String editor) {
        if ("htmlEditor".equals(editor)) {
            return new CMHtmlEditorSpec();
        } else if ("internalEditor".equals(editor)) {
            return new CMInternalEditorSpec();
        } else if ("tinymceEditor".equals(editor)) {
            return new CMTinymceEditorSpec();
        }
        return null;
    }

    /**
     * Starts from SUPPORTED_INTERNAL_ATTRIBUTE_NAMES in its own order and always removes
     * "workflowName". For TEMPLATE it also removes "channels", "validFrom" and "validUntil", so a
     * template class must list those names itself for fetchAttribute to accept them. The returned
     * set is an unmodifiable copy.
     */
    static final Set<String> getInternalAttributeNames(CMObjectType objectType) {
        Set<String> result = new LinkedHashSet<String>(SUPPORTED_INTERNAL_ATTRIBUTE_NAMES);
        result.remove("workflowName");
        if (CMObjectType.TEMPLATE.equals(objectType)) {
            result.remove("channels");
            result.remove("validFrom");
            result.remove("validUntil");
        }
        return Collections.unmodifiableSet(result);
    }
}
