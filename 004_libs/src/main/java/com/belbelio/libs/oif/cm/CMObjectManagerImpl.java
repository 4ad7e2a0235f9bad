/*
 * Connects callers to a remote CM server over the XML API and keeps micro, mini and full objects,
 * contents, links, tasks and permissions in a CMObjectCache. Read methods check the cache first.
 * On a miss they build a SimpleRequest that names exactly the fields wanted, send it through the
 * client, parse the returned elements into model objects and store them. Write methods send a
 * command and then forget or refresh the affected cache entries, often including mirrors, so the
 * next read reloads them from CM. Parsing resolves logins, groups, object classes and workflows
 * through the user, live-group and rtc managers, so these must be set or inherited from a parent
 * manager before any fetch. XMLAPIException is wrapped in WrappedXMLAPIException, and missing
 * entities surface as typed does-not-exist exceptions.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.jif.cm.CMConstants;
import com.belbelio.libs.jif.cm.CMContentAccessor;
import com.belbelio.libs.jif.cm.CMObjectAccessor;
import com.belbelio.libs.oif.AuthenticationFailedException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.util.PathUtils;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents an object manager. It implements some caching strategies, it also asks CM.
 */
public class CMObjectManagerImpl extends AbstractManager implements CMConstants, CMObjectManager {
    /**
     * Used by normalizePath so that paths given to fetchObjectHandleByPath match the form under
     * which the cache stores objects. It is copied from the parent manager when there is one;
     * otherwise setIndexFilename must supply it.
     */
    private String _indexFilename;
    /**
     * Resolves group names only for the live-server read permission in
     * convertGroupNamesToGroupHandles. All other group names go through _userManager.
     */
    private CMGroupManager _liveGroupManager;
    /**
     * Final cache for this manager. The constructor builds it around the given Ehcache and, when a
     * parent manager exists, the parent's cache.
     */
    private final CMObjectCache _cache;
    /**
     * Resolves object class and workflow names to handles during parsing. parseAndCacheObject
     * calls it without a null check for every non-micro object, so it must be set before objects
     * are fetched.
     */
    private CMRtcManager _rtcManager;
    /**
     * Resolves logins and group names to handles. getCurrentUser also depends on it, and many
     * request builders call getCurrentUser, so it must be set before the first request.
     */
    private CMUserManager _userManager;
    private static Log _log = LogFactory.getLog(CMObjectManagerImpl.class);
    /**
     * Appended to an attribute name to request and read that attribute's display value next to its
     * raw value. For example, attribute "title" is requested as both "title" and
     * "title.displayValue".
     */
    private static final String DISPLAY_VALUE_SUFFIX = ".displayValue";

    /**
     * With a parent manager, the index filename and the user, live-group and rtc managers are
     * inherited at construction. Without one, callers must use the setters before fetching.
     */
    public CMObjectManagerImpl(XMLAPIConfig config, XMLAPIClient cmClient,
            CMObjectManager parentManager, Ehcache cache) {
        super(config, cmClient);
        // The parent's cache is passed to CMObjectCache only when a parent exists; otherwise null
        // is passed.
        _cache = new CMObjectCache(cache,
                parentManager ==  null ? null : parentManager.getCache());
        if (parentManager != null) {
            _indexFilename = parentManager.getIndexFilename();
            _userManager = parentManager.getUserManager();
            _liveGroupManager = parentManager.getLiveGroupManager();
            _rtcManager = parentManager.getRtcManager();
        }
    }

    /** 
     * {@inheritDoc}
     */
     public void setLiveGroupManager(CMGroupManager liveUserManager) {
        // Stored for the live-server read permission conversion in
        // convertGroupNamesToGroupHandles.
        _liveGroupManager = liveUserManager;
    }

    /** 
     * {@inheritDoc}
     */
     public void setRtcManager(CMRtcManager rtcManager) {
        // Replaces the manager used to resolve object class and workflow names during parsing.
        _rtcManager = rtcManager;
    }

    /** 
     * {@inheritDoc}
     */
     public void setUserManager(CMUserManager userManager) {
        // Replaces the manager used for logins, group names and the current user.
        _userManager = userManager;
    }

    /**
     * {@inheritDoc}
     */
    public void setClient(XMLAPIClient client) {
        // Only delegates to the superclass; accessors created afterwards use the new client,
        // because each method builds its request from getClient() at call time.
        super.setClient(client);
    }

    /** 
     * {@inheritDoc}
     */
     public void commit(CMObjectHandle object, String comment) throws OifException {
        // Like every workflow action here, this sends the command and a refetch of the object in
        // one payload, re-caches the fresh object and then forgets mirrors.
        performWorkflowAction(object, "commit", comment, null, null);
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMLinkHandle createLink(CMContentHandle source, String attribute,
            CMModifiableLinkData data) throws OifException {
        // The command is addressed to the source content, not to a link, because the link does not
        // exist yet. The add-link command name comes from CMContentAccessor.
        SimpleRequest request = createSimpleRequest("content", "id", source.getIdentifier(),
                CMContentAccessor.CMD_ADD_LINK_TO);
        Element commandElement = request.getCommandElement();
        // Fills attribute, destination, title, target and position from data into the same command
        // element.
        fillCreateLinkCommandElement(commandElement, attribute, data);

        try {
            // A null element is taken to mean the server returned no link, and the method returns
            // null instead of throwing.
            Element linkElement = performSingleValuedRequest(request, "link", false);
            if (linkElement == null)
                return null;

            // Only the new id is read. The link itself is not cached here, so the first fetchLink
            // for it goes to CM.
            String linkId = XMLAPIUtils.processElementAsString(linkElement, "id");
            return getLinkHandle(linkId);
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Static, so it can fill a command element that belongs to any request document. Elements are
     * appended in the order attribute, destinationUrl, title, target, position. Attribute, title
     * and target are left out when null. destinationUrl and position are always sent, and
     * data.getUri() must not be null because toString is called on it.
     */
    static void fillCreateLinkCommandElement(
        Element commandElement, String attribute,
        CMModifiableLinkData data)
    {
        // New elements must be created by the document that owns the command element, otherwise
        // DOM rejects appending them.
        Document doc = commandElement.getOwnerDocument();
        if (attribute != null) {
            Element attributeElement = doc.createElement("attribute");
            XMLAPIEncoder.encodeString(attribute, attributeElement);
            commandElement.appendChild(attributeElement);
        }
        Element urlElement = doc.createElement("destinationUrl");
        XMLAPIEncoder.encodeString(data.getUri().toString(), urlElement);
        commandElement.appendChild(urlElement);

        String title = data.getTitle();
        if (title != null) {
            Element titleElement = doc.createElement("title");
            XMLAPIEncoder.encodeString(title, titleElement);
            commandElement.appendChild(titleElement);
        }
        String targetFrame = data.getTargetFrame();
        if (targetFrame != null) {
            Element targetElement = doc.createElement("target");
            XMLAPIEncoder.encodeString(targetFrame, targetElement);
            commandElement.appendChild(targetElement);
        }
        // Position is always sent. It is encoded as an Integer; for example, position 3 becomes an
        // integer element with value 3.
        Element element = doc.createElement("position");
        commandElement.appendChild(element);
        XMLAPIEncoder.encodeInteger(new Integer(data.getPosition()), element);
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMObjectHandle createObject(CMObjectHandle parentHandle, String name,
            CMObjClassHandle objClass) throws OifException {
        try {
            // A fresh accessor is built per call from the current config and client, so a later
            // setClient takes effect at once.
            CMObjectAccessor accessor = new CMObjectAccessor(getConfig(), getClient());
            String parentId = parentHandle.getIdentifier();
            // The server assigns the new object's id; only the id is returned, and the object is
            // fetched lazily through the handle.
            String newId = accessor.create(parentId, name, objClass.getIdentifier());
            CMObjectHandle handle = getObjectHandle(newId);
            // The handle is added to the parent's cached children list instead of dropping the
            // parent, so a parent whose list was complete stays usable without another CM round
            // trip.
            _cache.addToChildrenList(parentId, handle, false);
            // Cached mirrors are dropped so they are reread from CM.
            forgetAllMirrors();
            return handle;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public void deactivate(CMObjectHandle handle, String comment) throws OifException {
        // Sends the deactivate command with the optional comment and refetches the object in the
        // same payload.
        performWorkflowAction(handle, "deactivate", comment, null, null);
    }

    /*
     * Returns true if the link is deleted from CM and false if the link was already deleted in CM
     * (e.g. link is part of an already released content).
     */
    synchronized boolean deleteLink(CMLinkHandle handle) throws OifException {

        boolean success;

        // The delete command is addressed by link id, so no content or object context is needed.
        SimpleRequest request =
                createSimpleRequest("link", "id", handle.getIdentifier(), "delete");
        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            int statusCode = code.getStatusCode();
            // Status 200 is the only code counted as an actual deletion.
            if (statusCode == 200) {
                success = true;
            } else if (statusCode == 60009) {
                // link obviously has already been deleted, shouldn't trigger exception
                success = false;
            } else {
                // This server-answer exception is an XMLAPIException, so the catch below wraps it
                // before it leaves the method.
                throw new XMLAPIServerAnswerException(code);
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }

        // Runs after both a real deletion and status 60009, so a stale cached link is never served
        // afterwards.
        forgetLink(handle.getIdentifier());

        return success;
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void deleteObject(CMMiniObject object) throws OifException {
        // Deletes on CM first. Cache changes happen only after the accessor call returns.
        _log.debug("Deleting object with id " + object.getId());
        CMObjectAccessor accessor = new CMObjectAccessor(getConfig(), getClient());
        try {
            accessor.delete(object.getId());
            // The handle goes to _cache.delete. The fetch paths check _cache.isDeleted and throw
            // ObjectDoesNotExistException for such ids without contacting CM.
            _cache.delete(object.getHandle());
            forgetAllMirrors();

            // A non-null original handle means the deleted object was a mirror. The original's
            // cached entry is forgotten so its data, for example its mirror flags, is reread.
            CMObjectHandle originalHandle = object.getOriginalObjectHandle();
            if (originalHandle != null)
                _cache.forgetObject(originalHandle);

        } catch (XMLAPIException e) {
            // When the delete fails, the object is only forgotten, not marked deleted, so the next
            // fetch learns its real state from CM.
            _cache.forgetObject(object.getHandle());
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void moveObject(CMObjectHandle objectHandle, CMObjectHandle newParentHandle)
            throws OifException {
        // Both mini objects are fetched first, from the cache or from CM, because the target type
        // must be known before the move. Either fetch can throw does-not-exist or
        // no-read-permission exceptions.
        CMMiniObject newParent = newParentHandle.fetchMiniObject();
        CMMiniObject object = objectHandle.fetchMiniObject();

        // Only publications can receive children. The check runs before any CM command is sent.
        if (newParent.getType() != CMObjectType.PUBLICATION)
            throw new IllegalArgumentException("The target object '" + newParent + "' is not a publication.");

        try {
            CMObjectAccessor accessor = new CMObjectAccessor(getConfig(), getClient());
            accessor.move(object.getId(), newParent.getId());
            // The cached tree is moved locally after CM succeeds, so cached children lists and
            // paths do not need a full reload.
            _cache.move(object.getHandle(), newParent.getHandle());
            forgetAllMirrors();
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Convenience overload that copies only the object itself, passing recursive as false.
     */
    public synchronized CMObjectHandle copyObject(CMMiniObject object, CMMiniObject newParent) 
            throws OifException {
        return copyObject(object, newParent, false);
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMObjectHandle copyObject(CMMiniObject object, CMMiniObject newParent,
            boolean recursive) throws OifException {
        // Rejects a non-publication target before contacting CM.
        if (newParent.getType() != CMObjectType.PUBLICATION)
            throw new IllegalArgumentException("The target object '" + newParent + "' is not a publication.");

        try {
            CMObjectAccessor accessor = new CMObjectAccessor(getConfig(), getClient());
            // The copy keeps the source object's name. The recursive flag is passed through to the
            // accessor unchanged.
            String newObjectId = accessor.copy(object.getId(), newParent.getId(), object.getName(),
                    recursive);
            CMObjectHandle newHandle = getObjectHandle(newObjectId);
            // The new copy is added to the target's cached children list. The source object's
            // cache entries stay untouched.
            _cache.addToChildrenList(newParent.getId(), newHandle, false);
            forgetAllMirrors();
            return newHandle;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMObjectHandle mirrorObject(CMMiniObject object, CMMiniObject folder)
            throws OifException {

        // Mirrors may only be placed inside a publication. This is checked before any request.
        if (folder.getType() != CMObjectType.PUBLICATION)
            throw new IllegalArgumentException("The target object '" + folder +
                    "' is not a publication.");

        try {

            CMObjectAccessor accessor = new CMObjectAccessor(getConfig(), getClient());
            // The mirror is created in the folder under the same name as the source object.
            String newObjectId = accessor.mirror(object.getId(), folder.getId(), object.getName());

            CMObjectHandle newHandle = getObjectHandle(newObjectId);

            // The new mirror's handle is appended to the folder's cached children list.
            _cache.addToChildrenList(folder.getId(), newHandle, false);

            // A source object that had no mirrors before this call has its cached subtree
            // forgotten with depth -1, so flags such as hasMirrors are reread. A source that
            // already had mirrors keeps its cache entries.
            if (!object.hasMirrors())
                _cache.forgetSubtree(object.getId(), -1);

            return newHandle;

        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void addComment(CMObjectHandle objectHandle, String comment)
            throws OifException {
        // Sends the comment through the accessor. No cache entry is changed afterwards.
        CMObjectAccessor accessor = new CMObjectAccessor(getConfig(), getClient());
        String objectId = objectHandle.getIdentifier();
        try {
            accessor.addComment(objectId, comment);
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public void edit(CMObjectHandle object, String contentId, String comment)
            throws OifException {
        // A non-null contentId is sent as a "contentId" subelement of the edit command; otherwise
        // the command carries only the optional comment.
        if (contentId != null)
            performWorkflowAction(object, "edit", comment, "contentId", contentId);
        else
            performWorkflowAction(object, "edit", comment, null, null);
    }

    /**
     * Builds one payload holding two requests: the action on the object, then a full get of the
     * same object. Both answers arrive in one round trip. Response index 0 belongs to the action
     * and index 1 to the refetch, so the order of building must not change.
     */
    private synchronized void performWorkflowAction(CMObjectHandle object, String command,
            String comment, String subelementName, String subelementValue) throws OifException {

        SimpleRequest request = createSimpleRequest("obj", "id", object.getIdentifier(), command);
        // The optional subelement, such as a receiver or content id, is appended before the
        // comment.
        if (subelementName != null)
            XmlUtil.appendTextElement(request.getCommandElement(), subelementName, subelementValue);
        if (comment != null)
            XmlUtil.appendTextElement(request.getCommandElement(), "comment", comment);

        // refetch the object within the same request
        request = createRequestForFetchAndCacheObject(request.getPayload(),
                object.getIdentifier(), false, true);

        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            // The action's status is handled before the object is parsed, so a failed action
            // surfaces before any refetch data is used.
            processCodeElement(request, responsePayload.getResponseByIndex(0).getCodeAtIndex(0),
                    null, true);
            Element objElement = processCodeElement(request,
                    responsePayload.getResponseByIndex(1).getCodeAtIndex(0), "obj", true);
            // The refetched object is parsed and cached with both contents. If the object element
            // is missing, it is forgotten, marked deleted and reported as not existing.
            parseFetchAndCacheObjectResponse(objElement, object.getIdentifier(), false, true);

            // trigger refresh from CM at next fetch
            forgetAllMirrors();
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public List<CMTaskHandle> fetchFinishTasks(CMWorkingUser user)
            throws UserDoesNotExistException, OifException {
        // Builds the payload by hand because the request needs two where elements before the get
        // command.
        log("Fetching all tasks from CM that can be finished by the current user");
        XMLAPIRequestPayload payload;
        try {
            // Creating the payload can fail with a syntax exception, which is wrapped like all
            // other XML API failures.
            payload = new XMLAPIRequestPayload(getConfig());
        } catch (XMLAPISyntaxException e) {
            throw new WrappedXMLAPIException(e);
        }
        XMLAPIRequest apiRequest = payload.createAndRegisterRequest();

        String whereElementName = "task-where";
        Element whereElement = apiRequest.createAndRegisterElement(whereElementName);
        // The first where element matches on the login of getCurrentUser(), which comes from the
        // client's login.
        XmlUtil.appendTextElement(whereElement, "userLogin", getCurrentUser().getIdentifier());
        // Group names are taken from the passed user's groups. An empty set produces an empty list
        // element.
        Set<CMGroupHandle> groups = user.getGroupHandles();
        List<String> groupNames = new ArrayList<String>(groups.size());
        for (CMGroupHandle group : groups) {
            groupNames.add(group.getIdentifier());
        }

        // A second where element is registered on the same request, with the group names and task
        // type "sign".
        whereElement = apiRequest.createAndRegisterElement(whereElementName);
        Element groupNamesElement = XmlUtil.appendElement(whereElement, "groupNames");
        XMLAPIEncoder.encodeList(groupNames, groupNamesElement);

        XmlUtil.appendTextElement(whereElement, "taskType", "sign");

        // The get command comes after both where elements. Its field list from addElementsForTask
        // matches what parseTask reads.
        Element commandElement = apiRequest.createAndRegisterElement("task-get");
        SimpleRequest request = new SimpleRequest(payload, "task", commandElement);
        addElementsForTask(request.getCommandElement());
        return parseAndCacheTasks(request);
    }

    /**
     * Each returned task element is parsed, cached, and returned as a handle in response order. An
     * empty response gives an empty list.
     */
    private List<CMTaskHandle> parseAndCacheTasks(SimpleRequest request)
            throws AuthenticationFailedException, OifException {
        try {
            List<CMTaskHandle> results = new ArrayList<CMTaskHandle>();
            for (Element e : performMultiValuedRequest(request, false)) {
                CMTask t = parseTask(e);
                _cache.add(t);
                results.add(new CMTaskHandle(this, t.getId()));
            }
            return results;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Asks CM explicitly for every permission listed in CMObjectPermissions.ALL_PERMISSIONS and
     * caches the parsed result.
     */
    synchronized CMObjectPermissions fetchAndCacheObjectPermissions(String objectId)
            throws ObjectDoesNotExistException, OifException {

        // Ids already marked deleted fail at once without a CM round trip.
        if (_cache.isDeleted(objectId)) throwObjectDoesNotExistException(objectId);

        SimpleRequest request = createSimpleRequest("obj", "id", objectId, "get");
        // Fetch with explicit permission params
        for (String perm : CMObjectPermissions.ALL_PERMISSIONS) {
            Element elem = XmlUtil.appendElement(request.getCommandElement(), "permission");
            elem.setAttribute("permission", perm);
        }

        try {
            Element resultElement = performSingleValuedRequest(request, "obj", false);
            // A missing object element counts as deletion: the object is marked deleted,
            // refreshObject forgets it if it was cached as readable, and the exception follows.
            if (resultElement == null) {
                _cache.delete(getObjectHandle(objectId));
                refreshObject(objectId);
                throwObjectDoesNotExistException(objectId);
            }

            // parseObjectPermissions returns null when the element is not named "obj". That case
            // is treated like a missing object, without marking it deleted.
            CMObjectPermissions result = parseObjectPermissions(objectId, resultElement);
            if (result == null) {
                refreshObject(objectId);
                throwObjectDoesNotExistException(objectId);
            }
            else {
                _cache.add(result);
            }
            // Because the throw helpers always throw, a null result never reaches this return.
            return result;

        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized List<CMObjectHandle> fetchChildren(CMMicroObject parent)
            throws ObjectDoesNotExistException, OifException {
        // Types that cannot have children are rejected with IllegalArgumentException instead of
        // asking CM.
        if (!parent.getType().mayHaveChildren()) {
            throw new IllegalArgumentException("Cannot fetch children of type " + parent.getType());
        }
        // Only mini-level parents whose cached list is not known to be complete trigger a CM fetch
        // of mini children. Afterwards the list is flagged complete, so later calls read cached
        // handles until setCachedChildrenListIsPotentiallyIncomplete clears the flag.
        if (parent instanceof CMMiniObject && !parent.isChildrenListKnownToBeComplete()) {
            fetchAndCacheChildren(parent, true);
            parent.setChildrenListIsKnownToBeComplete(true);
        }
        // For micro parents, or parents with a complete list, whatever child handles are cached
        // are returned without contacting CM.
        return parent.getChildHandles();
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMContent getCachedContent(String contentId) {
        // Reads only the cache and never contacts CM. Returns null when the content is not cached.
        return _cache.getContent(contentId);
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMContent fetchContent(String contentId)
            throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException {
        // Only checked when assertions are enabled; otherwise a null id goes on to the cache
        // lookup.
        assert contentId != null;

        StringBuffer message = new StringBuffer("Fetching content ");
        message.append(contentId);
        message.append(" from ");

        // Any cached content counts as a hit here, including a detailed one.
        CMContent c = getCachedContent(contentId);
        if (c == null) {
            message.append("CM");
            log(message.toString());
            // On a miss the content is fetched, parsed against its owning mini object and cached.
            c = fetchAndCacheContent(contentId);


        } else {
            message.append("cache");
            log(message.toString());
        }

        return c;
    }

    /** 
     * {@inheritDoc}
     */
     public List<CMContentVersionsEntry> fetchContentVersions(CMObject object,
            boolean includeCurrentContents) throws ObjectDoesNotExistException, OifException {

        // Fetches version data on every call; the result is not cached.
        String objectId = object.getId();

        log("Fetching content versions for object with id " + objectId);

        SimpleRequest request = createSimpleRequest("obj", "id", objectId, "get");
        // Asks for the contentIds list with id, dates, display title, state and committed flag for
        // each content.
        Element contentIdsElement = XMLAPIUtils.addElement(request.getCommandElement(), "contentIds");
        Element contentElement = XMLAPIUtils.addElement(contentIdsElement, "content");
        for (String key : new String[] { "id", "lastChanged", "validUntil", "displayTitle", "state", "isCommitted" })
            XMLAPIUtils.addElement(contentElement, key);
        try {
            Element objectElement = performSingleValuedRequest(request, false);
            // The helper always throws, so the lines below run only when the object element is
            // present.
            if (objectElement == null)
                throwObjectDoesNotExistException(objectId);

            Element idsElement = XMLAPIUtils.getChild(objectElement, "contentIds");
            List<CMContentVersionsEntry> results = new ArrayList<CMContentVersionsEntry>();
            for (Element element : XMLAPIUtils.getChildren(idsElement, "content")) {
                String contentId = XMLAPIUtils.processElementAsString(element, "id");
                String title = XMLAPIUtils.processElementAsString(element, "displayTitle");
                XMLAPICalendar lastChanged =
                        XMLAPIDecoder.decodeXMLAPICalendar(XMLAPIUtils.getChild(element, "lastChanged"));
                XMLAPICalendar validUntil =
                        XMLAPIDecoder.decodeXMLAPICalendar(XMLAPIUtils.getChild(element, "validUntil"));
                String status = XMLAPIUtils.processElementAsString(element, "state");
                String contentState;
                // Archived contents are always listed. Other states are skipped unless
                // includeCurrentContents is true. A "released" state stays "released"; anything
                // else becomes "committed" or "edited" by isCommitted. For example, state "edited"
                // with isCommitted true and includeCurrentContents true gives "committed".
                if ("archived".equals(status)) {
                    contentState = "archived";
                } else {
                    if (!includeCurrentContents)
                        continue;
                    if ("released".equals(status)) {
                        contentState = "released";
                    } else {
                        contentState = XMLAPIUtils.processElementAsBoolean(element, "isCommitted").booleanValue() ? "committed" : "edited";
                    }
                }
                CMContentVersionsEntry version = new CMContentVersionsEntry(
                        objectId,
                        object.getType(),
                        contentId,
                        contentState,
                        lastChanged,
                        validUntil,
                        title
                );
                results.add(version);
            }
            return results;

        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public Map<String, String> fetchDebugExport(String objectId, boolean detailed,
            String htmlPrefix, String htmlSuffix, String infoPrefix, String infoSuffix,
            String errorPrefix, String errorSuffix, boolean preferEditedContents,
            boolean preferEditedTemplates, String masterTemplate)
            throws ObjectDoesNotExistException, OifException {

        // Builds the command attributes as a map of strings. Boolean flags become "true" or
        // "false", and quoteHtml is always "true".
        log("Fetching debug " + (detailed ? "detailed " : "") + "object with id " + objectId);

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("htmlPrefix", htmlPrefix);
        attrs.put("htmlSuffix", htmlSuffix);
        attrs.put("infoPrefix", infoPrefix);
        attrs.put("infoSuffix", infoSuffix);
        attrs.put("errorPrefix", errorPrefix);
        attrs.put("errorSuffix", errorSuffix);
        attrs.put("detailed", new Boolean(detailed).toString());
        attrs.put("quoteHtml", "true");
        attrs.put("templateName", masterTemplate);
        attrs.put("preferEditedTemplates", new Boolean(preferEditedTemplates).toString());
        // The preferEditedContents parameter is sent under the attribute name
        // "allowEditedContents".
        attrs.put("allowEditedContents", new Boolean(preferEditedContents).toString());
        Query query = new MapQuery("obj", "id", objectId);
        try {
            // A new payload is created because null is passed. The attribute map is handed to the
            // request builder together with the debug-export command name.
            SimpleRequest request = createSimpleRequest(null, "obj", query,
                    CMObjectAccessor.CMD_DEBUG_EXPORT, attrs);
            Element resultElement = performSingleValuedRequest(request, "obj-debugExport", false);
            // The helper always throws when the answer is missing, so decodeMap only sees a
            // present element.
            if (resultElement == null) throwObjectDoesNotExistException(objectId);

            // The decoded map is returned directly and is not cached.
            return XMLAPIDecoder.decodeMap(resultElement);
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMDetailedContent fetchDetailedContent(String contentId)
            throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException,
            LinkDoesNotExistException {

        // Unlike fetchContent, only a cached CMDetailedContent counts as a hit.
        StringBuffer message = new StringBuffer("Fetching detailed content ");
        message.append(contentId);
        message.append(" from ");

        CMContent c = getCachedContent(contentId);
        // A plain cached CMContent does not satisfy this method; it leads to a full detailed
        // fetch, which caches the detailed version.
        if (c instanceof CMDetailedContent) {
            message.append("cache");
            log(message.toString());
            return (CMDetailedContent) c;
        }
        message.append("CM");
        log(message.toString());
        // The detailed fetch takes two CM round trips when the content has attributes.
        return fetchAndCacheDetailedContent(contentId);
    }
    
    /** 
     * {@inheritDoc}
     */
     public String fetchHtmlSource(String contentId, CMHtmlSourceParameters parameters)
            throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException {
        // The content is fetched first, from the cache or from CM, to check its body template.
        // Contents that have one yield null and no source request is sent.
        CMContent content = fetchContent(contentId);
        if (content == null || content.getBodyTemplateName() != null) return null;

        SimpleRequest request = createSimpleRequest("content", "id", contentId, "get");
        // The page URLs are sent as attributes of codeForSourceView, so the server builds the
        // source view with them. useJavaScript is always "true".
        Element codeElement = 
            XmlUtil.appendElement(request.getCommandElement(), "codeForSourceView");
        codeElement.setAttribute("objectPageUrl", parameters.getObjectUrl());
        codeElement.setAttribute("linkPageUrl", parameters.getLinkUrl());
        codeElement.setAttribute("useJavaScript", "true");

        try {
            Element contentElement = performSingleValuedRequest(request, false);
            // A missing content is forgotten without flushing its object, then reported through
            // the exception.
            if (contentElement == null){
                forgetContent(contentId, false);
                throwContentDoesNotExistException(contentId);
            }

            return XMLAPIUtils.processElementAsString(contentElement, "codeForSourceView");
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
     public String getIndexFilename() {
        // Returns the filename used when normalizing paths; it may be null if never set.
        return _indexFilename;
    }

    /** 
     * {@inheritDoc}
     */
     public void setIndexFilename(String indexFilename) {
        // Affects only paths normalized after this call. Objects already cached under older paths
        // stay as they are.
        _indexFilename = indexFilename;
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMLink fetchLink(String linkId)
            throws LinkDoesNotExistException, OifException {
        // Only links held by the cache count as hits; on a miss the link is fetched and cached.
        StringBuffer message = new StringBuffer("Fetching link with id ");
        message.append(linkId);
        message.append(" from ");

        CMLink l = _cache.getLink(linkId);
        if (l != null) {
            message.append("cache");
            log(message.toString());
            return l;
        }
        message.append("CM");
        log(message.toString());
        return fetchAndCacheLink(linkId);
    }

    /** 
     * {@inheritDoc}
     */
     public List<CMLogEntry> fetchLogEntriesForObject(String objectId, List<String> fields)
            throws ObjectDoesNotExistException, OifException {
        // The caller chooses the returned fields; each name in the list becomes an empty request
        // element. An empty list sends the query with no field elements. Entries are parsed by
        // CMLogEntry.parse and are not cached.
        log("Fetching log entries for object with id " + objectId);

        SimpleRequest request = createSimpleRequest("logEntry", "objectId", objectId, "get");
        for (String field : fields) {
            XmlUtil.appendElement(request.getCommandElement(), field);
        }
        try {
            List<CMLogEntry> results = new ArrayList<CMLogEntry>();
            for (Element e : performMultiValuedRequest(request, "logEntry", false)) {
                CMLogEntry logEntry = CMLogEntry.parse(e);
                results.add(logEntry);
            }
            return results;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public CMMiniObject fetchMiniObject(String objectId)
            throws ObjectDoesNotExistException, NoReadPermissionException, OifException {
        // A null from the two-argument variant means the object is readable only as a micro
        // object, which is reported as missing read permission.
        CMMicroObject o = fetchMiniObject(objectId, false);
        if (o == null) throwNoReadPermissionException(objectId);
        // A non-null result here had read permission, so it is expected to be at least a mini
        // object.
        return (CMMiniObject) o;
    }
    
    /** 
     * {@inheritDoc}
     */
     public synchronized CMMicroObject fetchMiniObject(String objectId,
            boolean allowForbiddenObject)
            throws ObjectDoesNotExistException, OifException {
        // Returns whatever level the cache holds, or fetches a mini object from CM on a miss.
        StringBuffer message = new StringBuffer("Fetching miniobject with id ");
        message.append(objectId);
        message.append(" from ");

        // A hit may be a micro, mini or full object; a full object is returned as is.
        CMMicroObject o = _cache.getById(objectId);
        if (o == null) {
            message.append("CM.");
            log(message.toString());
            // object not found, so fetch object from CM, fetch contents is not respected when fetching mini objects
            o = fetchAndCacheObject(objectId, true, false);
        } else {
            message.append("cache");
            log(message.toString());
        }

        // A micro object without read permission is returned only when allowForbiddenObject is
        // true; otherwise null signals it to the caller.
        if (!o.userHasReadPermission()) {
            log(" Result is only micro.");
            return allowForbiddenObject ? o : null; 
        } else {
            return o;
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void fetchMissingLinks(List<CMLinkHandle> handles)
            throws LinkDoesNotExistException, OifException {
        // Builds one query per link missing from the cache and sends them all in a single get,
        // instead of one round trip per link.
        List<Query> queries = new ArrayList<Query>(handles.size());
        for (CMLinkHandle h: handles) {
            if (_cache.getLink(h.getIdentifier()) == null) 
                queries.add(new MapQuery("link", "id", h.getIdentifier()));
        }
        log("Fetching " + queries.size() + " missing links from CM.");
        // Nothing is sent when every link is already cached.
        if (queries.isEmpty()) return;

        SimpleRequest request = createSimpleRequest("link", queries, "get");
        addElementsForLink(request.getCommandElement());

        try {
            // Every returned link is parsed and cached. Links that CM does not return stay out of
            // the cache.
            for (Element element : performMultiValuedRequest(request, false)) {
                CMLink result = parseLink(element);
                _cache.add(result);
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public void fetchMissingObjects(List<CMObjectHandle> handles, boolean fetchEditedContents,
            boolean fetchReleasedContents) throws OifException {
        // Public entry for full objects; mini fetching is passed as false.
        fetchMissingObjects(handles, false, fetchEditedContents, fetchReleasedContents);
    }

    /** 
     * {@inheritDoc}
     */
     public void fetchMissingMiniObjects(Collection<CMObjectHandle> handles) throws OifException {
        // Fetches mini objects only, so both content flags must be false, as the private variant
        // asserts.
        fetchMissingObjects(handles, true, false, false);
    }

    private synchronized void fetchMissingObjects(Collection<CMObjectHandle> handles,
            boolean wantMiniObjects, boolean fetchEditedContents, boolean fetchReleasedContents)
            throws OifException {
        // Mini fetches never request contents; the assertion enforces this when assertions are
        // enabled.
        assert !wantMiniObjects || (!fetchEditedContents && !fetchReleasedContents);

        List<Query> queries = new ArrayList<Query>(handles.size());
        for (CMObjectHandle h : handles) {
            Object o = _cache.getById(h.getIdentifier());
            // A handle is queried when it is not cached and not marked deleted.
            boolean fetch = o == null && !_cache.isDeleted(h.getIdentifier());

            // For full fetches, a cached CMObject is fetched again only when a requested content
            // handle exists but its content is not cached. Any cached entry below CMObject is
            // always refetched. Example: fetchEditedContents is true and the cached object has an
            // edited content handle with no cached content, so it is queried.
            if (!fetch && !wantMiniObjects) {
                if (o instanceof CMObject) {
                    if (fetchEditedContents && ((CMObject) o).getEditedContentHandle() != null
                            && ((CMObject) o).getEditedContentHandle().getCachedContent() == null) {
                        fetch = true;
                    }
                    if (fetchReleasedContents && ((CMObject) o).getReleasedContentHandle() != null
                            && ((CMObject) o).getReleasedContentHandle().getCachedContent() == null) {
                        fetch = true;
                    }
                } else {
                    fetch = true;
                }
            }
            if (fetch) {
                // Each handle becomes an "ids" query. All of them are sent together in one get
                // request below.
                queries.add(new MapQuery("obj", "ids", h.getIdentifier()));
            }
        }

        // Logs how many of the given handles will actually be requested.
        log("Fetching " + queries.size() + " missing " + (wantMiniObjects ? "mini" : "" ) +
                "objects from CM out of " + handles);
        if (queries.isEmpty()) return;

        SimpleRequest request = createSimpleRequest("obj", queries, "get");
        if (wantMiniObjects)
            addElementsForMiniObject(request.getCommandElement());
        else
            addElementsForObject(request.getCommandElement(), fetchEditedContents,
                    fetchReleasedContents);

        try {
            // Each returned object is parsed at the requested level and cached. Micro results are
            // stored, not as part of a sorted list.
            for (Element objElement : performMultiValuedRequest(request, false))
                parseAndCacheObject(objElement, wantMiniObjects, true, fetchEditedContents,
                        fetchReleasedContents, false);

        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMObject fetchObject(String objectId, boolean fetchContents)
            throws ContentDoesNotExistException, ObjectDoesNotExistException,
            NoReadPermissionException, OifException {
        // Only a cached CMObject satisfies this method. Mini or missing entries cause a full
        // fetch.
        CMMicroObject o = _cache.getById(objectId);
        StringBuffer message = new StringBuffer("Fetching object with id ");
        message.append(objectId);
        message.append(" from ");

        // A cached object without read permission fails at once without asking CM and stays in the
        // cache, so repeated calls stay cheap.
        if (o != null && !o.userHasReadPermission()) {
            // keep miniObject in cache
            message.append("cache (was micro)");
            log(message.toString());
            throwNoReadPermissionException(objectId);
        } else if (o instanceof CMObject) {
            message.append("cache");
            log(message.toString());
        } else {
            message.append("CM (was ");
            message.append(o == null ? "missing)" : "miniObject)");
            log(message.toString());
            // The full fetch can still return an object that is not a CMObject, namely a micro
            // object when CM sends an empty objClass. That result is reported as missing read
            // permission.
            o = fetchAndCacheObject(objectId, false, fetchContents);
            if (!(o instanceof CMObject)) throwNoReadPermissionException(objectId);
        }
        return (CMObject) o;
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMObjectHandle fetchObjectHandleByPath(String path, boolean fetchAllData)
            throws OifException {
        // Normalizing with the index filename makes the cache lookup and the CM query use the same
        // path form.
        path = normalizePath(path);

        CMMicroObject object = _cache.getByPath(path);

        StringBuffer message = new StringBuffer("Fetching object for path ");
        message.append(path);
        message.append(" from ");

        // A cached object at any level satisfies the lookup, because only its handle is returned.
        if (object != null) {
            message.append("cache");
            log(message.toString());
            return object.getHandle();
        }

        message.append("CM");
        log(message.toString());

        try {
            SimpleRequest request = createSimpleRequest("obj", "path", path, "get");
            if (fetchAllData) {
                // With fetchAllData, the full object and both content versions are requested and
                // cached; otherwise only mini fields.
                addElementsForObject(request.getCommandElement(), true, true);
            } else {
                addElementsForMiniObject(request.getCommandElement());
            }

            Element objElement = performSingleValuedRequest(request, false);
            if (objElement == null) {
                // A missing element means no object exists at this path; the path is used as the
                // exception's identifier.
                throw new ObjectDoesNotExistException("The object with path '" + path + "' does not exist.", path);
            }

            // Parsed at mini level unless all data was requested, and stored even if only micro
            // data came back.
            List<CMMicroObject> results = parseAndCacheObject(objElement, !fetchAllData, true,
                    fetchAllData, fetchAllData, false);

            assert results.size() == 1;  // should always contain the corresponding CMMiniObject

            return results.get(0).getHandle();
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized List<CMObjectHandle> fetchObjectHandles(Query query) throws OifException {
        // A null query is replaced by a default SimpleObjectQuery. Any query whose entity is not
        // "obj" is rejected.
        log("Fetching mini objects for query " + query);
        if (query == null) query = new SimpleObjectQuery();
        if (!"obj".equals(query.getEntityName())) 
            throw new IllegalArgumentException("The query '" + query + "' is not an object query.");

        SimpleRequest request = createSimpleRequest("obj", query, "get");
        // Results are requested at mini level only.
        addElementsForMiniObject(request.getCommandElement());

        try {
            try {
                List<CMObjectHandle> results = new ArrayList<CMObjectHandle>();
                for (Element e : performMultiValuedRequest(request, false)) {
                    // storeMicroObject is false, so objects returned only as micro data produce an
                    // empty list and are left out of the results. Only readable objects are
                    // returned.
                    List<CMMicroObject> objects = parseAndCacheObject(e, true, false, false, false, false);
                    if (objects.size() > 0)
                        results.add(objects.get(0).getHandle());
                }
                return results;
            } catch (XMLAPIServerAnswerException e) {
                // Status 100104 is not thrown. Its message is parsed into the query's last error,
                // which requires an ObjectQuery, and an empty list is returned.
                if (e.getErrorCode() == 100104) {
                    ((ObjectQuery) query).setLastError(parseVerityException(e));
                    return Collections.emptyList();
                }
                // Any other server answer is rethrown and then wrapped by the outer catch.
                throw e;
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
     public synchronized CMObjectPermissions fetchObjectPermissions(String objectId)
            throws ObjectDoesNotExistException, OifException {
        // Cached permissions are returned without contacting CM. On a miss they are fetched with
        // every permission and cached.
        CMObjectPermissions p = _cache.getPermissionsById(objectId);
        StringBuffer message = new StringBuffer("Fetching permissions for object with id ");
        message.append(objectId);
        message.append(" from ");

        if (p == null) {
            message.append("CM");
            log(message.toString());
            p = fetchAndCacheObjectPermissions(objectId);
        } else {
            message.append("cache");
            log(message.toString());
        }
        return p;
    }

    /**
     * {@inheritDoc}
     */
    public CMPreview fetchPreview(String path, String template, int mode, String urlPrefix,
                    String fsPrefix, String editor)
                                    throws OifException, AuthenticationFailedException {
        // Builds a standalone generate-preview command. Path, template, editor and prefixes go in
        // as attributes, and mode as its decimal string. The parsed preview is not cached.
        try {
            XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
            XMLAPIRequest request = requestPayload.createAndRegisterRequest();
            String commandName = "obj-generatePreview";
            Element command = request.createAndRegisterElement(commandName);

            command.setAttribute("path", path);
            command.setAttribute("mode", String.valueOf(mode));
            command.setAttribute("masterTemplate", template);
            command.setAttribute("urlPrefix", urlPrefix);
            command.setAttribute("fsPrefix", fsPrefix);
            command.setAttribute("editor", editor);

            SimpleRequest simpleRequest = new SimpleRequest(requestPayload, commandName, command);
            Element dict = performSingleValuedRequest(simpleRequest, true);
            return CMPreview.parsePreviewDict(dict, path, getClient());
        } catch (XMLAPIServerAnswerException e) {
            // Server status 110000 is reported as ObjectDoesNotExistException, with the path as
            // the identifier. Other server answers are wrapped.
            if (e.getCode().getStatusCode() == 110000) {
                throwObjectDoesNotExistException(path);
            }
            throw new WrappedXMLAPIException(e);
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public CMContentSortOrder fetchSortOrderForContent(String contentId)
            throws ContentDoesNotExistException, OifException {
        // Asks for every field in CMContentSortOrder.ALL_FIELDS. The result is built fresh on each
        // call and is not cached.
        log("Fetching sort order for content with id " + contentId);
        SimpleRequest request = createSimpleRequest("content", "id", contentId, "get");
        for (String field : CMContentSortOrder.ALL_FIELDS) {
            XmlUtil.appendElement(request.getCommandElement(), field);
        }
        try {
            Element resultElement = performSingleValuedRequest(request, "content", false);
            if (resultElement == null) {
                // The helper always throws, so create only receives a present element.
                throwContentDoesNotExistException(contentId);
            }

            return CMContentSortOrder.create(getContentHandle(contentId), resultElement);
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public List<CMSuperlink> fetchSuperlinks(String objId)
            throws ObjectDoesNotExistException, OifException {
        // Asks for superlinks with the link's titles and attribute name and the source's id, type
        // and paths. It also asks whether the current user may read the source, so each result
        // records readability.
        log("Fetching superlinks for object with id " + objId + " from CM");

        SimpleRequest request = createSimpleRequest("obj", "id", objId, "get");
        Element element = request.getCommandElement();
        Element superlinkElement = XmlUtil.appendElement(element, "superLinks");

        Element linkElement = XmlUtil.appendElement(superlinkElement, "link");

        XmlUtil.appendElement(linkElement, "id");
        XmlUtil.appendElement(linkElement, "title");
        XmlUtil.appendElement(linkElement, "displayTitle");
        XmlUtil.appendElement(linkElement, "attributeName");

        Element sourceElement = XmlUtil.appendElement(linkElement, "source");

        XmlUtil.appendElement(sourceElement, "id");
        XmlUtil.appendElement(sourceElement, "objType");
        XmlUtil.appendElement(sourceElement, "path");
        XmlUtil.appendElement(sourceElement, "visiblePath");
        // The permission check is for read access by the current login only.
        Element permissionElement = XmlUtil.appendElement(sourceElement,"permissionGrantedTo");
        permissionElement.setAttribute("permission", "permissionRead");
        permissionElement.setAttribute("user", getCurrentUser().getIdentifier());

        try {
            List<CMSuperlink> results = new ArrayList<CMSuperlink>();
            Element objElement = performSingleValuedRequest(request, false);

            // A missing object element yields an empty list instead of an exception.
            if (objElement != null) {
                superlinkElement = XmlUtil.getExistingChild(objElement, "superLinks");
                // Walks the element children of superLinks in order and stops at the first one
                // that is not a "link".
                linkElement = XmlUtil.getFirstElementChild(superlinkElement);

                while (linkElement != null &&
                        "link".equals(linkElement.getTagName())) {
                    String title = XMLAPIUtils.processElementAsString(linkElement, "title");
                    String displayTitle =
                            XMLAPIUtils.processElementAsString(linkElement, "displayTitle");
                    String attributeName =
                            XMLAPIUtils.processElementAsString(linkElement, "attributeName");
                    sourceElement = XmlUtil.getExistingChild(linkElement, "source");

                    String sourceId = XMLAPIUtils.processElementAsString(sourceElement, "id");
                    String sourcePath = XMLAPIUtils.processElementAsString(sourceElement, "path");
                    String sourceType = XMLAPIUtils.processElementAsString(sourceElement, "objType");

                    Boolean sourceIsReadable = 
                    		XMLAPIUtils.processElementAsBoolean(sourceElement, "permissionGrantedTo");

                    // A new handle is built for the link's source and for the target object objId.
                    // The source type is resolved from its string name.
                    results.add(new CMSuperlink(title, displayTitle, new CMObjectHandleImpl(this,sourceId),
                            new CMObjectHandleImpl(this,objId), 
                            sourceIsReadable.booleanValue(),
                            sourcePath, CMObjectType.getType(sourceType),
                            attributeName));

                    linkElement = XmlUtil.getNextElementSibling(linkElement);
                }
            }
            return results;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        } catch (ParseException inner) {
            OifException outer = new OifException(inner.getMessage());
            outer.initCause(inner);
            throw outer;
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMTask fetchTask(String taskId)
            throws TaskDoesNotExistException, OifException {
        // Cached tasks are returned directly; on a miss the task is fetched and cached.
        CMTask l = _cache.getTask(taskId);
        StringBuffer message = new StringBuffer("Fetching task with id ");
        message.append(taskId);
        message.append(" from ");

        if (l == null) {
            message.append("CM");
            log(message.toString());
            l = fetchAndCacheTask(taskId);
        } else {
            message.append("cache");
            log(message.toString());
        }
        return l;
    }

    /** 
     * {@inheritDoc}
     */
     public void forward(CMObjectHandle object, String comment) throws OifException {
        // Forward uses the same action-plus-refetch payload as the other workflow actions.
        performWorkflowAction(object, "forward", comment, null, null);
    }

    /** 
     * {@inheritDoc}
     */
     public CMContentHandle getContentHandle(String contentId) {
        // Builds a handle for the id without contacting CM or the cache.
        return new CMContentHandleImpl(this, contentId);
    }

    /** 
     * {@inheritDoc}
     */
     public CMUserHandle getCurrentUser() {
        // Resolves the client's login through the user manager, so _userManager must be set before
        // this is called.
        return _userManager.getUserHandle(getClient().getLogin());
    }

    /** 
     * {@inheritDoc}
     */
     public CMLinkHandle getLinkHandle(String linkId) {
        // Only wraps the id. The link is loaded lazily through this manager.
        return new CMLinkHandle(this, linkId);
    }

    /** 
     * {@inheritDoc}
     */
     public CMObjectHandle getObjectHandle(String objectId) {
        // A new handle is created on each call. Data is loaded through this manager only when the
        // handle is used.
        return new CMObjectHandleImpl(this, objectId);
    }

    /** 
     * {@inheritDoc}
     */
     public CMTaskHandle getTaskHandle(String taskId) {
        // Only wraps the task id. No CM or cache access happens here.
        return new CMTaskHandle(this, taskId);
    }

    /** 
     * {@inheritDoc}
     */
     public void give(CMObjectHandle object, CMPeopleHandle receiver, String comment)
            throws OifException {
        // The receiver's type picks the subelement: users go as "userLogin" and groups as
        // "groupName". Any other receiver throws before a request is built.
        if (receiver instanceof CMUserHandle)
            performWorkflowAction(object, "give", comment, "userLogin",
                    ((CMUserHandle) receiver).getIdentifier());
        else if (receiver instanceof CMGroupHandle)
            performWorkflowAction(object, "give", comment, "groupName",
                    ((CMGroupHandle) receiver).getIdentifier());
        else
            throw new IllegalArgumentException("Invalid reveiver to give to: " + receiver);
    }

    /**
     * Clears the cache and then destroys it. The manager should not be used for fetching
     * afterwards.
     */
    public void cleanup() {
        forget();
        _cache.destroy();
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void forget() {
        // Empties every cached entry; later fetches reload from CM.
        log("Clearing all caches");
        _cache.clear();
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void setCachedChildrenListIsPotentiallyIncomplete(String objectId) {
        // Only a cached object can be flagged. The next fetchChildren call for it reloads its
        // children from CM.
        CMMicroObject o = _cache.getById(objectId);
        if (o != null) {
            o.setChildrenListIsKnownToBeComplete(false);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public void reject(CMObjectHandle object, String comment) throws OifException {
        // Sends reject and refetches the object in the same payload.
        performWorkflowAction(object, "reject", comment, null, null);
    }

    /** 
     * {@inheritDoc}
     */
     public void release(CMObjectHandle object, String comment) throws OifException {
        // Sends release and refetches the object in the same payload.
        performWorkflowAction(object, "release", comment, null, null);
    }

    /**
     * Sends a standalone resolve-refs command for one content. Status 200 passes, status 60029
     * throws ContentDoesNotExistException, and any other status throws a server-answer exception.
     * The content is forgotten only when no exception escapes.
     */
    private void resolveRefs(String contentId) throws OifException {
        SimpleRequest request = createSimpleRequest(
                null, "content", new MapQuery("content", "id", contentId),
                CMContentAccessor.CMD_RESOLVE_REFS, null);
        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            int statusCode = code.getStatusCode();
            switch (statusCode) {
                case 200: // managed
                    break;
                case 60029:
                    // The helper always throws, so this break is only there for the switch syntax.
                    throwContentDoesNotExistException(contentId);
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
        // The content is dropped without flushing its object, so the next fetch sees the resolved
        // references.
        forgetContent(contentId, false);
    }

    /** 
     * {@inheritDoc}
     */
     public void revert(CMObjectHandle object, String comment) throws OifException {
        // Revert follows the same action-plus-refetch path as the other workflow actions.
        performWorkflowAction(object, "revert", comment, null, null);
    }

    /** 
     * {@inheritDoc}
     */
     public void sign(CMObjectHandle object, String comment) throws OifException {
        // Sign follows the same action-plus-refetch path as the other workflow actions.
        performWorkflowAction(object, "sign", comment, null, null);
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void storeContent(CMModifiableContent newContent)
            throws ContentDoesNotExistException, ObjectDoesNotExistException, OifException,
            IOException, LinkDoesNotExistException {
        // Only supported attributes with a non-null value whose wasChanged() is true are sent.
        // Unchanged values are never written back.
        _log.debug("Storing content with id " + newContent.getId());
        List<CMAttributeValue<?>> changedValues = new ArrayList<CMAttributeValue<?>>();
        // changed attributes
        for (String attributeName : newContent.getSupportedAttributeNames()) {
            CMAttributeValue<?> newValue = newContent.getAttributeValue(attributeName);
            if (newValue == null || !newValue.wasChanged()) continue;

            changedValues.add(newValue);
        }

        try {
            // postContent writes the plain attribute values and resolves references in one
            // payload, then applies link-list changes link by link.
            postContent(newContent.getId(), changedValues);
            // Drops the content, flushing its object if that is not cached as a full object. Then
            // it drops the object and mirrors, so later reads reflect the stored values. None of
            // this runs when the store fails.
            forgetContent(newContent.getId(), true);
            forgetObject(newContent.getObjectHandle().getIdentifier());
            forgetAllMirrors();
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }    

    /** 
     * {@inheritDoc}
     */
     public synchronized void storeContentSortOrder(CMContentSortOrder sortOrder)
            throws ContentDoesNotExistException, OifException {

        // A null sort order is ignored, and no request is sent.
        if (sortOrder == null) return;
        _log.debug("Storing sort order for content with id " + sortOrder.getContentId());

        SimpleRequest request = createSimpleRequest("content", "id", sortOrder.getContentId(), "set");
        Element commandElement = request.getCommandElement();
        // All ten sort fields are always sent, whether or not they changed. The three key lengths
        // must be non-null because toString is called on them.
        XmlUtil.appendTextElement(commandElement, "sortOrder", sortOrder.getSortOrder());
        XmlUtil.appendTextElement(commandElement, "sortKey1", sortOrder.getSortKey1());
        XmlUtil.appendTextElement(commandElement, "sortKey2", sortOrder.getSortKey2());
        XmlUtil.appendTextElement(commandElement, "sortKey3", sortOrder.getSortKey3());
        XmlUtil.appendTextElement(commandElement, "sortType1", sortOrder.getSortType1());
        XmlUtil.appendTextElement(commandElement, "sortType2", sortOrder.getSortType2());
        XmlUtil.appendTextElement(commandElement, "sortType3", sortOrder.getSortType3());
        XmlUtil.appendTextElement(commandElement, "sortKeyLength1", sortOrder.getSortKeyLength1().toString());
        XmlUtil.appendTextElement(commandElement, "sortKeyLength2", sortOrder.getSortKeyLength2().toString());
        XmlUtil.appendTextElement(commandElement, "sortKeyLength3", sortOrder.getSortKeyLength3().toString());

        // refresh similar refs, e.g. inheritLinks
        createSimpleRequest(request.getPayload(), "content", "id", 
                sortOrder.getContentId(), CMContentAccessor.CMD_RESOLVE_REFS);

        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            // Exactly two responses are checked, matching the set and resolve-refs requests built
            // above. Status 60029 on either throws ContentDoesNotExistException.
            for (int i = 0; i < 2; i++) {
                XMLAPIResponse response = responsePayload.getResponseByIndex(i);
                XMLAPICode code = response.getCodeAtIndex(0);
                int statusCode = code.getStatusCode();
                switch (statusCode) {
                    case 200: // ok
                        break;
                    case 60029:
                        throwContentDoesNotExistException(sortOrder.getContentId());
                        break;
                    default:
                        throw new XMLAPIServerAnswerException(code); 
                }
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
    public synchronized void storeLink(CMModifiableLink newLink) throws OifException {
        // Stores with reference resolution on the source content. It then drops the source content
        // and object from the cache, because their link data has changed.
        _log.debug("Storing link with id " + newLink.getId());
        storeLink(newLink, true);

        // We also have to invalidate contents and objects found via our source
        forgetContent(newLink.getSourceContentHandle().getIdentifier(), true);
        forgetObject(newLink.getSourceObjectHandle().getIdentifier());
    }

    /** 
     * {@inheritDoc}
     */
    public synchronized void storeObject(CMModifiableObject newObject)
            throws ObjectDoesNotExistException, OifException {
        // Only changed fields are sent.
        String objectId = newObject.getId();

        _log.debug("Storing object with id " + objectId);

        SimpleRequest request = createSimpleRequest("obj", "id", objectId, "set");
        Element commandElement = request.getCommandElement();
        Document doc = commandElement.getOwnerDocument();
        // Name and permalink may change on any object, mirrors included.
        if (newObject.nameHasChanged()) {
            Element element = doc.createElement("name");
            commandElement.appendChild(element);
            XMLAPIEncoder.encodeString(newObject.getName(), element);
        }
        if (newObject.permalinkHasChanged()) {
            Element element = doc.createElement("permalink");
            commandElement.appendChild(element);
            XMLAPIEncoder.encodeString(newObject.getPermalink(), element);
        }
        // Object class, workflow and suppressExport are only sent for non-mirror objects; a
        // mirror's changes to these are not transmitted.
        if (!newObject.isMirror()) {
            if (newObject.objClassHasChanged()) {
                Element element = doc.createElement("objClass");
                commandElement.appendChild(element);
                XMLAPIEncoder.encodeString(newObject.getObjClassHandle().getIdentifier(), element);
            }
            if (newObject.workflowHasChanged()) {
                // A removed workflow is sent as an empty workflowName.
                String newWorkflowName = "";
                if (newObject.getWorkflowHandle() != null) {
                    newWorkflowName = newObject.getWorkflowHandle().getIdentifier();
                }
                Element element = doc.createElement("workflowName");
                commandElement.appendChild(element);
                XMLAPIEncoder.encodeString(newWorkflowName, element);
            }
            if (newObject.suppressExportHasChanged()) {
                Element element = doc.createElement("suppressExport");
                commandElement.appendChild(element);
                XMLAPIEncoder.encodeBoolean(new Boolean(newObject.isExportSuppressed()), element);
            }
        }

        // The full-object get is appended to the same payload, so the updated object returns with
        // the set answer. It throws before sending if the id is marked deleted.
        createRequestForFetchAndCacheObject(request.getPayload(), objectId, false, false);

        CMMicroObject updatedObject = null;
        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            // Only the set request's status is checked here. Status 60009 throws
            // ObjectDoesNotExistException.
            switch (code.getStatusCode()) {
                case 200:
                    break;
                case 60009:
                    throwObjectDoesNotExistException(newObject.getId());
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
            // The refetch is parsed separately. A failure there is swallowed so a successful store
            // is not reported as failed; updatedObject then stays null.
            try {
                Element objElement = processCodeElement(request,
                        responsePayload.getResponseByIndex(1).getCodeAtIndex(0), "obj", false);
                updatedObject = parseFetchAndCacheObjectResponse(objElement, objectId, false, false);
            } catch (OifException e) {
                // ignore
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        } finally {
            // The finally block runs even when the store throws, so the cache is invalidated
            // whatever the outcome.
            forgetAllMirrors();
            // A rename of an object that may have children changes the paths of its descendants.
            // So the subtree is forgotten by id and by the original path; otherwise only the
            // object is forgotten.
            if (newObject.nameHasChanged() && newObject.getType().mayHaveChildren()) {
                // Take case of mirrors and links pointing at the descendants,
                // changing while renaming, e.g. verity criteria or path
                refreshSubtree(objectId, newObject.getOriginalPath());
            } else {
                // trigger refresh from CM at next fetch
                _cache.forgetObject(newObject.getHandle());
            }
            // The refetched object was cached during parsing and then dropped by the forget above,
            // so it is put back last. This order keeps the fresh copy cached.
            if (updatedObject != null) {
                _cache.add(updatedObject, false);
            }
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void refreshSubtree(CMObjectHandle root, int depth) {
        // Delegates to the id-based variant after logging the handle and depth.
        log("Refreshing subtree rooted at " + root + " with depth " + depth + ".");
        refreshSubtree(root.getIdentifier(), depth);
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void refreshSubtree(String objectId, int depth) {
        // The depth is passed unchanged to the cache, which decides how many levels are dropped.
        _cache.forgetSubtree(objectId, depth);
    }

    /**
     * Package-private variant used after a rename; it lets the cache find descendants under the
     * old path.
     */
    synchronized void refreshSubtree(String objectId, String path) {
        _cache.forgetSubtree(objectId, path);
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized void storeObjectPermissions(CMModifiableObjectPermissions permissions)
            throws ObjectDoesNotExistException, OifException {
        // A null permissions argument is ignored, and nothing is sent.
        if (permissions == null) return;
        _log.debug("Storing permissions for object with id " + permissions.getObjectHandle());

        SimpleRequest request = createSimpleRequest("obj", "id",
                permissions.getObjectHandle().getIdentifier(), "set");

        Element commandElement = request.getCommandElement();
        // Only permissions reported as modified are sent. A modified name whose group collection
        // is null is left out of the request.
        for (String pName : permissions.getModifiedPermissionNames()) {
            Collection<CMGroupHandle> pCollection = permissions.getPermissionWithName(pName);
            if (pCollection != null) {
                Element pElem = XmlUtil.appendElement(commandElement, "permission");
                pElem.setAttribute("permission", pName);
                List<String> nList = new ArrayList<String>(pCollection.size());
                for (CMGroupHandle gh : pCollection)
                    nList.add(gh.getIdentifier());
                // Group handles are sent by identifier as an encoded list.
                XMLAPIEncoder.encodeList(nList, pElem);
            }
        }

        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            switch (code.getStatusCode()) {
                case 200: // managed
                    break;
                // The object is refreshed before the exception is thrown.
                case 60009:  // does not exist
                    refreshObject(permissions.getObjectHandle().getIdentifier());
                    throwObjectDoesNotExistException(permissions.getObjectHandle().getIdentifier());
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        } finally {
            refreshObject(permissions.getObjectHandle().getIdentifier());
            forgetAllMirrors();
        }
    }

    /** 
     * {@inheritDoc}
     */
     public void take(CMObjectHandle object, String comment) throws OifException {
        performWorkflowAction(object, "take", comment, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String toString() {
        // Shows only the cache's string form.
        return "CMObjectManager: object cache: " + _cache;
    }

    /** 
     * {@inheritDoc}
     */
     public void unrelease(CMObjectHandle object, String comment) throws OifException {
        // Unrelease follows the same action-plus-refetch path as the other workflow actions.
        performWorkflowAction(object, "unrelease", comment, null, null);
    }

    /**
     * A null name list is accepted only for the live permission, where it gives null. Non-live
     * permissions throw IllegalArgumentException on null. Live names are resolved by
     * _liveGroupManager, all others by _userManager. Example: ["editors"] with isLive false gives
     * one handle from _userManager.
     */
    private List<CMGroupHandle> convertGroupNamesToGroupHandles(List<String> names, boolean isLive) {
        if (names == null) {
            if (isLive) return null;
            throw new IllegalArgumentException("No groups for non-live permission");
        }
        CMGroupManager userman = _userManager;
        if (isLive) {
            userman = _liveGroupManager;
        }
        List<CMGroupHandle> groups = new ArrayList<CMGroupHandle>(names.size());
        for (String name : names) {
            groups.add(userman.getGroupHandle(name));
        }
        return groups;
    }

    /**
     * Requests the content with the extra mini-object keys. A missing element forgets the content
     * and throws. Otherwise the owning object is fetched at mini level, because parseContent needs
     * its type and object class. That fetch throws NoReadPermissionException for an unreadable
     * object.
     */
    private CMContent fetchAndCacheContent(String contentId)
            throws ObjectDoesNotExistException, ObjClassDoesNotExistException,
            ContentDoesNotExistException, OifException {
        SimpleRequest request = createSimpleRequest("content", "id", contentId, "get");
        addElementsForContent(request.getCommandElement(), true);
        try {
            Element contentElement = performSingleValuedRequest(request, false);
            CMContent result = null;

            if (contentElement == null) {
                forgetContent(contentId, false);
                throwContentDoesNotExistException(contentId);
            } else {
                String objectId = XMLAPIUtils.processElementAsString(contentElement, "objectId");
                CMMiniObject object = fetchMiniObject(objectId);
                result = parseContent(contentElement, object.getType(), object.getObjClassHandle());
                _cache.add(result);
            }
            return result;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Needs two CM round trips. The first gets base data and attribute names; the second asks for
     * the values of exactly those attributes. The owning object is fetched as a full object with
     * contents, which can throw NoReadPermissionException.
     */
    private CMDetailedContent fetchAndCacheDetailedContent(String contentId)
            throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException,
            LinkDoesNotExistException {
        SimpleRequest request = createSimpleRequest("content", "id", contentId, "get");
        addElementsForDetailedContent1(request.getCommandElement());
        try {
            // first call gets the base data and the attribute names, but no attribute values
            Element contentElement = performSingleValuedRequest(request, false);
            if (contentElement == null) {
                forgetContent(contentId, false);
                throwContentDoesNotExistException(contentId);
            }

            String objectId = XMLAPIUtils.processElementAsString(contentElement, "objectId");
            CMObject object = fetchObject(objectId, true);

            CMDetailedContent result =
                    parseDetailedContent1(contentElement, object.getType(), object.getObjClassHandle());

            // second round gets the attribute values
            request = createSimpleRequest("content", "id", contentId, "get");
            // When the content has no attributes at all, the second request is skipped.
            boolean addedGetKeys = addElementsForDetailedContent2(request.getCommandElement(), result);
            if (addedGetKeys) {
                contentElement = performSingleValuedRequest(request, false);
                // The content can vanish between the two requests. The same forget-and-throw path
                // handles that case.
                if (contentElement == null) {
                    forgetContent(contentId, false);
                    throwContentDoesNotExistException(contentId);
                }
                parseDetailedContent2(contentElement, result);
            }
            // The result is cached only after both rounds, so a content without its attribute
            // values is never stored.
            _cache.add(result);

            return result;

        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * A missing link element forgets the link before throwing, so no stale copy stays cached.
     */
    private CMLink fetchAndCacheLink(String linkId) throws LinkDoesNotExistException, OifException {
        SimpleRequest request = createSimpleRequest("link", "id", linkId, "get");
        addElementsForLink(request.getCommandElement());
        try {
            Element linkElement = performSingleValuedRequest(request, false);
            CMLink result = null;

            if (linkElement == null){
                forgetLink(linkId);
                throwLinkDoesNotExistException(linkId);
            } else {
                result = parseLink(linkElement);
                _cache.add(result);
            }
            return result;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Builds the request, sends it and hands the element to the shared response parser. The same
     * parser serves requests combined with workflow actions and stores.
     */
    private CMMicroObject fetchAndCacheObject(String objId, boolean isMiniObject,
            boolean fetchContents) throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException {
        // Fetch all data from CM and update when necessary.
        SimpleRequest request = createRequestForFetchAndCacheObject(null, objId, isMiniObject, fetchContents);
        try {
            Element objElement = performSingleValuedRequest(request, false);
            return parseFetchAndCacheObjectResponse(objElement, objId, isMiniObject, fetchContents);
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * With a null payload a new one is created; otherwise the get request is appended to the given
     * payload. Ids marked deleted throw before any request is built. For full objects, one
     * fetchContents flag controls both edited and released contents.
     */
    private SimpleRequest createRequestForFetchAndCacheObject(XMLAPIRequestPayload payload,
            String objId, boolean isMiniObject, boolean fetchContents)
            throws ObjectDoesNotExistException, OifException {
        if (_cache.isDeleted(objId)) throwObjectDoesNotExistException(objId);

        SimpleRequest request = createSimpleRequest(payload, "obj", "id", objId, "get");
        if (isMiniObject)
            addElementsForMiniObject(request.getCommandElement());
        else
            addElementsForObject(request.getCommandElement(), fetchContents, fetchContents);

        return request;
    }

    /**
     * A missing element is treated as deletion: the object is forgotten, marked deleted and
     * reported as not existing. Otherwise the single object is parsed at the requested level and
     * its cached form returned. That form may be an existing full object if a lesser one was
     * parsed.
     */
    private CMMicroObject parseFetchAndCacheObjectResponse(Element objElement, String objId,
            boolean isMiniObject, boolean fetchContents) throws ObjectDoesNotExistException,
            ContentDoesNotExistException, OifException {
        try {
            if (objElement == null) {
                _log.debug("deleted: " + objId);
                forgetObject(objId);
                _cache.delete(getObjectHandle(objId));

                throwObjectDoesNotExistException(objId);
            } else {
                List<CMMicroObject> results = parseAndCacheObject(objElement, isMiniObject,
                        true, fetchContents, fetchContents, false);
                // No children were requested, so exactly one object is expected.
                assert results.size() == 1;
                return results.get(0);
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }

        // cannot happen
        return null;
    }

    /**
     * A missing task element forgets the task before throwing TaskDoesNotExistException.
     */
    private CMTask fetchAndCacheTask(String taskId) throws TaskDoesNotExistException, OifException {
        SimpleRequest request = createSimpleRequest("task", "id", taskId, "get");
        addElementsForTask(request.getCommandElement());
        try {
            Element taskElement = performSingleValuedRequest(request, false);
            if (taskElement == null) {
                forgetTask(taskId);
                throw new TaskDoesNotExistException("The task with the id '" + taskId +
                        "' does not exist.", taskId);
            }
            CMTask result = parseTask(taskElement);
            _cache.add(result);
            return result;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Returns null when the element is absent or not named "obj". The caller treats that as a
     * missing object.
     */
    private CMObjectPermissions parseObjectPermissions(String objectId, Element permElement)
            throws XMLAPISyntaxException {
        if (permElement == null || !"obj".equals(permElement.getNodeName())) {
            return null;
        }

        List<String> pCreateChildren = null;
        List<String> pWrite = null;
        List<String> pRead = null;
        List<String> pRoot = null;
        List<String> pLiveServerRead = null;

        List<Element> permElements = XMLAPIUtils.getChildren(permElement, "permission");
        if (!permElements.isEmpty()) {
            for (int i = 0; i < permElements.size(); i++) {
                Element elem = permElements.get(i);
                // A permission element with errorNumber 60023 yields a null list for that
                // permission instead of its groups.
                boolean invalid = "60023".equals(
                        elem.getAttribute("errorNumber"));
                // The i-th "permission" child is read as a list, matching the loop's element
                // index.
                List<String> perms = invalid ? null : XMLAPIUtils.processElementAsList(
                        permElement, "permission", i);

                String permAttribute = elem.getAttribute("permission");
                // The permission attribute picks the slot. Unknown names are ignored, and a
                // repeated name keeps the last value.
                if ("permissionCreateChildren".equals(permAttribute)) {
                    pCreateChildren = perms;
                } else if ("permissionWrite".equals(permAttribute)) {
                    pWrite = perms;
                } else if ("permissionRead".equals(permAttribute)) {
                    pRead = perms;
                } else if ("permissionRoot".equals(permAttribute)) {
                    pRoot = perms;
                } else if ("permissionLiveServerRead".equals(permAttribute)) {
                    pLiveServerRead = perms;
                }
            }
        }

        // A null create-children list stays null without conversion. For write, read and root, a
        // null list makes the conversion throw. The live read list may be null.
        return new CMObjectPermissions(
                getObjectHandle(objectId),
                pCreateChildren == null ? null
                        : convertGroupNamesToGroupHandles(pCreateChildren, false),
                convertGroupNamesToGroupHandles(pWrite, false),
                convertGroupNamesToGroupHandles(pRead, false),
                convertGroupNamesToGroupHandles(pRoot, false),
                convertGroupNamesToGroupHandles(pLiveServerRead, true));
    }

    /**
     * Cuts the error message to start at the "[100230]" marker when present, and then at the last
     * "[100171]" marker after it. Example: "a [100230] b [100171] c [100171] d" gives "[100171]
     * d". Without the first marker, the whole message is kept.
     */
    private LocalizedString parseVerityException(XMLAPIServerAnswerException e) {
        String message = e.getErrorMessage();
        int startIndex = message.indexOf("[100230]");
        if (startIndex >= 0) {
            message = message.substring(startIndex);
            int lastMessageStart = message.lastIndexOf("[100171]");
            if (lastMessageStart >= 0) {
                message = message.substring(lastMessageStart);
            }
        }

        return new LocalizedText(message);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void forgetContent(String contentId) {
        // Public form; it also forgets the owning object when that is not cached as a full object.
        forgetContent(contentId, true);
    }

    /**
     * Uncached content changes nothing. For detailed content, every sublink with a handle is
     * forgotten first. With flushObjectIfNeccessary, the owning object is forgotten unless it is
     * cached as a full CMObject. The content itself is removed last.
     */
    private void forgetContent(String contentId, boolean flushObjectIfNeccessary) {
        log("Removing content " + contentId + " from cache");
        CMContent c = getCachedContent(contentId);
        if (c != null) {
            if (c instanceof CMDetailedContent){
                CMDetailedContent dc = (CMDetailedContent) c;
                for(CMLinkData link : dc.getSublinks()){
                    CMLinkHandle h = link.getLinkHandle();
                    if (h != null) forgetLink(h.getIdentifier());
                }
            }
            String objectId = c.getObjectHandle().getIdentifier();
            if (flushObjectIfNeccessary) {
                CMMicroObject object = _cache.getById(objectId);
                if (!(object instanceof CMObject)) {
                    forgetObject(objectId);
                }
            }
            _cache.forgetContent(contentId);
        }
    }

    /**
     * Package-private so deleteLink and other code in this package can drop a link after changing
     * it on CM.
     */
    synchronized void forgetLink(String linkId) {
        log("Removing link " + linkId + " from cache");
        _cache.forgetLink(linkId);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void refreshObject(String objectId) {
        // Only cached objects with read permission are forgotten. Unreadable micro entries stay,
        // so fetchObject can keep rejecting them without CM.
        log("Refreshing object " + objectId);
        CMMicroObject o = _cache.getById(objectId);
        if (o != null && o.userHasReadPermission()) {
            forgetObject(objectId);
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void forgetObject(String objectId) {
        // A handle is built from the id because the cache forgets by handle.
        log("Removing object " + objectId + " from cache");
        _cache.forgetObject(getObjectHandle(objectId));
    }

    /**
     * Drops the cached task, so the next fetchTask asks CM.
     */
    public synchronized void forgetTask(String taskId){
        log("Removing task " + taskId + " from cache");
        _cache.forgetTask(taskId);
    }

    /**
     * The id, display title and active flag are added only for standalone content fetches. Inside
     * an object's content elements, addElementsForMiniObject already requests them.
     */
    private void addElementsForContent(Element content, boolean includeMiniObjectKeys) {
        if (includeMiniObjectKeys) {
            XmlUtil.appendElement(content, "id");
            XmlUtil.appendElement(content, "displayTitle");
            XmlUtil.appendElement(content, "isActive");
        }

        XmlUtil.appendElement(content, "title");
        XmlUtil.appendElement(content, "lastChanged");
        XmlUtil.appendElement(content, "objectId");
        XmlUtil.appendElement(content, "editor");
        XmlUtil.appendElement(content, "blobLength");
        XmlUtil.appendElement(content, "mimeType");
        XmlUtil.appendElement(content, "contentType");
        XmlUtil.appendElement(content, "validFrom");
        XmlUtil.appendElement(content, "validUntil");
        XmlUtil.appendElement(content, "width");
        XmlUtil.appendElement(content, "height");
        XmlUtil.appendElement(content, "isComplete");
        XmlUtil.appendElement(content, "reasonsForIncompleteState");
        XmlUtil.appendElement(content, "hasThumbnail");
        XmlUtil.appendElement(content, "isEdited");
        XmlUtil.appendElement(content, "isReleased");
        XmlUtil.appendElement(content, "isCommitted");
        XmlUtil.appendElement(content, "bodyTemplateName");
        XmlUtil.appendElement(content, "channels");
    }

    /**
     * The first detailed round asks for base content fields plus attribute names, next groups,
     * anchors and text link ids. Attribute values come in the second round.
     */
    private void addElementsForDetailedContent1(Element content) {
        addElementsForContent(content, true);

        XmlUtil.appendElement(content, "linkListAttributes");
        XmlUtil.appendElement(content, "externalAttrNames");

        XmlUtil.appendElement(content, "nextEditGroup");
        XmlUtil.appendElement(content, "nextSignGroup");

        XmlUtil.appendElement(content, "anchors");

        XmlUtil.appendElement(content, "textLinks");
    }

    /**
     * @return true if there were any attributes to be appended to the passed <code>content</code>
     *         element
     */
    private boolean addElementsForDetailedContent2(Element content, CMDetailedContent contentObject) {
        // For each plain attribute, the raw value and its display value are requested. For each
        // link-list attribute, a nested link element with all link fields is requested. Returns
        // false when the content has no attributes of either kind.
        boolean addedAnything = false;
        for (String attributeName : contentObject.getNonLinkListAttributeNames()) {
            XmlUtil.appendElement(content, attributeName);
            XmlUtil.appendElement(content, attributeName + DISPLAY_VALUE_SUFFIX);
            addedAnything = true;
        }
        for (String attributeName : contentObject.getLinkListAttributeNames()) {
            Element linkListElement = XmlUtil.appendElement(content, attributeName);
            Element linkElement = XmlUtil.appendElement(linkListElement, "link");
            addElementsForLink(linkElement);

            addedAnything = true;
        }
        return addedAnything;
    }

    /**
     * Static field list for link requests; it must stay in step with what parseLink reads. Also
     * used for the nested links of link-list attributes.
     */
    static void addElementsForLink(Element element) {
        XmlUtil.appendElement(element, "id");
        XmlUtil.appendElement(element, "source");
        XmlUtil.appendElement(element, "sourceContent");
        XmlUtil.appendElement(element, "sourcetagName");
        XmlUtil.appendElement(element, "sourcetagAttribute");
        XmlUtil.appendElement(element, "attributeName");

        XmlUtil.appendElement(element, "destinationUrl");
        XmlUtil.appendElement(element, "destination");

        XmlUtil.appendElement(element, "title");
        XmlUtil.appendElement(element, "displayTitle");

        XmlUtil.appendElement(element, "canHaveAnchor");
        XmlUtil.appendElement(element, "canHaveTarget");
        XmlUtil.appendElement(element, "isComplete");
        XmlUtil.appendElement(element, "isContextLink");

        XmlUtil.appendElement(element, "isDynamicLink");
        XmlUtil.appendElement(element, "isExternalLink");
        XmlUtil.appendElement(element, "isFreeLink");
        XmlUtil.appendElement(element, "isIncludeLink");

        XmlUtil.appendElement(element, "isInlineReferenceLink");
        XmlUtil.appendElement(element, "target");
        XmlUtil.appendElement(element, "position");
    }

    /**
     * Requests the fields parseAndCacheObject needs at mini level, including the ids of objects on
     * the path to the root. The edited content part includes the editor and last change. The
     * released part includes the last change but not the editor.
     */
    private void addElementsForMiniObject(Element element) {
        XmlUtil.appendElement(element, "id");
        XmlUtil.appendElement(element, "name");
        XmlUtil.appendElement(element, "path");
        XmlUtil.appendElement(element, "objType");

        XmlUtil.appendElement(element, "isActive");

        XmlUtil.appendElement(element, "isMirror");
        XmlUtil.appendElement(element, "isExplicitMirror");
        XmlUtil.appendElement(element, "hasExplicitMirrors");
        XmlUtil.appendElement(element, "hasMirrors");
        XmlUtil.appendElement(element, "hasChildren");
        XmlUtil.appendElement(element, "isCommitted");

        XmlUtil.appendElement(element, "objClass");
        XmlUtil.appendElement(element, "original");
        XmlUtil.appendElement(element, "permalink");

        // Only each ancestor's id is requested; parseAndCacheObject builds the id path from these.
        Element objectsToRootElement = XMLAPIUtils.addElement(element, "objectsToRoot");
        Element objElement = XmlUtil.appendElement(objectsToRootElement, "obj");
        XmlUtil.appendElement(objElement, "id");

        Element content = XmlUtil.appendElement(element, "editedContent");

        XmlUtil.appendElement(content, "id");
        XmlUtil.appendElement(content, "displayTitle");
        XmlUtil.appendElement(content, "isActive");
        XmlUtil.appendElement(content, "lastChanged");
        XmlUtil.appendElement(content, "editor");

        content = XmlUtil.appendElement(element, "releasedContent");
        XmlUtil.appendElement(content, "id");
        XmlUtil.appendElement(content, "displayTitle");
        XmlUtil.appendElement(content, "isActive");
        XmlUtil.appendElement(content, "lastChanged");
    }

    /**
     * Builds on the mini field list. It adds workflow, version, export, reminder and action data,
     * the current user's permissions, optional content fields and, for publications, the creatable
     * object classes.
     */
    private void addElementsForObject(Element element,
            boolean addEditedContentElements,
            boolean addReleasedContentElements) {
        addElementsForMiniObject(element);

        XmlUtil.appendElement(element, "hasChildren");

        XmlUtil.appendElement(element, "workflowName");

        XmlUtil.appendElement(element, "version");
        XmlUtil.appendElement(element, "suppressExport");
        XmlUtil.appendElement(element, "visiblePath");
        XmlUtil.appendElement(element, "isExportable");

        XmlUtil.appendElement(element, "reminderFrom");
        XmlUtil.appendElement(element, "reminderComment");
        XmlUtil.appendElement(element, "reminderUsers");
        XmlUtil.appendElement(element, "reminderGroups");

        XmlUtil.appendElement(element, "validControlActionKeys");

        // The permission checks are for the current login, one permissionGrantedTo element per
        // permission, matched back by the "permission" attribute.
        String userLogin = getCurrentUser().getIdentifier();

        final String[] permissions = new String[] {
                "permissionRoot", "permissionWrite", "permissionRead", "permissionCreateChildren"
        };

        for (String permission : permissions) {
            Element permissionGrantToElement =
                    XmlUtil.appendElement(element, "permissionGrantedTo");
            permissionGrantToElement.setAttribute("permission", permission);
            permissionGrantToElement.setAttribute("user", userLogin);
        }

        // Reuses the content elements created by addElementsForMiniObject, so the content fields
        // go into the same element instead of a second one.
        Element content = XmlUtil.getChild(element, "editedContent");
        if (addEditedContentElements) {
            addElementsForContent(content, false);
        }

        content = XmlUtil.getChild(element, "releasedContent");
        if (addReleasedContentElements) {
            addElementsForContent(content, false);
        }

        // Requested for every object, though parseAndCacheObject reads it only for publications.
        Element objClasses = XmlUtil.appendElement(element, "validCreateObjClasses");
        Element objClass = XmlUtil.appendElement(objClasses, "objClass");
        XmlUtil.appendElement(objClass, "name");
    }

    /**
     * The field list matches what parseTask reads.
     */
    private void addElementsForTask(Element element) {
        XmlUtil.appendElement(element, "id");
        XmlUtil.appendElement(element, "objectId");
        XmlUtil.appendElement(element, "timeStamp");
        XmlUtil.appendElement(element, "userLogin");
        XmlUtil.appendElement(element, "groupName");
        XmlUtil.appendElement(element, "taskType");
        XmlUtil.appendElement(element, "title");
        XmlUtil.appendElement(element, "comment");
    }

    /**
     * Caches the parsed object unless that would replace a cached full CMObject with a mini or
     * micro one. Returns the object that ends up in the cache: the old one in that case, otherwise
     * the new one.
     */
    private final CMMicroObject cacheObject(CMMicroObject newObject, boolean fromSortedList) {
        String id = newObject.getId();
        CMMicroObject oldObject = _cache.getById(id);

        String message =
                (newObject instanceof CMObject ? "object" :
                (newObject instanceof CMMiniObject ? "miniObject" : "microObject"))
                + " with id " + id;
        // Full objects are always stored, since they can only replace entries at the same or a
        // lower level.
        if (!(newObject instanceof CMObject)) {
            boolean downgrade = oldObject instanceof CMObject
                    && !(newObject instanceof CMObject);
            if (downgrade) {
                // don't downgrade CMObjects to CMMiniObjects
                log("Cache ignoring " + message);
                return oldObject;
            }
        }

        _cache.add(newObject, fromSortedList);

        return newObject;
    }

    /**
     * Parents without read permission are skipped with only a log entry. Otherwise one request
     * fetches the parent with a nested children list, and all of it is parsed and cached.
     */
    private void fetchAndCacheChildren(CMMicroObject parent, boolean wantMiniObjects)
            throws ObjectDoesNotExistException, OifException {
        if (!parent.userHasReadPermission()) {
            log("Skipping fetch children of unreadable parent " + parent.getId() + " from CM.");
            return;
        }

        log("Fetching " + (wantMiniObjects ? "mini" : "" ) + "objects with parent " +
                parent.getId() + " from CM.");
        SimpleRequest request = createSimpleRequest("obj", "id", parent.getId(), "get");
        // The children element carries a nested obj element with the child fields, so children
        // arrive inside the parent's answer.
        Element childrenElement = XmlUtil.appendElement(request.getCommandElement(), "children");
        Element objElement = XmlUtil.appendElement(childrenElement, "obj");

        if (wantMiniObjects)
            addElementsForMiniObject(objElement);
        else
            addElementsForObject(objElement, false, false);

        try {
            objElement = performSingleValuedRequest(request, false);

            // A vanished parent is forgotten, not marked deleted, before the exception.
            if (objElement == null) {
                forgetObject(parent.getId());
                throwObjectDoesNotExistException(parent.getId());
            }

            // The parent is stored even if it is micro. Children are parsed recursively as members
            // of a sorted list.
            parseAndCacheObject(objElement, wantMiniObjects, true, false, false, false);
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    private String normalizePath(String path) {
        // Delegates to PathUtils with the configured index filename.
        return PathUtils.normalizePath(path, _indexFilename);
    }

    /**
     * Returns the element's own object first, when it is cached, followed by the objects from its
     * first "children" element, recursively and in document order. A micro object, meaning an
     * empty objClass, is returned only with storeMicroObject and ends parsing without children.
     * Children are parsed with storeMicroObject false, so unreadable children are left out.
     */
    private List<CMMicroObject> parseAndCacheObject(Element objectElement, boolean isMiniObject,
            boolean storeMicroObject, boolean parseEditedContent, boolean parseReleasedContent,
            boolean fromSortedList)
            throws XMLAPISyntaxException, ObjClassDoesNotExistException, OifException {

        List<CMMicroObject> results = new LinkedList<CMMicroObject>();
        String id = null;
        // Without an id element, no object is built for this element, but its children are still
        // parsed.
        Element idElement = XMLAPIUtils.getChild(objectElement, "id");
        if (idElement != null) {
            id = XMLAPIDecoder.decodeString(idElement);
            // A null or empty id returns an empty list at once, skipping any children.
            if (id == null || id.length() == 0)
                return results;

            String editedTitle = null;
            String releasedTitle = null;
            boolean editedContentActive = false;
            boolean releasedContentActive = false;

            CMContentHandle editedHandle = null;
            CMContentHandle releasedHandle = null;
            CMObjClassHandle objClassHandle = null;
            CMObjectHandle originalHandle = null;
            Date lastModified = null;
            CMUserHandle editor = null;

            String typeString = XMLAPIUtils.processElementAsString(objectElement, "objType");

            Boolean isActive = XMLAPIUtils.processElementAsBoolean(objectElement, "isActive");

            String name = XMLAPIUtils.processElementAsString(objectElement, "name");
            String path = XMLAPIUtils.processElementAsString(objectElement, "path");
            String objClass = XMLAPIUtils.processElementAsString(objectElement, "objClass");

            // an empty permalink means there is none
            String permalink = XMLAPIUtils.processElementAsString(objectElement, "permalink");
            // An empty permalink becomes null.
            if ("".equals(permalink))
                permalink = null;

            CMObjectType objectType;
            // An empty type string gives a null type instead of a lookup.
            if ("".equals(typeString))
                objectType = null;
            else
                objectType = CMObjectType.getType(typeString);

            Boolean isMirror = XMLAPIUtils.processElementAsBoolean(objectElement, "isMirror");
            Boolean isExplicitMirror = XMLAPIUtils.processElementAsBoolean(objectElement, "isExplicitMirror");

            List<String> objectsToRoot = new ArrayList<String>();
            // Collects the ancestor ids from objectsToRoot in document order. A missing element or
            // id becomes an OifException that keeps the parse error as its cause.
            try {
                Element objectsToRootElement =
                        XmlUtil.getExistingChild(objectElement, "objectsToRoot");
                Element firstObjElement = XmlUtil.getFirstElementChild(objectsToRootElement, "obj");
                XmlUtil.parseList(objectsToRoot, firstObjElement, "obj",
                        new XmlUtil.ElementParser<String>() {
                    @Override
                    public String parse(Element e) throws ParseException {
                        return XmlUtil.getExistingText(e, "id");
                    }
                });
            } catch (ParseException inner) {
                OifException outer = new OifException(inner.getMessage());
                outer.initCause(inner);
                throw outer;
            }

            // Micro object, "objClass" and other data could not be fetched
            if ("".equals(objClass)) {
                if (storeMicroObject) {
                    CMMicroObject object = new CMMicroObjectImpl(this, id, name, objectType,
                            isActive.booleanValue(), new CMObjectIdPath(objectsToRoot, path),
                            isMirror.booleanValue(), isExplicitMirror.booleanValue());
                    object = cacheObject(object, fromSortedList);
                    results.add(object);
                }
                // Micro objects end parsing here, so their children are never read.
                return results;
            }
            
            Boolean hasChildren = XMLAPIUtils.processElementAsBoolean(objectElement, "hasChildren");
            Boolean hasMirrors = XMLAPIUtils.processElementAsBoolean(objectElement, "hasMirrors");
            Boolean hasExplicitMirrors = XMLAPIUtils.processElementAsBoolean(objectElement,
                    "hasExplicitMirrors");
            Boolean isCommitted = XMLAPIUtils.processElementAsBoolean(objectElement, "isCommitted");

            /*
             * resolve classes from string, at the moment there is only the RtcManager which
             * provides these capabilities
             */
            objClassHandle = _rtcManager.getObjClassHandle(objClass);

            String originalObjectId = XMLAPIUtils.processElementAsString(objectElement, "original");
            // An empty original id means no original handle.
            if (!"".equals(originalObjectId))
                originalHandle = new CMObjectHandleImpl(this, originalObjectId);

            // parse minimal content data
            Element contentElement = XMLAPIUtils.getChild(objectElement, "editedContent");
            // The edited content is read only when its element has child nodes. An empty content
            // id, login or date leaves that value null.
            if (contentElement.hasChildNodes()) {
                String contentId = XMLAPIUtils.processElementAsString(contentElement, "id");

                editedHandle = 
                    !"".equals(contentId) ? new CMContentHandleImpl(this, contentId) : null;
                editedTitle = XMLAPIUtils.processElementAsString(contentElement, "displayTitle");
                editedContentActive = XMLAPIUtils.processElementAsBoolean(contentElement, "isActive");
                String login = XMLAPIUtils.processElementAsString(contentElement, "editor");
                editor = !"".equals(login) ? _userManager.getUserHandle(login) : null;
                lastModified = XMLAPIUtils.processElementAsDate(contentElement, "lastChanged");
            }
            contentElement = XMLAPIUtils.getChild(objectElement, "releasedContent");
            if (contentElement.hasChildNodes()) {
                String contentId = XMLAPIUtils.processElementAsString(contentElement, "id");

                releasedHandle =
                        !"".equals(contentId) ? new CMContentHandleImpl(this, contentId) : null;
                releasedTitle = XMLAPIUtils.processElementAsString(contentElement, "displayTitle");
                releasedContentActive = XMLAPIUtils.processElementAsBoolean(contentElement,
                        "isActive");
                // The last-modified date comes from the edited content when present, otherwise
                // from the released content.
                if (lastModified == null) {
                    lastModified = XMLAPIUtils.processElementAsDate(contentElement, "lastChanged");
                }
            }
            // At mini level, the content titles, handles and flags parsed above are kept on the
            // object without caching the contents themselves.
            if (isMiniObject) {
                CMMiniObject object = new CMMiniObjectImpl(this, id, name, editedTitle,
                        releasedTitle, objectType, isActive, new CMObjectIdPath(objectsToRoot, path),
                        hasChildren, editedHandle, releasedHandle, isCommitted, objClassHandle,
                        editedContentActive, releasedContentActive, originalHandle, hasMirrors,
                        hasExplicitMirrors, lastModified, editor, isExplicitMirror, permalink);
                // will not be stored if actual version includes full data
                object = (CMMiniObject) cacheObject(object, fromSortedList);
                // The returned object may be a cached full object if one already existed.
                results.add(object);
            } else {
                CMContent editedContent = null;
                CMWorkflowHandle workflowHandle = null;
                CMContent releasedContent = null;
                boolean hasPermissionRead = false;
                boolean hasPermissionWrite = false;
                boolean hasPermissionRoot = false;
                boolean hasPermissionCreateChildren = false;

                String visiblePath = XMLAPIUtils.processElementAsString(objectElement, "visiblePath");
                Boolean isExportable = XMLAPIUtils.processElementAsBoolean(objectElement, "isExportable");

                String workflow = XMLAPIUtils.processElementAsString(objectElement, "workflowName");
                Integer version = XMLAPIUtils.processElementAsInteger(objectElement, "version");
                Boolean suppressExport = XMLAPIUtils.processElementAsBoolean(objectElement,
                        "suppressExport");

                // An empty workflow name leaves the workflow handle null.
                if (!"".equals(workflow))
                    workflowHandle = _rtcManager.getWorkflowHandle(workflow);

                // When requested, the full content is parsed and cached, and its handle replaces
                // the one built from the mini data.
                if (parseEditedContent) {
                    contentElement = XMLAPIUtils.getChild(objectElement, "editedContent");
                    if (contentElement.hasChildNodes()) {
                        editedContent =
                                parseContent(contentElement, objectType, objClassHandle);
                        _cache.add(editedContent);
                        editedHandle = editedContent.getHandle();
                    }
                }
                if (parseReleasedContent) {
                    contentElement = XMLAPIUtils.getChild(objectElement, "releasedContent");
                    if (contentElement.hasChildNodes()) {
                        releasedContent =
                                parseContent(contentElement, objectType, objClassHandle);
                        _cache.add(releasedContent);
                        releasedHandle = releasedContent.getHandle();
                    }
                }

                Set<CMObjClassHandle> validCreateObjectClasses;
                // Only publications carry creatable object classes, and for them the element must
                // be present or parsing throws.
                if (CMObjectType.PUBLICATION.equals(objectType)) {
                    Element validCreateObjClassesElement =
                            XMLAPIUtils.getExistingChild(objectElement, "validCreateObjClasses");
                    validCreateObjectClasses = parseObjClasses(validCreateObjClassesElement);
                } else {
                    validCreateObjectClasses = null;
                }

                List<String> workflowActions = XMLAPIUtils.processElementAsList(objectElement,
                        "validControlActionKeys");

                List<Element> permissionElements =
                        XMLAPIUtils.getChildren(objectElement, "permissionGrantedTo");
                // Permission answers carrying a non-blank errorNumber are skipped, leaving that
                // permission false.
                for (Element elem : permissionElements){
                    String errorNumber = elem.getAttribute("errorNumber");
                    if (errorNumber != null && errorNumber.trim().length() > 0) continue;
                    String permission = elem.getAttribute("permission");
                    boolean hasThisPermission = XMLAPIDecoder.decodeBoolean(elem);
                    if("permissionRoot".equals(permission)){
                        hasPermissionRoot = hasThisPermission;
                    } else if ("permissionRead".equals(permission)) {
                        hasPermissionRead = hasThisPermission;
                    } else if ("permissionWrite".equals(permission)) {
                        hasPermissionWrite = hasThisPermission;
                    } else if ("permissionCreateChildren".equals(permission)) {
                        hasPermissionCreateChildren = hasThisPermission;
                    }
                }

                // Null when the object has no reminder date.
                CMReminder reminder =
                        parseReminder(id, objectElement, objectType, path, isMirror, isActive);

                CMObject object = new CMObjectImpl(this, id, name,
                        new CMObjectIdPath(objectsToRoot, path), visiblePath, objectType, isActive.booleanValue(),
                        objClassHandle, workflowHandle, version.intValue(), suppressExport.booleanValue(),
                        isExportable.booleanValue(),
                        editedHandle, releasedHandle, isCommitted.booleanValue(), validCreateObjectClasses,
                        workflowActions, hasChildren.booleanValue(), hasPermissionRead, hasPermissionWrite,
                        hasPermissionRoot, hasPermissionCreateChildren, originalHandle, hasMirrors.booleanValue(),
                        hasExplicitMirrors.booleanValue(), reminder,
                        isExplicitMirror.booleanValue(), permalink);

                // Never downgraded, because a full object is being stored.
                object = (CMObject) cacheObject(object, fromSortedList);
                results.add(object);
            }
        }

        // Only the first "children" element is read. Each element child of it is parsed
        // recursively with fromSortedList true.
        List<Element> childrenElements = XMLAPIUtils.getChildren(objectElement, "children");
        if (!childrenElements.isEmpty())  {
            for (Element childElement : XMLAPIUtils.getChildren(childrenElements.get(0))) {
                // because of parent array of sorted list, the added elements appear there,
                // but not necessary at the end
                results.addAll(parseAndCacheObject(childElement, isMiniObject, false,
                        parseEditedContent, parseReleasedContent, true));
            }
        }
        return results;
    }

    /**
     * Returns null without reminderFrom. Otherwise users and groups are combined into one
     * recipient set, with users resolved by login and groups by name through _userManager.
     */
    private CMReminder parseReminder(String objectId, Element objectElement, CMObjectType type,
            String path, boolean isMirror, boolean isActive) throws XMLAPISyntaxException {
        Date from = XMLAPIUtils.processElementAsDate(objectElement, "reminderFrom");
        if (from == null) return null;

        String comment = XMLAPIUtils.processElementAsString(objectElement, "reminderComment");

        Set<CMPeopleHandle> recipients = new HashSet<CMPeopleHandle>();
        for (String login : XMLAPIUtils.processElementAsList(objectElement, "reminderUsers")) {
            recipients.add(_userManager.getUserHandle(login));
        }
        for (String name : XMLAPIUtils.processElementAsList(objectElement, "reminderGroups")) {
            recipients.add(_userManager.getGroupHandle(name));
        }

        return new CMReminder(getObjectHandle(objectId), from, comment, type, path, isMirror,
                isActive, recipients);
    }

    /**
     * Reads all content fields from one content element. Empty body template and editor values
     * become null.
     */
    private CMContent parseContent(Element contentElement, CMObjectType objectType,
            CMObjClassHandle objClassHandle)
            throws XMLAPISyntaxException {
        String title = XMLAPIUtils.processElementAsString(contentElement, "title");
        String displayTitle = XMLAPIUtils.processElementAsString(contentElement, "displayTitle");
        Date validFrom = XMLAPIUtils.processElementAsDate(contentElement, "validFrom");
        Date validUntil = XMLAPIUtils.processElementAsDate(contentElement, "validUntil");
        Date lastChanged = XMLAPIUtils.processElementAsDate(contentElement, "lastChanged");
        String contentId = XMLAPIUtils.processElementAsString(contentElement, "id");
        String objectId = XMLAPIUtils.processElementAsString(contentElement, "objectId");
        String mimeType = XMLAPIUtils.processElementAsString(contentElement, "mimeType");
        String contentType = XMLAPIUtils.processElementAsString(contentElement, "contentType");
        String editor = XMLAPIUtils.processElementAsString(contentElement, "editor");
        Boolean isComplete = XMLAPIUtils.processElementAsBoolean(contentElement, "isComplete");
        List<String> reasonsForIncompleteState = XMLAPIUtils.processElementAsList(contentElement,
                "reasonsForIncompleteState");
        Boolean isCommitted = XMLAPIUtils.processElementAsBoolean(contentElement, "isCommitted");
        Boolean isEdited = XMLAPIUtils.processElementAsBoolean(contentElement, "isEdited");
        Boolean isReleased = XMLAPIUtils.processElementAsBoolean(contentElement, "isReleased");
        List<String> channels = XMLAPIUtils.processElementAsList(contentElement, "channels");
        String bodyTemplateName =
                XMLAPIUtils.processElementAsString(contentElement, "bodyTemplateName");
        // An empty body template name becomes null. fetchHtmlSource uses that to decide whether a
        // source view exists.
        if ("".equals(bodyTemplateName))
            bodyTemplateName = null;

        Boolean isActive = XMLAPIUtils.processElementAsBoolean(contentElement, "isActive");

        CMUserHandle editorUserHandle = null;
        if (editor != null && !"".equals(editor)) {
            editorUserHandle = _userManager.getUserHandle(editor);
        }
        // An empty blobLength gives -1. A non-numeric value throws XMLAPISyntaxException. Example:
        // "2048" gives 2048.
        long blobLength = 0;
        try {
            String blobLengthString = XMLAPIUtils.processElementAsString(contentElement, "blobLength");
            if ("".equals(blobLengthString)) {
                blobLength = -1;
            } else {
                blobLength = Long.parseLong(blobLengthString);
            }
        } catch (NumberFormatException e) {
            throw new XMLAPISyntaxException("Cannot parse blobLength: '" + e + "'");
        }

        CMContent content = new CMContentImpl(this, contentId, getObjectHandle(objectId),
                objectType, mimeType, contentType, isEdited.booleanValue(), isCommitted.booleanValue(),
                isReleased.booleanValue(), title,
                displayTitle, lastChanged, validFrom, validUntil, blobLength,
                editorUserHandle, bodyTemplateName, isComplete.booleanValue(), reasonsForIncompleteState,
                channels, objClassHandle, false, isActive.booleanValue());
        // Image size is read only for a positive blob length. A width or height that fails to
        // parse leaves the image attributes unset instead of failing the content.
        if (blobLength > 0) {
            // set image data
            String imageWidth = XMLAPIUtils.processElementAsString(contentElement, "width");
            String imageHeight = XMLAPIUtils.processElementAsString(contentElement, "height");
            Boolean hasThumbnail = XMLAPIUtils.processElementAsBoolean(contentElement, "hasThumbnail");
            if (imageWidth != null && imageHeight != null) {
                try {
                    content.setImageAttributes(Integer.parseInt(imageWidth), 
                            Integer.parseInt(imageHeight), hasThumbnail);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return content;
    }

    /**
     * Builds the base content, then adds link-list and external attribute names, anchors, text
     * links and next groups. Text link ids are fetched in one batch with fetchMissingLinks before
     * the CMLinkData wrappers are built.
     */
    private CMDetailedContent parseDetailedContent1(Element contentElement, CMObjectType objectType,
            CMObjClassHandle objClassHandle)
            throws XMLAPISyntaxException, OifException, LinkDoesNotExistException, ObjClassDoesNotExistException {
        CMContent baseContent = parseContent(contentElement, objectType, objClassHandle);

        List<String> linkListAttributes = XMLAPIUtils.processElementAsList(contentElement,
                "linkListAttributes");
        List<String> externalAttributes = XMLAPIUtils.processElementAsList(contentElement,
                "externalAttrNames");
        List<String> anchors = XMLAPIUtils.processElementAsList(contentElement, "anchors");

        List<String> textLinkIds = XMLAPIUtils.processElementAsList(contentElement, "textLinks");
        List<CMLinkData> textLinks;
        // A null text link list stays null instead of becoming empty.
        if (textLinkIds != null) {
            textLinks = new ArrayList<CMLinkData>();
            List<CMLinkHandle> linkHandles = new ArrayList<CMLinkHandle>();
            for (String linkId : textLinkIds) {
                linkHandles.add(getLinkHandle(linkId));
            }
            fetchMissingLinks(linkHandles);
            for (CMLinkHandle handle : linkHandles) {
                textLinks.add(new CMLinkData(handle));
            }
        } else {
            textLinks = null;
        }

        CMGroupHandle nextEditGroupHandle = null;
        CMGroupHandle nextSignGroupHandle = null;
        String nextEditGroup = XMLAPIUtils.processElementAsString(contentElement, "nextEditGroup");
        // Empty group names leave the group handles null.
        if (!"".equals(nextEditGroup)) {
            nextEditGroupHandle = _userManager.getGroupHandle(nextEditGroup);
        }
        String nextSignGroup = XMLAPIUtils.processElementAsString(contentElement, "nextSignGroup");
        if (!"".equals(nextSignGroup)) {
            nextSignGroupHandle = _userManager.getGroupHandle(nextSignGroup);
        }
        return new CMDetailedContentImpl(baseContent, externalAttributes, linkListAttributes,
                nextEditGroupHandle, nextSignGroupHandle, anchors, textLinks);
    }

    /**
     * Reads the values requested in the second detailed round. Each plain attribute needs a
     * non-empty "type" attribute, or XMLAPISyntaxException is thrown.
     */
    private void parseDetailedContent2(Element contentElement,
            CMDetailedContent contentObject) throws XMLAPISyntaxException, OifException {
        for (String attributeName : contentObject.getNonLinkListAttributeNames()) {
            Element attributeElement = XMLAPIUtils.getExistingChild(contentElement, attributeName);
            String type = attributeElement.getAttribute("type");
            if (type == null || type.equals("")) {
                throw new XMLAPISyntaxException("The type attribute is missing in element '" + attributeName + "'.");
            }

            Object value = XMLAPIDecoder.decodeObject(attributeElement);
            // Byte arrays are decoded as UTF-8 text before the value is stored.
            if (value instanceof byte[]) {
                value = new String((byte[]) value, Charset.forName("UTF-8"));
            }
            // Date values are converted from XMLAPICalendar to Date. Any failure, including a
            // value of another type, stores null.
            if (type.equals("date")) {
                try {
                    value = ((XMLAPICalendar) value).getDate();
                } catch (Exception e) {
                    value = null;
                }
            }
            attributeElement =
                    XMLAPIUtils.getExistingChild(contentElement, attributeName + DISPLAY_VALUE_SUFFIX);
            // The display value comes from the sibling element named with DISPLAY_VALUE_SUFFIX,
            // which must exist.
            Object displayValue = XMLAPIDecoder.decodeObject(attributeElement);

            contentObject.setAttributeValue(
                    CMAttributeValueFactory.createAttributeValue(
                            attributeName, type, value, displayValue, false,
                            getConfig(), getClient(), contentObject));

        }
        // For link-list attributes, each returned link is parsed and cached, then wrapped as
        // CMLinkData in document order.
        for (String attributeName : contentObject.getLinkListAttributeNames()) {
            Element attributeElement = XMLAPIUtils.getExistingChild(contentElement, attributeName);
            List<Element> linkElements = XMLAPIUtils.getChildren(attributeElement, "link");
            List<CMLinkData> links = new ArrayList<CMLinkData>(linkElements.size());
            for (Iterator<Element> l = linkElements.iterator(); l.hasNext(); ) {
                Element linkElement = l.next();
                CMLink link = parseLink(linkElement);
                _cache.add(link);
                links.add(new CMLinkData(getLinkHandle(link.getId())));
            }

            contentObject.setAttributeValue(
                    CMAttributeValueFactory.createAttributeValue(
                            attributeName, "linklist", links, null, false,
                            getConfig(), getClient(), contentObject));
        }
    }

    /**
     * Source handles are always created. An empty destination id gives no destination handle, and
     * empty attribute name or target become null. The boolean flags and position must be present,
     * since they are unboxed.
     */
    private CMLink parseLink(Element linkElement) throws XMLAPISyntaxException {
        String id = XMLAPIUtils.processElementAsString(linkElement, "id");

        String sourceObjectId = XMLAPIUtils.processElementAsString(linkElement, "source");
        String sourceContentId = XMLAPIUtils.processElementAsString(linkElement, "sourceContent");

        String sourceTagName = XMLAPIUtils.processElementAsString(linkElement, "sourcetagName");
        String sourceTagAttribute = XMLAPIUtils.processElementAsString(linkElement, "sourcetagAttribute");
        String attributeName = XMLAPIUtils.processElementAsString(linkElement, "attributeName");

        String destinationUri = XMLAPIUtils.processElementAsString(linkElement, "destinationUrl");
        String destinationObjectId =
                XMLAPIUtils.processElementAsString(linkElement, "destination");

        String title = XMLAPIUtils.processElementAsString(linkElement, "title");
        String displayTitle = XMLAPIUtils.processElementAsString(linkElement, "displayTitle");

        Boolean canHaveAnchor = XMLAPIUtils.processElementAsBoolean(linkElement, "canHaveAnchor");
        Boolean canHaveTargetFrame = XMLAPIUtils.processElementAsBoolean(linkElement,
                "canHaveTarget");
        Boolean isComplete = XMLAPIUtils.processElementAsBoolean(linkElement, "isComplete");
        Boolean isContextLink = XMLAPIUtils.processElementAsBoolean(linkElement, "isContextLink");
        
        Boolean isDynamicLink = XMLAPIUtils.processElementAsBoolean(linkElement, "isDynamicLink");
        Boolean isFreeLink = XMLAPIUtils.processElementAsBoolean(linkElement, "isFreeLink");
        Boolean isIncludeLink = XMLAPIUtils.processElementAsBoolean(linkElement, "isIncludeLink");
        
        Boolean isInlineReferenceLink = XMLAPIUtils.processElementAsBoolean(linkElement, "isInlineReferenceLink");
        String targetFrame = XMLAPIUtils.processElementAsString(linkElement, "target");
        Integer position = XMLAPIUtils.processElementAsInteger(linkElement, "position");

        if ("".equals(attributeName))
            attributeName = null;
        if ("".equals(targetFrame))
            targetFrame = null;

        CMObjectHandle sourceObjectHandle = getObjectHandle(sourceObjectId);
        CMContentHandle sourceContentHandle = getContentHandle(sourceContentId);

        CMObjectHandle destinationObjectHandle = null;
        if (destinationObjectId != null && destinationObjectId.length() > 0) {
            destinationObjectHandle = getObjectHandle(destinationObjectId);
        }

        return new CMLink(this, id,
                sourceObjectHandle, sourceContentHandle, attributeName,
                destinationUri, destinationObjectHandle,
                title, displayTitle, canHaveAnchor.booleanValue(),
                canHaveTargetFrame.booleanValue(), isComplete.booleanValue(),
                isContextLink.booleanValue(), isDynamicLink.booleanValue(),
                isFreeLink.booleanValue(), isIncludeLink.booleanValue(), 
                isInlineReferenceLink.booleanValue(), targetFrame,
                sourceTagName, sourceTagAttribute, position.intValue());
    }

    private Set<CMObjClassHandle> parseObjClasses(Element objClassesElement) throws XMLAPISyntaxException {
        // Keeps the server's order and drops repeated class names.
        Set<CMObjClassHandle> objectClasses = new LinkedHashSet<CMObjClassHandle>();  // do not change order
        List<Element> objClassElements = XMLAPIUtils.getChildren(objClassesElement, "objClass");
        for (Element objClassElement : objClassElements) {
            Element nameElement = XMLAPIUtils.getExistingChild(objClassElement, "name");
            objectClasses.add(
                    new CMObjClassHandle(_rtcManager, XMLAPIDecoder.decodeString(nameElement)));
        }
        return objectClasses;
    }

    /**
     * Empty login or group gives a null handle. The task counts as an edit task only when taskType
     * is "edit".
     */
    private CMTask parseTask(Element taskElement) throws XMLAPISyntaxException {
        String id = XMLAPIUtils.processElementAsString(taskElement, "id");
        CMObjectHandle object = getObjectHandle(XMLAPIUtils.processElementAsString(taskElement, "objectId"));
        Date timestamp = XMLAPIUtils.processElementAsDate(taskElement, "timeStamp");

        String userLogin = XMLAPIUtils.processElementAsString(taskElement, "userLogin");
        CMUserHandle user = null;
        if (userLogin != null && userLogin.length() > 0) {
            user = _userManager.getUserHandle(userLogin);
        }

        String groupName = XMLAPIUtils.processElementAsString(taskElement, "groupName");
        CMGroupHandle group = null;
        if (groupName != null && groupName.length() > 0) {
            group = _userManager.getGroupHandle(groupName);
        }

        boolean isEditTask = "edit".equals(XMLAPIUtils.processElementAsString(taskElement, "taskType"));
        LocalizedString title = new LocalizedText(XMLAPIUtils.processElementAsString(taskElement, "title"));
        String comment = XMLAPIUtils.processElementAsString(taskElement, "comment");
        return new CMTask(this, id, object, timestamp, user, group, isEditTask, title, comment);
    }

    /**
     * First sends every changed value except link lists as one set request, followed by
     * resolve-refs for the same content, and checks each response. Status 60029 throws
     * ContentDoesNotExistException. Link-list changes are then applied link by link, each as its
     * own request.
     */
    @SuppressWarnings("unchecked")
    private void postContent(String contentId, List<CMAttributeValue<?>> attributeValues)
            throws XMLAPIException, ContentDoesNotExistException, ObjectDoesNotExistException,
            OifException, IOException, LinkDoesNotExistException {

        assert contentId != null;
        Query query = new MapQuery("content", "id", contentId);
        SimpleRequest request = createSimpleRequest(null, "content", query, "set", null);
        Element commandElement = request.getCommandElement();
        for (CMAttributeValue<?> value : attributeValues) {
            // Link lists are skipped here and handled after the set succeeds.
            if (value instanceof CMLinkListValue) continue; // skip linklists
            value.createXml(commandElement);
        }

        // refresh similar refs, e.g. inheritLinks
         createSimpleRequest(request.getPayload(), "content", query,
                CMContentAccessor.CMD_RESOLVE_REFS, null);

        // Every response in the payload is checked, so a failed resolve-refs also fails the store.
        for (XMLAPIResponse response : getClient().query(request.getPayload())) {
            XMLAPICode code = response.getCodeAtIndex(0);
            int statusCode = code.getStatusCode();
            switch (statusCode) {
                case 200: // managed, set OK
                    break;
                case 60029: // content does not exist
                    throwContentDoesNotExistException(contentId);
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
        }
        
        // changed link list attributes
        for (CMAttributeValue<?> value : attributeValues) {
            if (value instanceof CMLinkListValue) {
                for (CMLinkData linkData : (List<CMLinkData>) (List) ((CMLinkListValue) value).getEditableValue()) {

                    // Each link is checked for deletion, then creation, then modification; only
                    // the first matching case runs.
                    if (linkData.isToBeDeleted()) {
                        deleteLink(linkData.getLinkHandle());
                    } else if (linkData.isToBeCreated()) {
                        createLink(new CMContentHandleImpl(this, contentId), value.getName(),
                            (CMModifiableLinkData) linkData);
                    } else if (linkData.isToBeModified()) {
                        // False skips a separate resolve-refs request for each modified link.
                        storeLink(((CMModifiableLinkData) linkData).createModifiableLink(), false);
                        // we can not forget links here, as this could destroy our currently used CMLinkData objects
                    }
                }
            }
        }
    }

    /**
     * Status 200 optionally resolves references of the source content. Status 60010 forgets the
     * link and throws LinkDoesNotExistException. After success the link is forgotten, so it is
     * refetched next time.
     */
    private void storeLink(CMModifiableLink newLink, boolean resolveRefs) throws OifException {
        SimpleRequest request = createStoreLinkRequest(newLink);

        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            switch (code.getStatusCode()) {
                case 200: // managed
                    if (resolveRefs) {
                        // resolve the references of the source content
                        resolveRefs(newLink.getSourceContentHandle().getIdentifier());
                    }
                    break;
                case 60010:
                    forgetLink(newLink.getId());
                    throwLinkDoesNotExistException(newLink.getId());
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }

        // trigger refresh from CM at next fetch
        forgetLink(newLink.getId());
    }

    /**
     * Protected so subclasses can change how the set request is built.
     */
    protected SimpleRequest createStoreLinkRequest(CMModifiableLink newLink) throws OifException {
        SimpleRequest request = createSimpleRequest("link", "id", newLink.getId(), "set");
        Element commandElement = request.getCommandElement();

        fillStoreLinkCommandElement(newLink, commandElement);

        return request;
    }

    /**
     * Always appends title, empty when null, plus position and destinationUrl. A target element is
     * added only for links that can have a target frame. Returns the last appended element,
     * destinationUrl.
     */
    protected static Element fillStoreLinkCommandElement(CMModifiableLink newLink, Element commandElement) {
        Document doc = commandElement.getOwnerDocument();
        Element element = doc.createElement("title");
        commandElement.appendChild(element);
        if (newLink.getTitle() != null)
            XMLAPIEncoder.encodeString(newLink.getTitle(), element);

        if (newLink.canHaveTargetFrame()) {
            element = doc.createElement("target");
            commandElement.appendChild(element);
            if (null != newLink.getTargetFrame())
                XMLAPIEncoder.encodeString(newLink.getTargetFrame(), element);
        }

        element = doc.createElement("position");
        commandElement.appendChild(element);
        XMLAPIEncoder.encodeInteger(new Integer(newLink.getPosition()), element);

        element = doc.createElement("destinationUrl");
        commandElement.appendChild(element);
        XMLAPIEncoder.encodeString(newLink.getDestinationUrl(), element);

        return element;
    }

    /**
     * Each helper always throws. They are declared void, so callers add break or return statements
     * only for the compiler.
     */
    private void throwContentDoesNotExistException(String contentId)
            throws ContentDoesNotExistException {
        throw new ContentDoesNotExistException(
                "The content with id '" + contentId + "' does not exist or cannot be read.", contentId);
    }

    private void throwLinkDoesNotExistException(String linkId)
            throws LinkDoesNotExistException {
        throw new LinkDoesNotExistException(
                "The link with id '" + linkId + "' does not exist or cannot be read.", linkId);
    }

    private void throwNoReadPermissionException(String objectId)
            throws NoReadPermissionException {
        throw new NoReadPermissionException(
                "The object with id '" + objectId + "' exists but is not readable.", objectId);
    }

    private void throwObjectDoesNotExistException(String objectId)
            throws ObjectDoesNotExistException {
        throw new ObjectDoesNotExistException(
                "The object with id '" + objectId + "' does not exist.", objectId);
    }
    
    /** 
     * {@inheritDoc}
     */
    public CMObjectCache getCache() {
        // Exposes the cache so a child manager's cache can be built on it.
        return _cache;
    }

    /** 
     * {@inheritDoc}
     */
     public List<CMMirrorLink> fetchMirrorLinks(String objectId)
            throws ObjectDoesNotExistException, OifException {
        // Asks for each mirror's id, parent, type and paths. A missing object element yields an
        // empty list. Results are not cached.
        log("Fetching mirrors for object with id " + objectId + " from CM");

        SimpleRequest request = createSimpleRequest("obj", "id", objectId, "get");
        Element element = request.getCommandElement();
        Element mirrorsElement = XmlUtil.appendElement(element, "mirrors");

        Element objectElement = XmlUtil.appendElement(mirrorsElement, "obj");

        XmlUtil.appendElement(objectElement, "id");
        XmlUtil.appendElement(objectElement, "parent");
        XmlUtil.appendElement(objectElement, "objType");
        XmlUtil.appendElement(objectElement, "path");
        XmlUtil.appendElement(objectElement, "visiblePath");

        try {
            Element objElement = performSingleValuedRequest(request, false);

            if (objElement != null) {
                List<CMMirrorLink> results = new ArrayList<CMMirrorLink>();
                mirrorsElement = XmlUtil.getExistingChild(objElement, "mirrors");
                objectElement = XmlUtil.getFirstElementChild(mirrorsElement);

                // Walks the element children of "mirrors" and stops at the first one that is not
                // "obj".
                while (objectElement != null &&
                        "obj".equals(objectElement.getTagName())) {
                    String sourceId = XMLAPIUtils.processElementAsString(objectElement, "id");
                    String sourceParentId = XMLAPIUtils.processElementAsString(objectElement, "parent");
                    String sourcePath = XMLAPIUtils.processElementAsString(objectElement, "path");
                    String sourceType = XMLAPIUtils.processElementAsString(objectElement, "objType");

                    // Each entry pairs a mirror's handle with the handle for objectId, plus the
                    // mirror's path, type and parent.
                    results.add(new CMMirrorLink(new CMObjectHandleImpl(this,sourceId), 
                            new CMObjectHandleImpl(this, objectId),
                            sourcePath, CMObjectType.getType(sourceType),
                            new CMObjectHandleImpl(this, sourceParentId)));

                    objectElement = XmlUtil.getNextElementSibling(objectElement);
                }

                return results;
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        } catch (ParseException inner) {
            OifException outer = new OifException(inner.getMessage());
            outer.initCause(inner);
            throw outer;
        }
        return Collections.emptyList();
    }

    private void forgetAllMirrors() {
        _cache.forgetAllMirrors();
    }

    /**
     * Returns the download data of released or export content as a map of name, mime type, content
     * type, blob and charset. An empty content element returns null. The charset is null for
     * binary object types and "UTF-8" otherwise.
     */
    public Map<String, Object> fetchDownload(CMObjectHandle handle, boolean releasedOnly)
            throws OifException, AuthenticationFailedException {
        String objectId = handle.getIdentifier();
        log("Fetching export content's blob for object id " + objectId + " from CM");

        SimpleRequest request = createSimpleRequest(null, "obj", "id", objectId, "get");
        XmlUtil.appendElement(request.getCommandElement(), "name");
        XmlUtil.appendElement(request.getCommandElement(), "objType");

        // releasedOnly picks "releasedContent"; otherwise "exportContent" is requested.
        String contentKey = releasedOnly ? "releasedContent" : "exportContent";
        Element contentElement = XmlUtil.appendElement(request.getCommandElement(), contentKey);
        XmlUtil.appendElement(contentElement, "mimeType");
        XmlUtil.appendElement(contentElement, "blob");
        XmlUtil.appendElement(contentElement, "contentType");
        try {
            Element objectResponseElement = performSingleValuedRequest(request, true);

            Element contentResponseElement =
                    XMLAPIUtils.getExistingChild(objectResponseElement, contentKey);
            if (!contentResponseElement.hasChildNodes()) return null;

            Element mimeType = XMLAPIUtils.getExistingChild(contentResponseElement, "mimeType");
            Element extension = XMLAPIUtils.getExistingChild(contentResponseElement, "contentType");
            Element blob = XMLAPIUtils.getExistingChild(contentResponseElement, "blob");
            Element name = XMLAPIUtils.getExistingChild(objectResponseElement, "name");
            Element objType = XMLAPIUtils.getExistingChild(objectResponseElement, "objType");

            Map<String, Object> download = new HashMap<String, Object>();
            download.put("name", XMLAPIDecoder.decodeString(name));
            download.put("mimeType", XMLAPIDecoder.decodeString(mimeType));
            download.put("contentType", XMLAPIDecoder.decodeString(extension));
            download.put("blob", XMLAPIDecoder.decodeObject(blob));
            download.put("charset", CMObjectType.getType(
                    XMLAPIDecoder.decodeString(objType)).isBinary() ? null : "UTF-8");

            return download;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
    public List<CMObjectHandle> fetchSourceObjectHandlesForLinkDestination(String linkUrl)
            throws OifException, AuthenticationFailedException {
        // Sends a get-sources command for the URL and turns the returned ids into handles. Missing
        // mini objects are then fetched in one batch, so the handles resolve from the cache.
        try {
            List<CMObjectHandle> objectHandles = new ArrayList<CMObjectHandle>();

            XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
            XMLAPIRequest request = requestPayload.createAndRegisterRequest();
            String commandName = "link-getSources";
            Element command = request.createAndRegisterElement(commandName);

            command.setAttribute("url", linkUrl);

            SimpleRequest simpleRequest = new SimpleRequest(requestPayload, commandName, command);
            Element resp = performSingleValuedRequest(simpleRequest, true);
            for (String id : XMLAPIDecoder.decodeList(resp))
                objectHandles.add(getObjectHandle(id));

            fetchMissingObjects(objectHandles, true, false, false);
            return objectHandles;
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void replaceLinkDestination(String linkUrl, PseudoUri uri) throws OifException {

        // Replaces a link URL on CM and receives the ids of the affected links. Cached links are
        // forgotten. Uncached links are fetched and cached, and their source object is forgotten
        // when cached as a mini object without an edited content handle. Failures to fetch a link
        // are ignored.
        XMLAPIRequestPayload requestPayload;
        try {
            requestPayload = new XMLAPIRequestPayload(getConfig());
        } catch (XMLAPISyntaxException e) {
            throw new WrappedXMLAPIException(e);
        }
        XMLAPIRequest request = requestPayload.createAndRegisterRequest();
        String commandName = "link-replace";
        Element command = request.createAndRegisterElement(commandName);

        command.setAttribute("url", linkUrl);
        command.setAttribute("replacementUrl", uri.getValue());

        SimpleRequest simpleRequest = new SimpleRequest(requestPayload, commandName, command);

        try {
            List<String> ids = XMLAPIDecoder.decodeList(performSingleValuedRequest(simpleRequest, true));
            for (String linkId : ids) {
                CMLink link = _cache.getLink(linkId);
                if (link == null) {
                    try {
                        link = fetchLink(linkId);
                        CMObjectHandle handle = link.getSourceObjectHandle();
                        CMMicroObject object = _cache.getById(handle.getIdentifier());
                        // Only applies when the source is cached at mini level or above; micro
                        // entries and missing entries are left alone.
                        if (object instanceof CMMiniObject) {
                            // we also have to forget objects that can be accessed via link destinations
                            if (((CMMiniObject) object).getEditedContentHandle() == null) {
                                _cache.forgetObject(handle);
                            }
                        }
                    } catch (OifException e) {
                        // link not found
                    }
                } else {
                    forgetLink(link.getId());
                }
            }
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /**
     * Asks for the object's valid object classes and returns them in server order. The result is
     * not cached.
     */
    public Set<CMObjClassHandle> fetchValidObjectClassHandles(CMObjectHandle handle)
            throws OifException {
        String objectId = handle.getIdentifier();
        log("Fetching valid object classes for object id " + objectId + " from CM");

        SimpleRequest request = createSimpleRequest(null, "obj", "id", objectId, "get");
        Element validObjClasses = XmlUtil.appendElement(request.getCommandElement(), "validObjClasses");
        Element objClass = XmlUtil.appendElement(validObjClasses, "objClass");
        XmlUtil.appendElement(objClass, "name");
        try {
            Element objectElement = performSingleValuedRequest(request, true);
            Element validObjClassesElement =
                    XMLAPIUtils.getExistingChild(objectElement, "validObjClasses");
            return parseObjClasses(validObjClassesElement);
        } catch (XMLAPIException e) {
            throw new WrappedXMLAPIException(e);
        }
    }

    /** 
     * {@inheritDoc}
     */
     public synchronized CMObjectHandle fetchObjectHandleByPermalink(String permalink, boolean fetchAllData)
            throws OifException {

        // Like the path lookup, but the permalink is used without normalization. A cached object
        // at any level returns its handle.
        CMMiniObject object = _cache.getByPermalink(permalink);

        StringBuffer message = new StringBuffer("Fetching object for permalink ");
        message.append(permalink);
        message.append(" from ");

        if (object != null) {
            message.append("cache");
            log(message.toString());
            return object.getHandle();
        }

        message.append("CM");
        log(message.toString());

        try {
            SimpleRequest request = createSimpleRequest("obj", "permalink", permalink, "get");
            if (fetchAllData) {
                addElementsForObject(request.getCommandElement(), true, true);
            } else {
                addElementsForMiniObject(request.getCommandElement());
            }

            Element objElement = performSingleValuedRequest(request, false);
            if (objElement == null) {
                throw new ObjectDoesNotExistException("The object with path '" + permalink + "' does not exist.", permalink);
            }

            // Parsed at mini level unless all data was requested. Micro results are stored, and
            // the first result's handle is returned.
            List<CMMicroObject> results = parseAndCacheObject(objElement, !fetchAllData, true, fetchAllData,
                    fetchAllData, false);

            assert results.size() == 1;  // should always contain the corresponding CMMiniObject

            return results.get(0).getHandle();
        } catch (XMLAPIException ex) {
            throw new WrappedXMLAPIException(ex);
        }
    }

    /**
     * Read by the constructor of a manager created with this one as parent.
     */
    public CMGroupManager getLiveGroupManager() {
        return _liveGroupManager;
    }

    /**
     * Read by child managers so they resolve classes and workflows the same way.
     */
    public CMRtcManager getRtcManager() {
        return _rtcManager;
    }

    /**
     * Read by child managers so they resolve logins and groups the same way.
     */
    public CMUserManager getUserManager() {
        return _userManager;
    }
}
