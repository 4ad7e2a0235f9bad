/*
 * Wraps the content management server's XML API in typed fetch, store and workflow calls, and
 * keeps four caches: objects with their permissions in a CMObjectCache, and contents, links and
 * tasks in maps keyed by id. Read methods look in a cache first. On a miss they build a
 * SimpleRequest whose command element lists the fields to return, send it through the inherited
 * client, parse the answer into CM* value objects and store them. Write and workflow methods send
 * the change, often batched in one payload with a reference resolution or a re-fetch of the same
 * object, and then drop or refresh the affected cache entries so the next read goes to the server.
 * Most public methods are synchronized on the manager, so cache reads and updates run under one
 * lock. LocalizableExceptions from the XML layer are rethrown as WrappedLocalizableException.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.jif.cm.CMConstants;
import com.belbelio.libs.jif.cm.CMContentAccessor;
import com.belbelio.libs.jif.cm.CMObjectAccessor;
import com.belbelio.libs.oif.AuthenticationFailedException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedLocalizableException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.PathUtils;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessor;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object manager interacts with, and caches information from, the content management
 * system. Cached information is not refreshed automatically; it is only removed
 * from the caches by the forget and refresh methods.
 */
public final class CMObjectManager extends AbstractManager
implements CMConstants {
    /**
     * Content cache from content id to CMContent or CMDetailedContent. fetchContent accepts either
     * kind, but fetchDetailedContent treats a plain CMContent entry as a miss and replaces it with
     * a detailed one.
     */
    private final Map _contentCache = new HashMap();
    /**
     * Resolved from the client's login in the constructor. Its login goes into task queries, into
     * the superlink readability check and into the four permissionGrantedTo fields of every full
     * object request.
     */
    private final CMUserHandle _currentUser;
    /**
     * Read once from the system configuration during construction and passed to PathUtils by
     * normalizePath, so path lookups in the object cache and requests by path use the same
     * normalized form.
     */
    private final String _indexFilename;
    /**
     * Link cache from link id to CMLink. fetchLink, fetchMissingLinks, parseDetailedContent2 and
     * the batched text link loading fill it, and forgetLink removes single entries.
     */
    private final Map _linkCache = new HashMap();
    /**
     * Used only to resolve live server read group names in parseObjectPermissions; every other
     * user and group handle in this class comes from _userManager.
     */
    private final CMUserManager _liveUserManager;
    /**
     * Holds micro, mini and full objects by id and by path, the handles passed to delete, and the
     * permission cache that forgetObject also clears.
     */
    private final CMObjectCache _objectCache = new CMObjectCache();
    /**
     * Supplies object class and workflow handles while objects are parsed, and receives this
     * manager at the end of the constructor.
     */
    private final CMRtcManager _rtcManager;
    private final Map _taskCache = new HashMap();
    private final CMUserManager _userManager;
    private static Log _log =  LogFactory.getLog(CMObjectManager.class);

    /**
     * Appended to an attribute name to request and then read the display form of that attribute's
     * value; for an attribute named "body" the extra element is "body.displayValue".
     */
    private static final String DISPLAY_VALUE_SUFFIX =  ".displayValue";

    /**
     * Two server reads happen here in order: the current user handle is looked up by login, then
     * the publication index filename is fetched. The manager is handed to the rtc manager only
     * after both succeed, so a failing fetch aborts construction before that registration.
     */
    public CMObjectManager(XMLAPIClient cmClient, CMRtcManager rtcManager,
    CMUserManager userManager, CMUserManager liveUserManager) throws OifException {
        super(cmClient);
        _userManager = userManager;
        _liveUserManager = liveUserManager;
        _rtcManager = rtcManager;
        _currentUser = userManager.getUserHandle(cmClient.getLogin());
        _indexFilename = fetchIndexFilename();
        _rtcManager.setObjectManager(this);
    }

    /**
     * For package internal use only.
     */
    synchronized void commit(CMObjectHandle object) throws OifException {
        // Sends the "commit" workflow command and, in the same round trip, re-reads the object so
        // the cache holds its state after the action.
        performWorkflowAction(object, "commit", null, null);
    }

    /**
     * Creates a new link for the given content.
     */
    public synchronized CMLinkHandle createLink(CMContentHandle source, String attribute,
        String destinationUrl, String title, String targetFrame) throws OifException {

        // The content is selected by id and the command name comes from
        // CMContentAccessor.CMD_ADD_LINK_TO; the new link's fields follow as child elements of the
        // command.
        SimpleRequest request = createSimpleRequest("content", "id",
            source.getContentId(), CMContentAccessor.CMD_ADD_LINK_TO);
        Element commandElement = request.getCommandElement();
        Document doc = commandElement.getOwnerDocument();
        // Optional fields are appended only when non-null, so a null attribute, title or target
        // frame is left out of the request instead of being sent empty. destinationUrl is sent in
        // every case.
        if (attribute != null) {
            Element attributeElement = doc.createElement("attribute");
            XMLAPIEncoder.encodeString(attribute, attributeElement);
            commandElement.appendChild(attributeElement);
        }
        Element urlElement = doc.createElement("destinationUrl");
        XMLAPIEncoder.encodeString(destinationUrl, urlElement);
        commandElement.appendChild(urlElement);
        if (title != null) {
            Element titleElement = doc.createElement("title");
            XMLAPIEncoder.encodeString(title, titleElement);
            commandElement.appendChild(titleElement);
        }
        if (targetFrame != null) {
            Element targetElement = doc.createElement("target");
            XMLAPIEncoder.encodeString(targetFrame, targetElement);
            commandElement.appendChild(targetElement);
        }
        try {
            // When performSingleValuedRequest yields no "link" element the method returns null
            // instead of throwing. On success only the new id is read; the link itself is not
            // cached, so the first fetchLink for it goes to the server.
            Element linkElement = performSingleValuedRequest(request, "link", false);
            if (linkElement == null) {
                return null;
            }
            String linkId = XMLAPIUtils.processElementAsString(linkElement, "id");
            return getLinkHandle(linkId);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Creates a new object with given name and type below the object given as
     * parent.
     * @throws ObjectDoesNotExistException if the given parent object does
     * not exist.
     */
    public synchronized CMObjectHandle createObject(CMObjectHandle parentHandle,
    String name,
    CMObjClassHandle objClass) throws OifException {

        // The create command has no selector. Parent id, name and object class name travel as
        // child elements in this order.
        SimpleRequest request =
                createSimpleRequest("obj", null, "create");
        Element commandElement = request.getCommandElement();
        Document doc = commandElement.getOwnerDocument();
        // parent
        Element element = doc.createElement("parent");
        String parentId = parentHandle.getObjectId();
        XMLAPIEncoder.encodeString(parentId, element);
        commandElement.appendChild(element);
        // name
        element = doc.createElement("name");
        XMLAPIEncoder.encodeString(name, element);
        commandElement.appendChild(element);
        // objClass
        element = doc.createElement("objClass");
        XMLAPIEncoder.encodeString(objClass.getName(), element);
        commandElement.appendChild(element);

        try {
            Element objectElement = performSingleValuedRequest(request, true);
            // A null answer is treated as a missing parent: the parent's cached entry is refreshed
            // so stale data is dropped, then ObjectDoesNotExistException is thrown with the parent
            // id.
            if (objectElement == null) {
                refreshObject(parentId);
                throwObjectDoesNotExistException(parentId);
                return null; // never gets reached
            }
            String objectId = XMLAPIUtils.processElementAsString(objectElement, "id");
            CMObjectHandle handle = getObjectHandle(objectId);
            // Registers the new handle as a child of parentId in the object cache. The new object
            // itself is not fetched; the returned handle loads it on first use.
            _objectCache.addToChildrenList(parentId, handle);
            return handle;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Deletes the given link from the CMS.
     */
    public synchronized boolean deleteLink(CMLinkHandle handle) throws OifException {
        // deleteLink reads the status code itself instead of using performSingleValuedRequest, so
        // that a not-found answer can map to a false result instead of an exception.
        SimpleRequest request = createSimpleRequest("link", "id",
        handle.getLinkId(), "delete");

        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            boolean result;
            // Status mapping: OK gives true, CODE_OBJECT_NOT_FOUND gives false, and any other code
            // throws XMLAPIServerAnswerException before the cache is touched.
            switch (code.getStatusCode()) {
                case XMLAPIRemoteAccessor.CODE_STATUS_OK:
                    result = true;
                    break;
                case CODE_OBJECT_NOT_FOUND:
                    result = false;
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
            // Reached for both true and false, so a link the server no longer knows is also
            // removed from the link cache.
            forgetLink(handle.getLinkId());
            return result;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Deletes the object with the given id from the CMS.
     */
    public synchronized void deleteObject(CMMiniObject object) throws OifException {
        // Deletion goes through CMObjectAccessor rather than through a SimpleRequest built here.
        _log.debug("Deleting object with id " + object.getId());
        CMObjectAccessor accessor = new CMObjectAccessor(getClient());
        try {
            accessor.delete(object.getId());
            // On success the handle is passed to _objectCache.delete, the same call the fetch
            // paths make when the server reports an object as missing.
            _objectCache.delete(object.getHandle());
        } catch (LocalizableException e) {
            // On failure the entry is only forgotten, not passed to delete, so the next access
            // refetches the object and learns its state from the server.
            _objectCache.forgetObject(object.getHandle());
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Moves an object below the given publication.
     */
    public synchronized void moveObject(CMMiniObject object, CMMiniObject newParent) throws OifException {
        // Only publications may receive the object. The check runs before any server call, so a
        // wrong target fails with IllegalArgumentException and leaves both server and cache
        // untouched.
        if (newParent.getType() != CMObjectType.PUBLICATION) {
           throw new IllegalArgumentException("The target object '"
                   + newParent + "' is not a publication.");
        }
        try {
            CMObjectAccessor accessor = new CMObjectAccessor(getClient());
            accessor.move(object.getId(), newParent.getId());
            // The cache is moved only after the server move returns without an exception, so a
            // failed move leaves the cached tree as it was.
            _objectCache.move(object.getHandle(), newParent.getHandle());
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Copies the object under a publication with the source object's name and returns a handle for
     * the id the server assigns. The copy is registered as a child of the new parent in the cache
     * but is not itself fetched; the same publication check as in moveObject runs first.
     */
    public synchronized CMObjectHandle copyObject(CMMiniObject object, CMMiniObject newParent) throws OifException {
        if (newParent.getType() != CMObjectType.PUBLICATION) {
            throw new IllegalArgumentException("The target object '" + newParent + "' is not a publication.");
        }
        try {
            CMObjectAccessor accessor = new CMObjectAccessor(getClient());
            String newObjectId = accessor.copy(object.getId(), newParent.getId(), object.getName());
            CMObjectHandle newHandle = getObjectHandle(newObjectId);
            _objectCache.addToChildrenList(newParent.getId(), newHandle);
            return newHandle;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Add a comment to an object.
     */
    public synchronized void addComment(CMObjectHandle objectHandle, String comment) throws OifException {
        // The comment is sent directly through CMObjectAccessor and no cache entry is changed by
        // this method.
        CMObjectAccessor accessor = new CMObjectAccessor(getClient());
        String objectId = objectHandle.getObjectId();
        try {
            accessor.addComment(objectId, comment);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * For package internal use only.
     */
    synchronized void edit(CMObjectHandle object, String contentId)
    throws OifException {
        // With a content id the edit command carries a contentId child element; without one the
        // command is sent with no extra element.
        if (contentId != null) {
            performWorkflowAction(object, "edit", "contentId", contentId);
        } else {
            performWorkflowAction(object, "edit", null, null);
        }
    }

    /**
     * Sends a workflow command and a re-fetch of the same object in one payload, so the cache sees
     * the post-action state without a second round trip. Response 0 answers the command, which
     * selects the object by "ids"; response 1 answers a full get without contents, and only its
     * "obj" element is parsed and cached. If the object is already marked deleted,
     * createRequestForFetchAndCacheObject throws before anything is sent.
     */
    private synchronized void performWorkflowAction(CMObjectHandle object,
    String command,
    String subelementName,
    String subelementValue)
    throws OifException {
        SimpleRequest request = createSimpleRequest("obj", "ids", object.getObjectId(), command);
        if (subelementName != null) {
            XmlUtil.appendTextElement(request.getCommandElement(), subelementName, subelementValue);
        }
        // createRequestForFetchAndCacheObject appends its get command to the existing payload.
        // From here on request refers to that appended get, and it is the request passed with both
        // responses below.
        request = createRequestForFetchAndCacheObject(request.getPayload(), object.getObjectId(),
        false, true);
        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            processCodeElement(request, responsePayload.getResponseByIndex(0).getCodeAtIndex(0),
            null, true);
            Element objElement = processCodeElement(request,
            responsePayload.getResponseByIndex(1).getCodeAtIndex(0), "obj", true);
            parseFetchAndCacheObjectResponse(objElement, object.getObjectId(), false, true);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Fetches all tasks of the current user or the user's groups that
     * shall be displayed on the user's task overview page.
     */
    public synchronized List fetchTasksOverview() throws UserDoesNotExistException, OifException {
        log("Fetching all tasks from CM that can be displayed in the task overview " +
        "page for the current user");
        // false leaves the group part of the query unrestricted by task type.
        return fetchTasks(false);
    }

    /**
     * Fetches all tasks that can be finished by the current user.
     */
    public synchronized List fetchFinishTasks() throws UserDoesNotExistException, OifException {
        log("Fetching all tasks from CM that can be finished by the current user");
        // true adds taskType "sign" to the group part of the query only; tasks matched by the
        // user's own login are not filtered by type.
        return fetchTasks(true);
    }

    /**
     * Builds one task-get request with two task-where elements: the first selects by the current
     * user's login, the second by the names of the user's groups, optionally limited to sign
     * tasks. _currentUser.fetchUser() can throw UserDoesNotExistException before anything is sent.
     */
    private List fetchTasks(boolean onlySignTasksForGroups)
    throws OifException, UserDoesNotExistException,
    AuthenticationFailedException, WrappedLocalizableException {
        XMLAPIRequestPayload payload = createPayload();
        XMLAPIRequest apiRequest = payload.createAndRegisterRequest();

        String whereElementName = "task-where";

        Element whereElement = apiRequest.createAndRegisterElement(whereElementName);
        XmlUtil.appendTextElement(whereElement, "userLogin", _currentUser.getLogin());

        CMUser user = _currentUser.fetchUser();
        Set groups = user.getGroupHandles();
        // With no groups the second where element carries an empty groupNames list.
        List groupNames = new ArrayList(groups.size());

        Iterator i = groups.iterator();
        while (i.hasNext()) {
            CMGroupHandle group = (CMGroupHandle) i.next();
            groupNames.add(group.getName());
        }
        whereElement = apiRequest.createAndRegisterElement(whereElementName);

        Element groupNamesElement = XmlUtil.appendElement(whereElement, "groupNames");
        XMLAPIEncoder.encodeList(groupNames, groupNamesElement);

        if (onlySignTasksForGroups) {
            XmlUtil.appendTextElement(whereElement, "taskType", "sign");
        }
        Element commandElement = apiRequest.createAndRegisterElement("task-get");
        // Wraps the hand-built payload so the shared request helpers can send it; the task field
        // list is appended to the command afterwards.
        SimpleRequest request = new SimpleRequest(payload, "task", commandElement);
        addElementsForTask(request.getCommandElement());
        return parseAndCacheTasks(request);
    }

    /**
     * Each returned task is parsed, stored in _taskCache under its id and handed out only as a
     * CMTaskHandle, so later fetchTask calls for these ids are answered from the cache.
     */
    private List parseAndCacheTasks(SimpleRequest request)
    throws AuthenticationFailedException, WrappedLocalizableException {
        try {
            List elements = performMultiValuedRequest(request, false);
            List results = new ArrayList(elements.size());

            for (Iterator i = elements.iterator(); i.hasNext(); ) {
                Element e = (Element) i.next();
                CMTask t = parseTask(e);
                t.storeInCache(_taskCache, t.getId());
                results.add(new CMTaskHandle(this, t.getId()));
            }
            return results;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Fetches the permissions for the given object from the CMS and caches them.
     */
    public synchronized CMObjectPermissions fetchAndCacheObjectPermissions(String objectId)
    throws ObjectDoesNotExistException, OifException {
        // Fails fast for ids the object cache reports as deleted, without contacting the server.
        if (_objectCache.isDeleted(objectId)) {
            throwObjectDoesNotExistException(objectId);
        }
        SimpleRequest request = createSimpleRequest("obj", "id", objectId, "get");

        // One permission element per name in ALL_PERMISSIONS, each marked by a "permission"
        // attribute, asks the server for the group names holding that right.
        String[] perms = CMObjectPermissions.ALL_PERMISSIONS;
        for (int i = 0; i < perms.length; i++) {
            Element elem = XmlUtil.appendElement(request.getCommandElement(), "permission");
            XMLAPIUtils.addAttribute(elem, "permission", perms[i]);
        }

        try {
            Element resultElement = performSingleValuedRequest(request, "obj", false);
            // A missing "obj" element marks the object deleted, drops its cached entry and throws,
            // so later permission or object fetches for this id fail without a server call.
            if (resultElement == null) {
                _objectCache.delete(getObjectHandle(objectId));
                refreshObject(objectId);
                throwObjectDoesNotExistException(objectId);
            }
            CMObjectPermissions result = parseObjectPermissions(objectId, resultElement);
            // parseObjectPermissions returns null when the element is not named "obj"; that case
            // is also reported as a nonexistent object after refreshing the cache, and only a
            // non-null result is cached.
            if (result == null) {
                refreshObject(objectId);
                throwObjectDoesNotExistException(objectId);
            } else {
                result.storeInCache(_objectCache.getPermissionCache(), objectId);
            }
            assert result != null;
            return result;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }


    /**
     * Fetches all the children of the given parent object.
     */
    public synchronized List fetchChildren(CMMicroObject parent,
    boolean   wantMiniObjects)
    throws ObjectDoesNotExistException, OifException {
        // Only types whose mayHaveChildren is true are accepted; any other type fails with
        // IllegalArgumentException before any cache or server access.
        if (!parent.getType().mayHaveChildren()) {
            throw new IllegalArgumentException("Cannot fetch children of type "
            + parent.getType());
        }
        // Keeps a copy of the previously known children so that children which drop out of a fresh
        // list can be inspected below.
        List childHandles = parent.getChildHandles();
        List additionalChildren = new ArrayList(childHandles);
        // Only a CMMiniObject parent whose child list is not known to be complete is asked for its
        // children again; otherwise the cached handles are used as they are.
        if (parent instanceof CMMiniObject) {
            if (!parent.isChildrenListKnownToBeComplete()) {
                childHandles = fetchAndCacheChildren(parent, wantMiniObjects);
            }
        }
        if (childHandles != null) {
            // Loads every listed child that is not cached yet, at the requested detail, in one
            // batched request.
            fetchMissingObjects(childHandles, wantMiniObjects, false, false);
            // Example: cached children [A, B, C] and a fresh list [A, B] leave C here. C is
            // appended back to the result only if its cached object lacks read permission for the
            // current user; a readable C is dropped.
            additionalChildren.removeAll(childHandles);
            for (Iterator i = additionalChildren.iterator(); i.hasNext(); ) {
                CMObjectHandle handle = (CMObjectHandle) i.next();
                CMMicroObject obj = _objectCache.getById(handle.getObjectId());
                if (!obj.userHasReadPermission()) {
                    childHandles.add(obj.getHandle());
                }
            }
            // The merged list replaces the parent's child list, so the next call for the same
            // parent can skip the server.
            parent.setChildHandles(childHandles);
        }
        return childHandles;
    }

    /**
     * Package-level cache peek with no server call; a miss returns null. The id must be non-null,
     * which only the assertion checks.
     */
    synchronized CMContent getCachedContent(String contentId) {
        assert contentId != null;
        return (CMContent) _contentCache.get(contentId);
    }

    /**
     * Fetches the given content - from the cache if available, otherwise
     * from the CMS.
     */
    public synchronized CMContent fetchContent(String contentId)
    throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException {
        assert contentId != null;
        StringBuffer message = new StringBuffer("Fetching content ");
        message.append(contentId);
        message.append(" from ");
        // A hit returns whatever CMContent is cached, including a CMDetailedContent. A miss loads
        // the plain content fields and, through fetchAndCacheContent, the owning object as a mini
        // object.
        CMContent c = (CMContent) _contentCache.get(contentId);
        if (c == null) {
            message.append("CM");
            log(message.toString());
            c = fetchAndCacheContent(contentId);
        }
        else {
            message.append("cache");
            log(message.toString());
        }
        assert c != null;
        return c;
    }

    /**
     * Fetches the content that is to be displayed on the content versions page.
     * The argument <code>object</code> may denote any object for which the current
     * user has read permission.
     * The result list will always contain all archived versions.
     * If the argument <code>includeCurrentContents</code> is true, then the released
     * and edited content will also be included in the result.
     * @throws ObjectDoesNotExistException if the referenced object does not exist
     */
    public synchronized List fetchContentVersions(CMObject object,
                                      boolean includeCurrentContents)
    throws ObjectDoesNotExistException, OifException {
        String objectId = object.getId();
        log("Fetching content versions for object with id " + objectId);
        SimpleRequest request = createSimpleRequest("obj", "ids", objectId, "get");
        Element contentIdsElement =
            XMLAPIUtils.addElement(request.getCommandElement(), "contentIds");
        Element contentElement = XMLAPIUtils.addElement(contentIdsElement, "content");

        // Each content entry asks for only these three fields, which is all the version list
        // needs.
        List keys = Arrays.asList(new String[] {"id", "lastChanged", "displayTitle"});
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            XMLAPIUtils.addElement(contentElement, (String)i.next());
        }
        try {
            String editedContentId = null;
            String releasedContentId = null;
            // The edited and released content ids are taken from the object as the caller holds
            // it, before the request is sent; they decide each entry's status below.
            if (object.isEditedOrCommitted()) {
                editedContentId = object.getEditedContentHandle().getContentId();
            }
            if (object.isReleased()) {
                releasedContentId = object.getReleasedContentHandle().getContentId();
            }
            Element objectElement = performSingleValuedRequest(request, false);
            // A missing object is reported as ObjectDoesNotExistException; the versions themselves
            // are not cached.
            if (objectElement == null) {
                throwObjectDoesNotExistException(objectId);
            }
            Element idsElement = XMLAPIUtils.getChild(objectElement, "contentIds");
            List contentElements = XMLAPIUtils.getChildren(idsElement, "content");
            List results = new ArrayList();
            for (Iterator i = contentElements.iterator(); i.hasNext(); ) {
                contentElement = (Element) i.next();
                String contentId = XMLAPIUtils.processElementAsString(contentElement, "id");
                String title = XMLAPIUtils.processElementAsString(contentElement, "displayTitle");
                Element dateElement = XMLAPIUtils.getChild(contentElement, "lastChanged");
                XMLAPICalendar date = XMLAPIDecoder.decodeXMLAPICalendar(dateElement);
                // Example: with released id R and edited id E, entries R, E and X become
                // "released", "edited" and "archived"; with includeCurrentContents false only X is
                // returned. An entry matching neither id, or an object with no edited or released
                // content, gives "archived".
                String contentStatus = "archived";
                if (contentId.equals(releasedContentId)) {
                    if (!includeCurrentContents) {
                        continue;
                    }
                    contentStatus = "released";
                } else if (contentId.equals(editedContentId)) {
                    if (!includeCurrentContents) {
                        continue;
                    }
                    contentStatus = "edited";
                }
                CMContentVersionsEntry version = new CMContentVersionsEntry(
                    objectId, contentId, contentStatus, date, title);
                results.add(version);
            }
            return results;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Requests a debug export of one content with the given HTML, info and error wrappers and
     * template options, and returns the map decoded from the "content-debugExport" element.
     * Boolean flags are sent as "true" or "false" strings and quoteHtml is fixed to "true".
     */
    public synchronized Map fetchDebugContent(
            String id, boolean detailed, String htmlPrefix, String htmlSuffix,
            String infoPrefix, String infoSuffix, String errorPrefix,
            String errorSuffix, boolean preferEditedContents,
            boolean preferEditedTemplates, String masterTemplate)
            throws ContentDoesNotExistException, OifException {
        log("Fetching debug " + (detailed ? "detailed " : "") + "content with id "
                + id);
        HashMap attrs = new HashMap();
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
        // The preferEditedContents argument is sent under the key "allowEditedContents".
        attrs.put("allowEditedContents", new Boolean(preferEditedContents).toString());
        Query query = new MapQuery("content", "id", id);
        try {
            // This createSimpleRequest overload takes a query and the attribute map instead of a
            // selector name and value.
            SimpleRequest request = createSimpleRequest(null, "content", query,
                    "debugExport", attrs);
            Element resultElement = performSingleValuedRequest(request,
                    "content-debugExport", false);
            // No result element is reported as ContentDoesNotExistException; the content cache is
            // neither read nor changed by this method.
            if (resultElement == null) {
                throwContentDoesNotExistException(id);
            }
            return XMLAPIDecoder.decodeHashMap(resultElement);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Fetches the given detailed content - from the cache if available, otherwise
     * from the CMS.
     */
    public synchronized CMDetailedContent fetchDetailedContent(String contentId)
    throws ObjectDoesNotExistException, ContentDoesNotExistException,
    OifException, LinkDoesNotExistException {
        StringBuffer message = new StringBuffer("Fetching detailed content ");
        message.append(contentId);
        message.append(" from ");

        CMContent c = (CMContent) _contentCache.get(contentId);
        // Only a cached CMDetailedContent counts as a hit. A plain CMContent cached by
        // fetchContent is refetched in detail and replaced in the cache.
        if (!(c instanceof CMDetailedContent)) {
            message.append("CM");
            log(message.toString());
            c = fetchAndCacheDetailedContent(contentId);
        }
        else {
            message.append("cache");
            log(message.toString());
        }
        assert c != null;
        return (CMDetailedContent) c;
    }

    /**
     * Fetches the html source, which is used if a content does
     * not have a body template.
     */
    public synchronized String fetchHtmlSource(String contentId,
    CMHtmlSourceParameters parameters)
    throws ObjectDoesNotExistException, ContentDoesNotExistException,
    OifException {
        // fetchContent may answer from the cache. The source view is requested only when that
        // content has no body template name; otherwise null is returned without a second server
        // call.
        CMContent content = fetchContent(contentId);
        if (content != null && content.getBodyTemplateName() == null) {
            SimpleRequest request = createSimpleRequest("content", "id", contentId, "get");
            // The codeForSourceView element asks for the "blob" attribute rendered with the
            // caller's object and link page URLs and with useJavaScript set to "true".
            Element codeElement = XmlUtil.appendElement(request.getCommandElement(),
            "codeForSourceView");
            codeElement.setAttribute("attributeName", "blob");
            codeElement.setAttribute("objectPageUrl", parameters.getObjectUrl());
            codeElement.setAttribute("linkPageUrl", parameters.getLinkUrl());
            codeElement.setAttribute("useJavaScript", "true");
            try {
                Element contentElement = performSingleValuedRequest(request, false);
                String result = null;
                if (contentElement != null) {
                    result = XMLAPIUtils.processElementAsString(contentElement, "codeForSourceView");
                } else {
                    // A missing content is forgotten without flushing its object, then reported as
                    // ContentDoesNotExistException.
                    forgetContent(contentId, false);
                    throwContentDoesNotExistException(contentId);
                }
                return result;
            } catch (LocalizableException e) {
                throw new WrappedLocalizableException(e);
            }
        }
        return null;
    }

    private final String fetchIndexFilename() throws OifException {
        try {
            // Reads the "content.publicationIndexFileName" entry through the system config
            // accessor; a failure here aborts the constructor with WrappedLocalizableException.
            return getSystemConfigAccessor().getTexts("content.publicationIndexFileName");
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Not synchronized: the field is final and set once in the constructor.
     */
    public String getIndexFilename() {
        return _indexFilename;
    }

    /**
     * Fetches a link - from the cache if possible, otherwise from
     * the CMS.
     * @throws LinkDoesNotExistException if the given link does not exist
     */
    public synchronized CMLink fetchLink(String linkId)
    throws LinkDoesNotExistException, OifException {
        CMLink l = (CMLink) _linkCache.get(linkId);
        StringBuffer message = new StringBuffer("Fetching link with id ");
        message.append(linkId);
        message.append(" from ");

        // A miss calls fetchAndCacheLink, which throws LinkDoesNotExistException instead of
        // returning null.
        if (l == null) {
            message.append("CM");
            log(message.toString());
            l = fetchAndCacheLink(linkId);
        }
        else {
            message.append("cache");
            log(message.toString());
        }
        assert l != null;
        return l;
    }

    /**
     * Fetch all log entries for the given object id.
     */
    public synchronized List fetchLogEntriesForObject(String objectId, List fields)
    throws ObjectDoesNotExistException, OifException {
        log("Fetching log entries for object with id " + objectId);
        SimpleRequest request = createSimpleRequest("logEntry", "objectId", objectId, "get");

        // Each caller-supplied field name becomes an empty child element of the get command, so
        // fields decides what the entries contain; the list must not be null.
        for (Iterator i = fields.iterator(); i.hasNext(); ) {
            XmlUtil.appendElement(request.getCommandElement(), (String)i.next());
        }
        try {
            // Log entries are not cached; every call goes to the server and wraps each returned
            // element in a CMLogEntry.
            List resultElements = performMultiValuedRequest(request, "logEntry", false);
            List results = new ArrayList();
            for (Iterator i = resultElements.iterator(); i.hasNext(); ) {
                Element e = (Element) i.next();
                CMLogEntry logEntry = new CMLogEntry(e);
                results.add(logEntry);
            }
            return results;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Unsynchronized wrapper around the two-argument overload with allowForbiddenObject false,
     * where null signals an object the user cannot read. That null is turned into
     * NoReadPermissionException, so this method does not return null.
     */
    public CMMiniObject fetchMiniObject(final String objectId) throws ObjectDoesNotExistException,
    NoReadPermissionException, OifException
    {
        final CMMicroObject o = fetchMiniObject(objectId, false);
        if (o == null) {
            throwNoReadPermissionException(objectId);
        }
        return (CMMiniObject) o;
    }

    /**
     * Fetches a mini object - from the cache if possible, otherwise from
     * the CMS.
     * @throws ObjectDoesNotExistException if the given object does not exist
     */
    public synchronized CMMicroObject fetchMiniObject(String objectId,
                                                      boolean allowForbiddenObject)
    throws ObjectDoesNotExistException, OifException {
        StringBuffer message = new StringBuffer("Fetching miniobject with id ");
        message.append(objectId);
        message.append(" from ");

        // A cached entry of any detail level counts as a hit, since micro, mini and full objects
        // all answer userHasReadPermission.
        CMMicroObject o = _objectCache.getById(objectId);
        if (o == null) {
            message.append("CM.");
            log(message.toString());
            // A miss loads the object as a mini object; fetchAndCacheObject throws
            // ObjectDoesNotExistException for ids marked deleted or missing on the server.
            o = fetchAndCacheObject(objectId, true, false);
        }
        else {
            message.append("cache");
            log(message.toString());
        }
        // Unreadable objects are returned only when allowForbiddenObject is true; otherwise null
        // is the signal that the one-argument overload converts into an exception.
        if (!o.userHasReadPermission()) {
            log(" Result is only micro.");
            return (allowForbiddenObject) ? o : null;
        }
        assert o != null;
        // A readable cached entry that fails isValid raises RuntimeException instead of being
        // returned.
        if (!o.isValid()) {
            throw new RuntimeException("An object in the cache is invalid. " +
            "This must not happen.");
        }
        return o;
    }

    /**
     * Fetches from the CMS all links for the given handles that are not
     * already in the cache.
     * The fetched links will be cached, thus will be available for future
     * requests via the fetchLink method.
     */
    public synchronized void fetchMissingLinks(List handles)
    throws LinkDoesNotExistException, OifException {
        // Only links absent from _linkCache are queried, all in one multi-query get; when none are
        // missing nothing is sent.
        List queries = new ArrayList(handles.size());

        for (Iterator i = handles.iterator(); i.hasNext(); ) {
            CMLinkHandle h = (CMLinkHandle) i.next();
            Object o = _linkCache.get(h.getLinkId());
            if (o == null) {
                queries.add(new MapQuery("link", "id", h.getLinkId()));
            }
        }
        log("Fetching " + queries.size() + " missing links from CM.");
        if (!queries.isEmpty()) {
            SimpleRequest request = createSimpleRequest("link", queries, "get", null);
            addElementsForLink(request.getCommandElement());

            try {
                List elements = performMultiValuedRequest(request, false);
                for (Iterator i = elements.iterator(); i.hasNext(); ) {
                    Element element = (Element) i.next();
                    CMLink result = parseLink(element);
                    // Results are keyed in the cache by the id inside each answer, not by query
                    // order.
                    result.storeInCache(_linkCache, result.getId());
                }
            } catch (LocalizableException e) {
                throw new WrappedLocalizableException(e);
            }
        }
    }

    /**
     * Fetches from the CMS all objects for the given handles that are not
     * already in the cache.
     * The fetched objects will be cached, thus will be available for future
     * requests via the fetchObject method.
     * Depending on the argument fetchEditedContents and fetchReleasedContents
     * the edited and/or released contents of the fetched objects will be
     * fetched too.
     */
    public void fetchMissingObjects(List handles,
    boolean fetchEditedContents, boolean fetchReleasedContents)
    throws OifException {
        // Full-object variant; the content flags decide whether cached full objects lacking those
        // contents are loaded again.
        fetchMissingObjects(handles, false, fetchEditedContents, fetchReleasedContents);
    }

    /**
     * Fetches from the CMS all objects for the given handles that are not
     * already in the cache.
     * The fetched objects will be cached, thus will be available for future
     * requests via the fetchMiniObject method.
     */
    public void fetchMissingMiniObjects(List handles) throws OifException {
        // Mini variant without contents, used by callers that only need names, paths and handles.
        fetchMissingObjects(handles, true, false, false);
    }

    /**
     * Batches one get request for every handle that needs loading and parses and caches each
     * answer. In mini mode a handle is queried only if it is neither cached nor marked deleted. In
     * full mode a cached CMObject is queried again only when a requested edited or released
     * content handle exists but has no cached content, and a cached entry that is not a CMObject
     * is requested again in full.
     */
    private synchronized void fetchMissingObjects(List handles,
    boolean wantMiniObjects, boolean fetchEditedContents, boolean fetchReleasedContents)
    throws OifException {
        // Mini objects carry no contents, so asking for contents in mini mode breaks this
        // assertion.
        assert !wantMiniObjects || !fetchEditedContents && !fetchReleasedContents;

        List queries = new ArrayList(handles.size());

        for (Iterator i = handles.iterator(); i.hasNext(); ) {
            CMObjectHandle h = (CMObjectHandle) i.next();
            Object o = _objectCache.getById(h.getObjectId());
            boolean fetch = o == null && !_objectCache.isDeleted(h.getObjectId());
            if (!fetch && !wantMiniObjects) {
                if (o instanceof CMObject) {
                    if (fetchEditedContents &&
                    ((CMObject) o).getEditedContentHandle() != null &&
                    ((CMObject) o).getEditedContentHandle().getCachedContent() == null ) {
                        fetch = true;
                    }
                    if (fetchReleasedContents &&
                    ((CMObject) o).getReleasedContentHandle() != null &&
                    ((CMObject) o).getReleasedContentHandle().getCachedContent() == null ) {
                        fetch = true;
                    }
                } else {
                    fetch = true;
                }
            }
            if (fetch) {
                queries.add(new MapQuery("obj", "ids", h.getObjectId()));
            }
        }
        log("Fetching " + queries.size() + " missing " +
        (wantMiniObjects ? "mini" : "") + "objects from CM out of " + handles);
        if (!queries.isEmpty()) {
            SimpleRequest request = createSimpleRequest("obj", queries, "get", null);
            if (wantMiniObjects) {
                addElementsForMiniObject(request.getCommandElement());
            } else {
                addElementsForObject(request.getCommandElement(),
                        fetchEditedContents, fetchReleasedContents);
            }

            try {
                List objElements = performMultiValuedRequest(request, false);
                for (Iterator i = objElements.iterator(); i.hasNext(); ) {
                    Element objElement = (Element) i.next();
                    // storeMicroObject is true, so objects the server reports as forbidden are
                    // cached as micro entries and later answer read permission checks from the
                    // cache.
                    parseAndCacheObject(objElement, wantMiniObjects, true,
                            fetchEditedContents, fetchReleasedContents);
                }
            } catch (LocalizableException e) {
                throw new WrappedLocalizableException(e);
            }
        }
    }

    /**
     * Fetches an object - from the cache if possible, otherwise from
     * the CMS.
     * @throws ObjectDoesNotExistException if the given object does not exist
     */
    public synchronized CMObject fetchObject(String objectId, boolean fetchContents)
    throws ContentDoesNotExistException, ObjectDoesNotExistException,
    NoReadPermissionException, OifException {
        CMMicroObject o = _objectCache.getById(objectId);
        StringBuffer message = new StringBuffer("Fetching object with id ");
        message.append(objectId);
        message.append(" from ");

        // A cached entry without read permission fails at once with NoReadPermissionException,
        // without asking the server again.
        if (o != null && !o.userHasReadPermission()) {
            message.append("cache (was micro)");
            log(message.toString());
            throwNoReadPermissionException(objectId);
        }
        else if (!(o instanceof CMObject)) {
            message.append("CM (was ");
            message.append((o == null) ? "missing)" : "miniObject)");
            log(message.toString());
            o = fetchAndCacheObject(objectId, false, fetchContents);
            if (!(o instanceof CMObject)) {
                throwNoReadPermissionException(objectId);
            }
        }
        else {
            message.append("cache");
            log(message.toString());
        }
        assert o != null;
        return (CMObject) o;
    }

    /**
     * Returns the handle of the object with the given system path.
     * @throws ObjectDoesNotExistException if no object with this path currently exists
     */
    public synchronized CMObjectHandle fetchObjectHandleByPath(String path) throws OifException {
        // Normalization with the index filename gives the cache lookup and the server request the
        // same path form.
        path = normalizePath(path);
        CMMicroObject object = _objectCache.getByPath(path);
        CMObjectHandle handle;
        StringBuffer message = new StringBuffer("Fetching object for path ");
        message.append(path);
        message.append(" from ");

        // A cached entry of any detail level answers with its handle and no server call.
        if (object != null) {
            handle = object.getHandle();
            message.append("cache");
            log(message.toString());
        } else {
            message.append("CM");
            log(message.toString());
            try {
                SimpleRequest request = createSimpleRequest("obj", "path", path, "get");
                // A miss loads the full object with edited and released contents, so later
                // fetchObject or fetchContent calls for it can be answered from the cache.
                addElementsForObject(request.getCommandElement(), true, true);
                Element objElement = performSingleValuedRequest(request, false);
                // The exception carries the path, not an id, and nothing is marked deleted in the
                // cache.
                if (objElement == null) {
                    throw new ObjectDoesNotExistException("The object with path '"
                    + path + "' does not exist.", path);
                }
                List results = parseAndCacheObject(objElement, false, true, true, true);
                assert results.size() == 1;
                object = (CMMicroObject) results.get(0);
                handle = object.getHandle();
            } catch (LocalizableException e) {
                throw new WrappedLocalizableException(e);
            }
        }
        return handle;
    }

    /**
     * Queries the CMS and returns the list of the resulting objects handles.
     * The result is empty if the query is an ObjectQuery
     * and a Verity exception has occured. In that case
     * the ObjectQuery holds the error message.
     */
    public synchronized List fetchObjectHandles(Query query) throws OifException {
        log("Fetching mini objects for query " + query);
        if (query == null) {
            // A null query becomes a SimpleObjectQuery; queries for any entity other than "obj"
            // are rejected before a request is built.
            query = new SimpleObjectQuery();
        }
        if (!"obj".equals(query.getEntityName())) {
            throw new IllegalArgumentException("The query '" + query + "' is not an object query.");
        }
        SimpleRequest request = createSimpleRequest("obj", query, "get");
        addElementsForMiniObject(request.getCommandElement());
        try {
            try {
                List elements = performMultiValuedRequest(request, false);
                List results = new ArrayList(elements.size());
                for (Iterator i = elements.iterator(); i.hasNext(); ) {
                    Element e = (Element) i.next();
                    // storeMicroObject is false, so forbidden objects and answers without an id
                    // produce an empty list and are left out of the result; readable ones are
                    // cached as mini objects.
                    List parsed = parseAndCacheObject(e, true, false, false, false);
                    if (parsed.isEmpty()) {
                        continue;
                    }
                    CMMicroObject object = (CMMicroObject) parsed.get(0);
                    results.add(object.getHandle());
                }
                return results;
            } catch (XMLAPIServerAnswerException e) {
                // Only server error 100104 is turned into an empty result, with the message parsed
                // by parseVerityException stored on the query after a cast to ObjectQuery. Every
                // other server error propagates.
                if (e.getErrorCode() == 100104) {
                    ((ObjectQuery) query).setLastError(parseVerityException(e));
                    return Collections.EMPTY_LIST;
                } else {
                    throw e;
                }
            }
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Fetches all microObjects or their cached objects on the given cm object
     * id path.
     * If a cm object id is missing in the cache, it will be fetched from the CM.
     * Warning: If an object is fetched from CM its children will not be set!
     */
    public synchronized List fetchObjectHandlesByPath(CMObjectIdPath path) throws OifException {
        // Two phases: first walk the path while each id is cached, collecting handles; then fetch
        // the remaining ids as mini objects, accepting unreadable ones, and link each fetched
        // object into its predecessor's child list.
        List result = new ArrayList(path.size());
        CMMicroObject parent = null;

        // first get all cached objects
        CMMicroObject o = _objectCache.getById(path.getStartId());
        while (o != null) {
            result.add(o.getHandle());
            parent = o;
            // The loop advances with getShiftedPath and ends when it returns null.
            path = path.getShiftedPath();
            if (path == null) {
                o = null;
            } else {
                o = _objectCache.getById(path.getStartId());
            }
        }

        // At this point path holds only the uncached remainder, or null when every id was cached.
        log("Fetching objects for path " + path + " cached: " + result);

        // and now fetch the missing objects
        while (path != null) {
            // allowForbiddenObject is true, so an unreadable ancestor yields a micro entry instead
            // of null and the result keeps one handle per id.
            CMMicroObject object = fetchMiniObject(path.getStartId(), true);
            path = path.getShiftedPath();
            if (parent != null) {
                List children = parent.getChildHandles();
                // The child list is copied before adding, so the list previously returned by
                // getChildHandles is not modified; a parent with children [A] and a fetched B gets
                // a new list [A, B]. A handle already present is not added twice.
                if (!children.contains(object.getHandle())) {
                    children = new ArrayList(children);
                    children.add(object.getHandle());
                    parent.setChildHandles(children);
                }
            }
            result.add(object.getHandle());
            parent = object;
        }

        return result;
    }

    /**
     * Fetches the permissions for the given object from the CM or the cache.
     */
    public synchronized CMObjectPermissions fetchObjectPermissions(String objectId)
    throws ObjectDoesNotExistException, OifException {
        // The permission cache lives inside the object cache, so forgetObject and refreshObject
        // also drop entries read here.
        CMObjectPermissions p =
            (CMObjectPermissions) _objectCache.getPermissionCache().get(objectId);
        StringBuffer message = new StringBuffer("Fetching permissions for object with id ");
        message.append(objectId);
        message.append(" from ");

        if (p == null) {
            message.append("CM");
            log(message.toString());
            p = fetchAndCacheObjectPermissions(objectId);
        }
        else {
            message.append("cache");
            log(message.toString());
        }
        assert p != null;
        return p;
    }

    /**
     * Sends an obj-generatePreview command with path, mode, master template and URL and file
     * system prefixes as attributes, and builds the CMPreview from the returned dictionary plus
     * the HTTP client's server URL. Nothing is cached.
     */
    public synchronized CMPreview fetchPreview(String path, String template, int mode, String urlPrefix, String fsPrefix)
    throws OifException, AuthenticationFailedException {
        try {
            XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
            XMLAPIRequest request = requestPayload.createAndRegisterRequest();
            String commandName = "obj-generatePreview";
            Element command = request.createAndRegisterElement(commandName);
            XMLAPIUtils.addAttribute(command, "path", path);
            XMLAPIUtils.addAttribute(command, "mode", String.valueOf(mode));
            XMLAPIUtils.addAttribute(command, "mastertemplate", template);
            XMLAPIUtils.addAttribute(command, "urlPrefix", urlPrefix);
            XMLAPIUtils.addAttribute(command, "fsPrefix", fsPrefix);
    
            // As in fetchTasks, the payload is built by hand and then wrapped in a SimpleRequest
            // for the shared helpers.
            SimpleRequest simpleRequest = new SimpleRequest(requestPayload, commandName, command);
            Element dict = performSingleValuedRequest(simpleRequest, true);
            URL streamingUrl = getClient().getHttpClient().getServerUrl();
            return CMPreview.parsePreviewDict(dict, path, streamingUrl);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Sort orders are not cached; each call requests the ALL_FIELDS elements and
     * CMContentSortOrder.create builds the value together with a fresh content handle.
     */
    synchronized CMContentSortOrder fetchSortOrderForContent(String contentId)
    throws ContentDoesNotExistException, OifException {
        log("Fetching sort order for content with id " + contentId);
        CMContentSortOrder sortOrder = null;
        SimpleRequest request = createSimpleRequest("content", "id", contentId, "get");
        String[] fields = CMContentSortOrder.ALL_FIELDS;
        for (int i = 0; i < fields.length; i++) {
            XmlUtil.appendElement(request.getCommandElement(), fields[i]);
        }
        try {
            Element resultElement = performSingleValuedRequest(request, "content", false);
            if (resultElement == null) {
                throwContentDoesNotExistException(contentId);
            }
            sortOrder = CMContentSortOrder.create(getContentHandle(contentId), resultElement);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
        return sortOrder;
    }

    /**
     * Fetches superlinks of an objects and returns a list of CMSuperlinks.
     */
    public synchronized List fetchSuperlinks(String objId) 
        throws ObjectDoesNotExistException, OifException {

        log("Fetching superlinks for object with id " + objId + " from CM");

        SimpleRequest request = createSimpleRequest("obj", "ids", objId, "get");
        Element element = request.getCommandElement();
        Element superlinkElement;
        Element linkElement;
        Element sourceElement;
        // For each superlink the request asks for the link's id, titles and attribute name and for
        // the source's id, type, path and visible path.
        superlinkElement = XmlUtil.appendElement(element, "superLinks");
        linkElement = XmlUtil.appendElement(superlinkElement, "link");
        XmlUtil.appendElement(linkElement, "id");
        XmlUtil.appendElement(linkElement, "title");
        XmlUtil.appendElement(linkElement, "displayTitle");
        XmlUtil.appendElement(linkElement, "attributeName");
        sourceElement = XmlUtil.appendElement(linkElement, "source");
        XmlUtil.appendElement(sourceElement, "id");
        XmlUtil.appendElement(sourceElement, "objType");
        XmlUtil.appendElement(sourceElement, "path");
        XmlUtil.appendElement(sourceElement, "visiblePath");
        // This element asks whether the current user holds permissionRead on the source; its
        // answer becomes sourceIsReadable below.
        Element permissionElement = XmlUtil.appendElement(sourceElement, "permissionGrantedTo");
        permissionElement.setAttribute("permission", "permissionRead");
        permissionElement.setAttribute("user", _currentUser.getLogin());

        try {
            List results = new ArrayList();
            Element objElement = performSingleValuedRequest(request, false);
            // A missing object yields an empty list here instead of ObjectDoesNotExistException.
            if (objElement == null) {
                return new ArrayList(0);
            }
            superlinkElement = XmlUtil.getExistingChild(objElement, "superLinks");
            // Iteration stops at the first child not named "link", so only a leading run of link
            // elements is read.
            for (linkElement =
                    XmlUtil.getFirstElementChild(superlinkElement); linkElement != null &&
                    "link".equals(linkElement.getTagName());
                    linkElement = XmlUtil.getNextElementSibling(linkElement)) {
                String id = XMLAPIUtils.processElementAsString(linkElement, "id");
                String title = XMLAPIUtils.processElementAsString(linkElement, "title");
                String displayTitle = XMLAPIUtils.processElementAsString(linkElement, "displayTitle");
                String attributeName = XMLAPIUtils.processElementAsString(linkElement, "attributeName");
                sourceElement = XmlUtil.getExistingChild(linkElement, "source");
                String sourceId = XMLAPIUtils.processElementAsString(sourceElement, "id");
                String sourcePath = XMLAPIUtils.processElementAsString(sourceElement, "path");
                String sourceVisiblePath = XMLAPIUtils.processElementAsString(sourceElement, "visiblePath");
                String sourceType = XMLAPIUtils.processElementAsString(sourceElement, "objType");
                Boolean sourceIsReadable = XMLAPIUtils.processElementAsBoolean(sourceElement, "permissionGrantedTo");

                // Superlinks are not cached; each entry gets a fresh source handle and the type
                // looked up from the objType string.
                results.add(new CMSuperlink(this, id, title, displayTitle, new CMObjectHandle(this, sourceId), sourceIsReadable
                        .booleanValue(), sourcePath, sourceVisiblePath, CMObjectType.getType(sourceType), attributeName));
            }
            assert results != null;
            return results;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        } catch (ParseException inner) {
            OifException outer = new OifException(inner.getMessage());
            outer.initCause(inner);
            throw outer;
        }
    }

    /**
     * Fetches the given task - from the cache if available, otherwise
     * from the CMS.
     * @throws TaskDoesNotExistException if the given task does not exist
     */
    public synchronized CMTask fetchTask(String taskId)
    throws TaskDoesNotExistException, OifException {
        CMTask l = (CMTask) _taskCache.get(taskId);
        StringBuffer message = new StringBuffer("Fetching task with id ");
        message.append(taskId);
        message.append(" from ");

        // A miss calls fetchAndCacheTask, which throws TaskDoesNotExistException instead of
        // returning null.
        if (l == null) {
            message.append("CM");
            log(message.toString());
            l = fetchAndCacheTask(taskId);
        }
        else {
            message.append("cache");
            log(message.toString());
        }
        assert l != null;
        return l;
    }

    /**
     * For package internal use only.
     */
    synchronized void forward(CMObjectHandle object) throws OifException {
        performWorkflowAction(object, "forward", null, null);
    }

    /**
     * Returns a <code>CMContentHandle</code> for the given id.
     */
    public synchronized CMContentHandle getContentHandle(String contentId) {
        // Returns a new handle on every call without checking that the content exists or touching
        // any cache.
        return new CMContentHandle(this, contentId);
    }

    /**
     * Returns the user handle for the logged in user.
     */
    public synchronized CMUserHandle getCurrentUser() {
        // The handle resolved once in the constructor; no server call is made here.
        return _currentUser;
    }

    /**
     * Returns a <code>CMLinkHandle</code> for the given id.
     */
    public synchronized CMLinkHandle getLinkHandle(String linkId) {
        // Returns a new handle on every call without checking that the link exists.
        return new CMLinkHandle(this, linkId);
    }

    /**
     * Returns an <code>CMObjectHandle</code> for the given id.
     */
    public synchronized CMObjectHandle getObjectHandle(String objectId) {
        // Returns a new handle on every call without checking that the object exists or is cached.
        return new CMObjectHandle(this, objectId);
    }

    /**
     * Returns a <code>CMTaskHandle</code> for the given id.
     */
    public synchronized CMTaskHandle getTaskHandle(String taskId) {
        // Returns a new handle on every call without checking that the task exists.
        return new CMTaskHandle(this, taskId);
    }

    /**
     * For package internal use only.
     */
    synchronized void give(CMObjectHandle object, CMPeopleHandle receiver)
    throws OifException {
        // The receiver's type decides which element names the target: users by login in userLogin,
        // groups by name in groupName. Any other CMPeopleHandle, including null, is rejected with
        // IllegalArgumentException before a request is sent.
        if (receiver instanceof CMUserHandle) {
            performWorkflowAction(object, "give", "userLogin",
            ((CMUserHandle) receiver).getLogin());
        }
        else if (receiver instanceof CMGroupHandle) {
            performWorkflowAction(object, "give", "groupName",
            ((CMGroupHandle) receiver).getName());
        } else {
            throw new IllegalArgumentException("Invalid reveiver to give to: "
            + receiver);
        }
    }

    /**
     * Prints out the usage statistics of this object manager into
     * its associated logger at debug level.
     */
    public synchronized void logStatistics() {
        // The counts are read first and written as one debug line; the cache dump goes through
        // log() as a separate message.
        final int objects = _objectCache.getSize();
        int tasks = _taskCache.size();
        int links = _linkCache.size();
        int contents = _contentCache.size();
        int permissions = _objectCache.getPermissionCache().size();
        _log.debug(new StringBuffer().
        append("Object Manager statistics: ").
        append("objects=").append(objects).
        append(", contents=").append(contents).
        append(", tasks=").append(tasks).
        append(", links=").append(links).
        append(", permissions=").append(permissions).toString());
        log(new StringBuffer().append("Object Manager cache:\n").
        append(visualizeCacheContent()).toString());
    }

    private String visualizeCacheContent() {
        return _objectCache.visualizeCacheContent();
    }

    /**
     * Clears the object, content, task and link caches of the receiver.
     */
    public synchronized void forget() {
        // Drops every cached entry, so all following reads go to the server until the caches
        // refill.
        log("Clearing all caches");
        _objectCache.forget();
        _contentCache.clear();
        _taskCache.clear();
        _linkCache.clear();
    }

    /**
     * For package internal use only.
     */
    synchronized void reject(CMObjectHandle object) throws OifException {
        performWorkflowAction(object, "reject", null, null);
    }

    /**
     * For package internal use only.
     */
    synchronized void release(CMObjectHandle object) throws OifException {
        performWorkflowAction(object, "release", null, null);
    }

    /**
     * Sends a single resolve-references command for the content. OK does nothing,
     * CODE_EDITED_CONTENT_NOT_FOUND becomes ContentDoesNotExistException, and any other status
     * throws.
     */
    private void resolveRefs(String contentId) throws OifException {
        SimpleRequest request = createSimpleRequest(null, "content",
        new MapQuery("content", "id", contentId),
        CMContentAccessor.CMD_RESOLVE_REFS, null);
        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            switch (code.getStatusCode()) {
                case XMLAPIRemoteAccessor.CODE_STATUS_OK:
                    // the operation has been successful, do nothing...
                    break;
                case CODE_EDITED_CONTENT_NOT_FOUND:
                    throwContentDoesNotExistException(contentId);
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
        // Reached only after success; the content is dropped from the cache without flushing its
        // object.
        forgetContent(contentId, false);
    }

    /**
     * For package internal use only.
     */
    synchronized void revert(CMObjectHandle object) throws OifException {
        performWorkflowAction(object, "revert", null, null);
    }

    /**
     * For package internal use only.
     */
    synchronized void sign(CMObjectHandle object) throws OifException {
        performWorkflowAction(object, "sign", null, null);
    }

    /**
     * Stores the changed attribute values of the given content into the CMS
     * and resolves the references of the content.
     * At the end, it removes the content from the cache and forgets the
     * content's object.
     */
    public synchronized void storeContent(CMModifiableContent newContent)
    throws ContentDoesNotExistException, ObjectDoesNotExistException,
    OifException, IOException, LinkDoesNotExistException {
        _log.debug("Storing content with id " + newContent.getId());
        // Only attribute values that exist and report wasChanged are collected; unchanged
        // attributes are left out of the set request.
        Set supportedAttributes = newContent.getSupportedAttributeNames();
        List changedValues = new ArrayList(supportedAttributes.size());
        for (Iterator i = supportedAttributes.iterator(); i.hasNext(); ) {
            String attributeName = (String) i.next();
            CMAttributeValue newValue = newContent.getAttributeValue(attributeName);
            if (newValue != null && newValue.wasChanged()) {
                changedValues.add(newValue);
            }
        }

        try {
            // postContent sends the set, reference resolution and link list changes. Then the
            // content is dropped, flushing its object if that is not a full object, and the object
            // itself is forgotten so the next read shows the stored values.
            postContent(newContent.getId(), changedValues);
            forgetContent(newContent.getId(), true);
            forgetObject(newContent.getObjectHandle().getObjectId());
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    synchronized void storeContentSortOrder(CMContentSortOrder sortOrder)
    throws ContentDoesNotExistException, OifException {
        // A null sort order is a no-op and sends nothing.
        if (sortOrder == null) return;

        _log.debug("Storing sort order for content with id " + sortOrder.getContentId());
        SimpleRequest request = createSimpleRequest("content", "id", sortOrder.getContentId(), "set");
        Element commandElement = request.getCommandElement();
        XmlUtil.appendTextElement(commandElement, "sortOrder", sortOrder.getSortOrder());
        XmlUtil.appendTextElement(commandElement, "sortKey1", sortOrder.getSortKey1());
        XmlUtil.appendTextElement(commandElement, "sortKey2", sortOrder.getSortKey2());
        XmlUtil.appendTextElement(commandElement, "sortKey3", sortOrder.getSortKey3());
        XmlUtil.appendTextElement(commandElement, "sortType1", sortOrder.getSortType1());
        XmlUtil.appendTextElement(commandElement, "sortType2", sortOrder.getSortType2());
        XmlUtil.appendTextElement(commandElement, "sortType3", sortOrder.getSortType3());
        // The three key lengths are sent through toString, so they must be non-null when this
        // method is called.
        XmlUtil.appendTextElement(commandElement, "sortKeyLength1",
                sortOrder.getSortKeyLength1().toString());
        XmlUtil.appendTextElement(commandElement, "sortKeyLength2",
                sortOrder.getSortKeyLength2().toString());
        XmlUtil.appendTextElement(commandElement, "sortKeyLength3",
                sortOrder.getSortKeyLength3().toString());
        // Adds a resolve-references request to the same payload; its returned request is not kept,
        // since both answers are read by index below.
        createSimpleRequest(request.getPayload(), "content", "id", sortOrder.getContentId(),
                CMContentAccessor.CMD_RESOLVE_REFS);
        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            // Index 0 answers the set and index 1 the reference resolution; either failing throws.
            // This method does not change any cache.
            for (int i = 0; i < 2; i++) {
                XMLAPIResponse response = responsePayload.getResponseByIndex(i);
                XMLAPICode code = response.getCodeAtIndex(0);
                switch (code.getStatusCode()) {
                    case XMLAPIRemoteAccessor.CODE_STATUS_OK:
                        // the operation has been successful, do nothing...
                        break;
                    case CODE_EDITED_CONTENT_NOT_FOUND:
                        throwContentDoesNotExistException(sortOrder.getContentId());
                        break;
                    default:
                        throw new XMLAPIServerAnswerException(code);
                }
            }
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Stores the given link into the CMS.
     */
    public synchronized void storeLink(CMModifiableLink newLink) throws OifException {
        _log.debug("Storing link with id " + newLink.getId());
        // The public store resolves the source content's references after a successful set; the
        // private overload used by postContent skips that step.
        storeLink(newLink, true);
    }

    /**
     * Stores the given object into the CMS.
     * @throws ObjectDoesNotExistException if the given object does not exist
     * anymore.
     */
    public synchronized void storeObject(CMModifiableObject newObject)
    throws ObjectDoesNotExistException, OifException {
        _log.debug("Storing object with id " + newObject.getId());
        SimpleRequest request = createSimpleRequest("obj", "id", newObject.getId(), "set");
        Element commandElement = request.getCommandElement();
        Document doc = commandElement.getOwnerDocument();
        Element element;

        // name
        element = doc.createElement("name");
        commandElement.appendChild(element);
        XMLAPIEncoder.encodeString(newObject.getName(), element);
        // objClass
        element = doc.createElement("objClass");
        commandElement.appendChild(element);
        XMLAPIEncoder.encodeString(newObject.getObjClassHandle().getName(), element);
        // workflow
        String newWorkflowName = "";
        if (newObject.getWorkflowHandle() != null) {
            newWorkflowName = newObject.getWorkflowHandle().getName();
        }
        element = doc.createElement("workflowName");
        commandElement.appendChild(element);
        XMLAPIEncoder.encodeString(newWorkflowName, element);
        // suppress export flag
        element = doc.createElement("suppressExport");
        commandElement.appendChild(element);
        // The export suppression flag is encoded as a Boolean element.
        XMLAPIEncoder.encodeBoolean(
        new Boolean(newObject.isExportSuppressed()), element);

        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            switch (code.getStatusCode()) {
                case XMLAPIRemoteAccessor.CODE_STATUS_OK:
                    break;
                case CODE_OBJECT_NOT_FOUND:
                    throwObjectDoesNotExistException(newObject.getId());
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        } finally {
            // The finally block runs even when the store fails: a changed name drops the cached
            // subtree under the object's path at any depth, otherwise only the object itself is
            // refreshed.
            if (newObject.nameIsChanged()) {
                 refreshSubtree(newObject.getPath(), -1);
            } else {
                refreshObject(newObject.getId());
            }
        }
    }

    /**
     * Removes the subtree rooted at the given root from the cache with
     * the given maximum depth.
     * @param root will be fetched from the cache or the cm
     * @param depth Use -1 to remove the complete subtree.
     */
    public synchronized void refreshSubtree(CMObjectHandle root, int depth) throws OifException {
        log("Refreshing subtree rooted at " + root +
        " with depth " + depth + ".");

        // fetchMiniObject supplies the root's path, so an unreadable root throws
        // NoReadPermissionException and a missing one ObjectDoesNotExistException before anything
        // is forgotten.
        CMMiniObject o = fetchMiniObject(root.getObjectId());
        refreshSubtree(o.getPath(), depth);
    }

    synchronized void refreshSubtree(String rootPath, int depth) {
        // Package-level path variant with no server access; depth -1 forgets the complete subtree.
        _objectCache.forgetSubtree(rootPath, depth);
    }

    /**
     * Stores the permissions of a given CMObjectPermissions permission object
     * in the CMS.
     * @throws ObjectDoesNotExistException if the given object does not exist.
     */
    public synchronized void storeObjectPermissions(CMObjectPermissions permissions)
    throws ObjectDoesNotExistException, OifException {
        // A null permissions object is a no-op and sends nothing.
        if (permissions == null) return;
        _log.debug("Storing permissions for object with id " + permissions.getObjectId());
        SimpleRequest request = createSimpleRequest("obj", "id", permissions.getObjectId(), "set");
        Element commandElement = request.getCommandElement();

        for (int i = 0; i < CMObjectPermissions.ALL_PERMISSIONS.length; i++) {
            String pName = CMObjectPermissions.ALL_PERMISSIONS[i];
            // A permission whose collection is null is left out of the request; an empty
            // collection is sent as an empty list of group names.
            Collection pCollection = permissions.getPermissionWithName(pName);
            if (pCollection != null) {
                Element pElem = XmlUtil.appendElement(commandElement, "permission");
                XMLAPIUtils.addAttribute(pElem, "permission", pName);
                // Group handles are converted to their names, which is the form
                // parseObjectPermissions reads back.
                List nList = new ArrayList(pCollection.size());
                for (Iterator iter = pCollection.iterator(); iter.hasNext(); ) {
                    CMGroupHandle gh = (CMGroupHandle) iter.next();
                    nList.add(gh.getName());
                }
                XMLAPIEncoder.encodeList(nList, pElem);
            }
        }

        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            switch (code.getStatusCode()) {
                case XMLAPIRemoteAccessor.CODE_STATUS_OK:
                    break;
                case CODE_OBJECT_NOT_FOUND:
                    refreshObject(permissions.getObjectId());
                    throwObjectDoesNotExistException(permissions.getObjectId());
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }

        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        } finally {
        // Runs after every outcome, so a readable cached object and its permissions are dropped
        // after a successful store too and reloaded on the next access.
        refreshObject(permissions.getObjectId());
    }
    }

    /**
     * For package internal use only.
     */
    synchronized void take(CMObjectHandle object) throws OifException {
        performWorkflowAction(object, "take", null, null);
    }

    /**
     * Returns a string containing information about the internal state of
     * this object manager.
     */

    public synchronized String toString() {
        // Reports the object, content and link caches; the task cache is not included.
        return "CMObjectManager: " + "object cache: " + _objectCache +
                        "content cache: " + _contentCache + ", linkCache = " + _linkCache;
    }

    /**
     * For package internal use only.
     */
    synchronized void unrelease(CMObjectHandle object) throws OifException {
        performWorkflowAction(object, "unrelease", null, null);
    }

    /**
     * Converts the given group names to group handles.
     * @param names list of group names to return as list of group handles
     * @param isLive whether the live user manager or the editing user manager
     * shall be used.
     * @return the groups as handles, or null if names is null.
     */
    private List convertGroupNamesToGroupHandles(List names, boolean isLive) {
        // A null list stays null and an empty list gives an empty list, so CMObjectPermissions
        // receives null for permissions that were absent or flagged as invalid.
        if (names == null) {
            return null;
        }
        CMUserManager userman = _userManager;
        if (isLive) {
            userman = _liveUserManager;
        }

        List groups = new ArrayList(names.size());
        for (Iterator i = names.iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            CMGroupHandle groupHandle = userman.getGroupHandle(name);
            groups.add(groupHandle);
        }
        return groups;
    }

    private CMContent fetchAndCacheContent(String contentId)
    throws ObjectDoesNotExistException, ObjClassDoesNotExistException,
    ContentDoesNotExistException, OifException {
        // The request asks for the fields listed in addElementsForContent, which parseContent then
        // reads.
        SimpleRequest request = createSimpleRequest("content", "id", contentId, "get");
        addElementsForContent(request.getCommandElement());

        try {
            Element contentElement = performSingleValuedRequest(request, false);
            CMContent result = null;
            if (contentElement == null) {
                forgetContent(contentId, false);
                throwContentDoesNotExistException(contentId);
            }
            else {
                String objectId = XMLAPIUtils.processElementAsString(contentElement, "objectId");
                // The owning object is loaded as a mini object because parseContent needs its type
                // and object class; an unreadable object makes fetchMiniObject throw
                // NoReadPermissionException.
                CMMiniObject object = fetchMiniObject(objectId);
                result = parseContent(contentElement, object.getType(), object.getObjClassHandle());
                result.storeInCache(_contentCache, contentId);
            }
            assert result != null;
            return result;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Loads a detailed content in up to two round trips. The first returns the base fields,
     * attribute name lists and text links; the owning object is fetched in full with contents for
     * its type and class. From the names, the second request asks for each attribute's value,
     * display value and link lists; it is skipped when there are no attributes, and the content is
     * cached only after both phases.
     */
    private CMDetailedContent fetchAndCacheDetailedContent(String contentId)
    throws ObjectDoesNotExistException,  ContentDoesNotExistException,
    OifException, LinkDoesNotExistException {
        SimpleRequest request = createSimpleRequest("content", "id", contentId , "get");
        addElementsForDetailedContent1(request.getCommandElement());

        try {
            Element contentElement = performSingleValuedRequest(request, false);
            if (contentElement == null) {
                forgetContent(contentId, false);
                throwContentDoesNotExistException(contentId);
            }

            String objectId = XMLAPIUtils.processElementAsString(contentElement, "objectId");
            // fetchObject throws NoReadPermissionException when the object is not readable, so
            // detailed content needs read access to its object.
            CMObject object = fetchObject(objectId, true);
            CMDetailedContent result = parseDetailedContent1(contentElement,
                    object.getType(), object.getObjClassHandle());
            request = createSimpleRequest("content", "id", contentId , "get");
            boolean addedGetKeys = addElementsForDetailedContent2(
            request.getCommandElement(), result);
            // Example: a content with only text links and no attributes adds nothing, so no second
            // request is sent.
            if (addedGetKeys) {
                contentElement = performSingleValuedRequest(request, false);
                if (contentElement == null) {
                    forgetContent(contentId, false);
                    throwContentDoesNotExistException(contentId);
                }
                parseDetailedContent2(contentElement, result);
            }
            result.storeInCache(_contentCache, contentId);
            assert result != null;
            return result;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    private CMLink fetchAndCacheLink(String linkId)
    throws LinkDoesNotExistException, OifException {
        SimpleRequest request = createSimpleRequest("link", "id", linkId, "get");
        addElementsForLink(request.getCommandElement());
        try {
            Element linkElement = performSingleValuedRequest(request, false);
            CMLink result = null;
            if (linkElement == null) {
                // A missing link is forgotten before LinkDoesNotExistException is thrown, so no
                // stale entry remains.
                forgetLink(linkId);
                throwLinkDoesNotExistException(linkId);
            }
            else {
                result = parseLink(linkElement);
                result.storeInCache(_linkCache, linkId);
            }
            assert result != null;
            return result;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    private CMMicroObject fetchAndCacheObject(String objId, boolean isMiniObject, boolean fetchContents)
    throws ObjectDoesNotExistException, ContentDoesNotExistException, OifException {
        SimpleRequest request = createRequestForFetchAndCacheObject(
        null, objId, isMiniObject, fetchContents);
        try {
        Element objElement = performSingleValuedRequest(request, false);
        return parseFetchAndCacheObjectResponse(objElement, objId, isMiniObject,
                fetchContents);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * The payload may be null, as from fetchAndCacheObject, or an existing payload, as from
     * performWorkflowAction, which appends this get after its command. Ids marked deleted throw
     * before anything is built, and fetchContents selects both the edited and released content
     * fields.
     */
    private SimpleRequest createRequestForFetchAndCacheObject(
    XMLAPIRequestPayload payload, String objId, boolean isMiniObject,
    boolean fetchContents) throws ObjectDoesNotExistException, OifException {
        if (_objectCache.isDeleted(objId)) {
            throwObjectDoesNotExistException(objId);
        }
        SimpleRequest request = createSimpleRequest(
        payload, "obj", "id", objId, "get");
        if (isMiniObject) {
            addElementsForMiniObject(request.getCommandElement());
        } else {
            addElementsForObject(request.getCommandElement(), fetchContents, fetchContents);
        }
        return request;
    }

    /**
     * A null element means the object is gone: it is forgotten, marked deleted and reported.
     * Otherwise the single top-level result of parseAndCacheObject is returned; it is the object
     * cacheObject kept, which may be an older full object.
     */
    private CMMicroObject parseFetchAndCacheObjectResponse(
    Element objElement, String objId, boolean isMiniObject,
    boolean fetchContents) throws ObjectDoesNotExistException,
    ContentDoesNotExistException, OifException {
        try {
            CMMicroObject result = null;
            if (objElement != null) {
                List results = parseAndCacheObject(objElement, isMiniObject, true,
                        fetchContents, fetchContents);
                // No children were requested, so exactly one parsed object is expected.
                assert results.size() == 1;
                result = (CMMicroObject) results.get(0);
            }
            else {
                forgetObject(objId);
                _objectCache.delete(getObjectHandle(objId));
                throwObjectDoesNotExistException(objId);
            }
            assert result != null;
            return result;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    private CMTask fetchAndCacheTask(String taskId)
    throws TaskDoesNotExistException, OifException {
        SimpleRequest request = createSimpleRequest("task", "id", taskId, "get");
        addElementsForTask(request.getCommandElement());

        try {
            Element taskElement = performSingleValuedRequest(request, false);
            CMTask result = null;
            if (taskElement == null) {
                // A missing task is forgotten before the exception, so no stale entry remains.
                forgetTask(taskId);
                throw new TaskDoesNotExistException("The task with the id '"
                + taskId + "' does not exist.", taskId);
            }
            result = parseTask(taskElement);
            result.storeInCache(_taskCache, taskId);
            assert result != null;
            return result;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    private CMObjectPermissions parseObjectPermissions(
    String objectId, Element permElement) throws XMLAPISyntaxException {
        if (permElement == null) {
            return null;
        }
        String name = permElement.getNodeName();
        if (!"obj".equals(name)) {
            return null;
        }

        List pCreateChildren = null;
        List pWrite = null;
        List pRead = null;
        List pRoot = null;
        List pLiveServerRead = null;
        List permElements = XMLAPIUtils.getChildren(permElement, "permission");

        // The "permission" attribute of each element picks the slot; an element whose errorNumber
        // attribute is "60023" sets its slot to null instead of a list. processElementAsList is
        // called with index i, reading the i-th permission element, and unknown permission names
        // are ignored.
        if (permElements != null && permElements.size() >= 1) {
            for (int i = 0; i < permElements.size(); i++) {
                Element elem = (Element) permElements.get(i);
                boolean invalid = "60023".equals(elem.getAttribute("errorNumber"));
                if ("permissionCreateChildren".equals(
                elem.getAttribute("permission"))) {
                    pCreateChildren = invalid ? null : XMLAPIUtils.processElementAsList(
                    permElement, "permission", i);
                } else if ("permissionWrite".equals(
                elem.getAttribute("permission"))) {
                    pWrite = invalid ? null : XMLAPIUtils.processElementAsList(
                    permElement, "permission", i);
                } else if ("permissionRead".equals(
                elem.getAttribute("permission"))) {
                    pRead = invalid ? null : XMLAPIUtils.processElementAsList(
                    permElement, "permission", i);
                } else if ("permissionRoot".equals(
                elem.getAttribute("permission"))) {
                    pRoot = invalid ? null : XMLAPIUtils.processElementAsList(
                    permElement, "permission", i);
                } else if ("permissionLiveServerRead".equals(
                    elem.getAttribute("permission"))) {
                    pLiveServerRead = invalid ? null : XMLAPIUtils.processElementAsList(
                    permElement, "permission", i);
                }
            }
        }
        // The four editing rights resolve their group names through _userManager; only live server
        // read uses _liveUserManager.
        pCreateChildren = convertGroupNamesToGroupHandles(pCreateChildren, false);
        pRead = convertGroupNamesToGroupHandles(pRead, false);
        pWrite = convertGroupNamesToGroupHandles(pWrite, false);
        pRoot = convertGroupNamesToGroupHandles(pRoot, false);
        pLiveServerRead = convertGroupNamesToGroupHandles(pLiveServerRead, true);
        return new CMObjectPermissions(objectId,
        pCreateChildren,pWrite,pRead,pRoot,pLiveServerRead);
    }

    /**
     * Trims the server message for display. Example: "err [100230] a [100171] b [100171] c" is cut
     * at "[100230]" and then at the last "[100171]", giving "[100171] c". Without "[100230]" the
     * whole message is kept, and "[100171]" is searched only after that marker.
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
     * Removes the content with the given id from the internal cache and
     * forgets its object unless that object is a fully cached object.
     */
    public synchronized void forgetContent(String contentId) {
        // Public variant with flushing on: the content's object is also dropped unless it is
        // cached as a full CMObject.
        forgetContent(contentId, true);
    }

    /**
     * Detailed contents first drop each sublink with a handle from the link cache. With flushing
     * on, the content's object is forgotten unless it is a cached CMObject; forgetObject calls
     * back here with flushing off, so the two methods recurse at most one level.
     */
    private void forgetContent(String contentId, boolean flushObjectIfNeccessary) {
        log("Removing content " + contentId + " from cache");
        CMContent c = (CMContent) _contentCache.get(contentId);
        if (c != null) {
            if (c instanceof CMDetailedContent) {
                CMDetailedContent dc = (CMDetailedContent) c;
                for (Iterator i = dc.getSublinks().iterator(); i.hasNext(); ) {
                    LinkData l = (LinkData) i.next();
                    CMLinkHandle h = l.getLinkHandle();
                    if (h != null) {
                        forgetLink(h.getLinkId());
                    }
                }
            }
            String objectId = c.getObjectHandle().getObjectId();
            if (flushObjectIfNeccessary) {
                CMMicroObject object = _objectCache.getById(objectId);
                if (!(object instanceof CMObject)) {
                    forgetObject(objectId);
                }
            }
            _contentCache.remove(contentId);
        }
    }

    /**
     * Removes the link with the given id from the internal cache.
     */
    synchronized void forgetLink(String linkId) {
        log("Removing link " + linkId + " from cache");
        _linkCache.remove(linkId);
    }

    /**
     *  Removes the object from the cache if it is cached and readable by the
     *  current user, so that it will be fetched anew from the CMS.
     *  If the object referenced by objectId is not stored in the cache, nothing happens.
     */
    public synchronized void refreshObject(String objectId) {
        // Unreadable cached entries are kept, so they continue to answer NoReadPermissionException
        // from the cache without server access.
        log("Refreshing object " + objectId);
        CMMicroObject o = _objectCache.getById(objectId);
        if ((o != null) && o.userHasReadPermission()) {
            forgetObject(objectId);
        }
    }

    /**
     *  Removes the object with the given objectId from the object manager cache.
     *  If the referenced by objectId is not stored in the cache, nothing happens.
     */
    public synchronized void forgetObject(String objectId) {
        log("Removing object " + objectId + " from cache");
        // For CMMiniObject entries both edited and released contents are dropped too, without
        // flushing back to the object. The permission entry is removed even when no object is
        // cached.
        CMMicroObject o = _objectCache.getById(objectId);
        if (o != null) {
            if (o instanceof CMMiniObject) {
                CMContentHandle editedContent = ((CMMiniObject) o).getEditedContentHandle();
                if (editedContent != null) {
                    forgetContent(editedContent.getContentId(), false);
                }
                CMContentHandle releasedContent = ((CMMiniObject) o).getReleasedContentHandle();
                if (releasedContent != null) {
                    forgetContent(releasedContent.getContentId(), false);
                }
            }
            _objectCache.forgetObject(o.getHandle());
        }
        _objectCache.getPermissionCache().remove(objectId);
    }

    /**
     * Removes the task with the given id from the internal cache.
     */
    public synchronized void forgetTask(String taskId) {
        log("Removing task " + taskId + " from cache");
        _taskCache.remove(taskId);
    }

    /**
     * Ids are collected first and removed afterwards, since removing from _contentCache while
     * iterating over its values view would throw ConcurrentModificationException. A content is
     * dropped when its object is not cached as a mini object, or when the object has the given
     * class and the content is edited.
     */
    synchronized void forgetEditedContentsWithObjClass(CMObjClassHandle objClassHandle) {
        List contentsToBeRemoved = new ArrayList();
        for (Iterator i = _contentCache.values().iterator(); i.hasNext(); ) {
            CMContent c = (CMContent) i.next();
            CMMiniObject o = getMiniObjectFromCache(c.getObjectHandle().getObjectId());
            if (o == null || (o.getObjClassHandle().equals(objClassHandle) && c.isEdited())){
                contentsToBeRemoved.add(c.getId());
            }
        }
        for (Iterator i = contentsToBeRemoved.iterator(); i.hasNext(); ) {
            _contentCache.remove(i.next());
        }
    }

    /**
     * Field list for contents, also nested into the edited and released parts of full objects;
     * parseContent reads exactly these names, so both lists must change together.
     */
    private void addElementsForContent(Element content) {
        XmlUtil.appendElement(content, "title");
        XmlUtil.appendElement(content, "displayTitle");
        XmlUtil.appendElement(content, "lastChanged");
        XmlUtil.appendElement(content, "id");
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
     * Phase one of a detailed content: the base fields plus the lists that tell
     * addElementsForDetailedContent2 which attributes phase two must request.
     */
    private void addElementsForDetailedContent1(Element content) {
        addElementsForContent(content);
        XmlUtil.appendElement(content, "linkListAttributes");
        XmlUtil.appendElement(content, "externalAttrNames");
        XmlUtil.appendElement(content, "nextEditGroup");
        XmlUtil.appendElement(content, "nextSignGroup");
        XmlUtil.appendElement(content, "anchors");
        XmlUtil.appendElement(content, "textLinks");
    }

    /**
     * Returns whether anything was added so the caller can skip an empty second request. Example:
     * a non-link attribute "body" adds "body" and "body.displayValue"; a link list "related" adds
     * "related" with a nested "link" holding the link fields.
     */
    private boolean addElementsForDetailedContent2(Element content, CMDetailedContent contentObject) {
        boolean addedAnything = false;
        for (Iterator i = contentObject.getNonLinkListAttributeNames().iterator(); i.hasNext(); ) {
            String attributeName = (String) i.next();
            XmlUtil.appendElement(content, attributeName);
            XmlUtil.appendElement(content, attributeName + DISPLAY_VALUE_SUFFIX);
            addedAnything = true;
        }

        for (Iterator i = contentObject.getLinkListAttributeNames().iterator(); i.hasNext(); ) {
            String attributeName = (String) i.next();
            Element linkListElement = XmlUtil.appendElement(content, attributeName);
            Element linkElement = XmlUtil.appendElement(linkListElement, "link");
            addElementsForLink(linkElement);
            addedAnything = true;
        }
        return addedAnything;
    }

    /**
     * parseLink reads these names, so the two lists must stay in step.
     */
    private void addElementsForLink(Element element) {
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
    }

    /**
     * The mini field set that parseAndCacheObject reads for every detail level. objectsToRoot asks
     * for each ancestor's id, and the editedContent and releasedContent elements request only
     * display title and id.
     */
    private void addElementsForMiniObject(Element element) {
        XmlUtil.appendElement(element, "id");
        XmlUtil.appendElement(element, "name");
        XmlUtil.appendElement(element, "path");
        XmlUtil.appendElement(element, "objType");
        XmlUtil.appendElement(element, "hasChildren");
        XmlUtil.appendElement(element, "isCommitted");
        XmlUtil.appendElement(element, "objClass");
        Element objectsToRootElement = XMLAPIUtils.addElement(element, "objectsToRoot");
        Element objElement = XmlUtil.appendElement(objectsToRootElement, "obj");
        XmlUtil.appendElement(objElement, "id");
        Element content = XmlUtil.appendElement(element, "editedContent");
        XmlUtil.appendElement(content, "displayTitle");
        XmlUtil.appendElement(content, "id");
        Element content1 = XmlUtil.appendElement(element, "releasedContent");
        XmlUtil.appendElement(content1, "displayTitle");
        XmlUtil.appendElement(content1, "id");
    }

    /**
     * Extends the mini field set with workflow, version, export and path fields and four
     * permissionGrantedTo elements asking whether the current user holds each right, which
     * parseAndCacheObject decodes as booleans. When requested, the full content field list is
     * nested into the editedContent and releasedContent elements that the mini set created.
     */
    private void addElementsForObject(Element element,
                                      boolean addEditedContentElements,
                                      boolean addReleasedContentElements) {
        addElementsForMiniObject(element);
        Element content;
        Element objClasses;
        Element objClass;
        XmlUtil.appendElement(element, "hasChildren");
        XmlUtil.appendElement(element, "workflowName");
        XmlUtil.appendElement(element, "version");
        XmlUtil.appendElement(element, "suppressExport");
        XmlUtil.appendElement(element, "visiblePath");
        XmlUtil.appendElement(element, "isExportable");
        XmlUtil.appendElement(element, "validControlActionKeys");
        String userLogin = _currentUser.getLogin();
        // add elements for caching permissions
        String[] permissions = new String[] {"permissionRoot", "permissionWrite",
            "permissionRead", "permissionCreateChildren"};
        for (int i = 0; i < permissions.length; i++) {
            Element permissionGrantToElement =
                XmlUtil.appendElement(element, "permissionGrantedTo");
            XMLAPIUtils.addAttribute(permissionGrantToElement, "permission", permissions[i]);
            XMLAPIUtils.addAttribute(permissionGrantToElement, "user", userLogin);
        }
        if (addEditedContentElements) {
            content = XmlUtil.getChild(element, "editedContent");
            addElementsForContent(content);
        }
        if (addReleasedContentElements) {
            content = XmlUtil.getChild(element, "releasedContent");
            addElementsForContent(content);
        }

        // validCreateObjClasses is requested for every object but parsed only for publications;
        // validObjClasses is parsed for all full objects.
        objClasses = XmlUtil.appendElement(element, "validCreateObjClasses");
        objClass = XmlUtil.appendElement(objClasses, "objClass");
        XmlUtil.appendElement(objClass, "name");

        objClasses = XmlUtil.appendElement(element, "validObjClasses");
        objClass = XmlUtil.appendElement(objClasses, "objClass");
        XmlUtil.appendElement(objClass, "name");
    }

    /**
     * parseTask reads these fields; fetchTasks and fetchAndCacheTask both use this list.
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
     * Returns the object that ends up cached, which callers must use instead of their argument. A
     * new CMMiniObject does not replace a cached full CMObject; the cached one is returned and the
     * new one discarded.
     */
    private final CMMicroObject cacheObject(CMMicroObject newObject) {
        String id = newObject.getId();
        CMMicroObject oldObject = _objectCache.getById(id);
        String message = (newObject instanceof CMObject ? "object" :
            (newObject instanceof CMMiniObject ? "miniObject" : "microObject")) +
            " with id " + id;
        if (!(newObject instanceof CMObject)) {
            // This check verifies, that a cached object is not replaced
            // by a less detailed mini object.
            boolean downgrade = (oldObject instanceof CMObject) &&
            (newObject instanceof CMMiniObject);
            if (downgrade) {
                log("Cache ignoring " + message);
                return oldObject;
            }
        }
        // When the new object's child list is not known to be complete, the old child list and
        // completeness flag carry over, so a plain get does not erase children loaded earlier.
        // Example: a cached parent with complete children [A, B] refetched without children keeps
        // [A, B] and its complete flag.
        if (oldObject != null && !newObject.isChildrenListKnownToBeComplete()) {
            List newChildren = newObject.getChildHandles();
            newObject.setChildHandles(oldObject.getChildHandles());
            newObject.setChildrenListIsKnownToBeComplete(oldObject.isChildrenListKnownToBeComplete());
            log("Caching " + message +
            " and keeping the old children, ignoring: " + newChildren);
        }
        else {
            log("Caching " + message + " and new children.");
        }
        _objectCache.add(newObject);
        return newObject;
    }

    private List fetchAndCacheChildren(CMMicroObject parent, boolean wantMiniObjects)
    throws ObjectDoesNotExistException, OifException {
        // An unreadable parent returns an empty list without a server call.
        if (!parent.userHasReadPermission()) {
            log("Skipping fetch children of unreadable parent " + parent.getId() + " from CM.");
            return Collections.EMPTY_LIST;
        }
        log("Fetching " + (wantMiniObjects ? "mini" : "") + "objects with parent " +
        parent.getId() + " from CM.");
        // Only the nested children element carries field requests, at mini or full detail without
        // contents.
        SimpleRequest request = createSimpleRequest("obj", "ids", parent.getId(), "get");
        Element childrenElement = XmlUtil.appendElement(request.getCommandElement(), "children");
        Element objElement = XmlUtil.appendElement(childrenElement, "obj");
        if (wantMiniObjects) {
            addElementsForMiniObject(objElement);
        } else {
            addElementsForObject(objElement, false, false);
        }

        try {
            objElement = performSingleValuedRequest(request, false);
            // A missing parent is forgotten and reported as ObjectDoesNotExistException.
            if (objElement == null) {
                forgetObject(parent.getId());
                throwObjectDoesNotExistException(parent.getId());
            }
            // Each parsed object in the results is replaced in place by its handle, so the
            // returned list holds handles, not objects.
            List results = parseAndCacheObject(objElement, wantMiniObjects, true, false, false);
            for (ListIterator i = results.listIterator(); i.hasNext(); ) {
                CMMicroObject object = (CMMicroObject) i.next();
                i.set(object.getHandle());
            }
            // The parent is flagged complete, so fetchChildren skips the server for it until its
            // cached entry is replaced.
            parent.setChildrenListIsKnownToBeComplete(true);
            assert results != null;
            return results;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Returns the cached mini object with the given id or null, if no such
     * object exists in the cache.
     */
    private CMMiniObject getMiniObjectFromCache(String id) {
        CMMicroObject o = _objectCache.getById(id);
        return (o instanceof CMMiniObject) ? (CMMiniObject) o : null;
    }

    private String normalizePath(String path) {
        // PathUtils uses the index filename from the system configuration read in the constructor.
        return PathUtils.normalizePath(path, _indexFilename);
    }

    /**
     * Parses one obj element and, recursively, the objects inside its first children element,
     * caching each through cacheObject and returning them in document order, the element itself
     * first. storeMicroObject decides whether a forbidden object, marked by an empty objClass, is
     * cached as a CMMicroObject; recursive calls pass false, so forbidden children are skipped.
     * isMiniObject chooses CMMiniObjectImpl or CMObject, and the two content flags let full
     * objects also parse and cache their contents.
     */
    private List parseAndCacheObject(Element objectElement,
                                     boolean isMiniObject,
                                     boolean storeMicroObject,
                                     boolean parseEditedContent,
                                     boolean parseReleasedContent)
    throws XMLAPISyntaxException, LocalizableException,
    ObjClassDoesNotExistException, OifException {
        LinkedList results = new LinkedList();
        String id = null;
        Element idElement = XMLAPIUtils.getChild(objectElement, "id");
        if (idElement != null) {
            id = XMLAPIDecoder.decodeString(idElement);
            // An id element with an empty or null value yields an empty list, and its children are
            // not parsed.
            if (id == null || id.length() == 0) {
                return results;
            }

            String editedTitle = null;
            String releasedTitle = null;
            CMContentHandle editedHandle = null;
            CMContentHandle releasedHandle = null;
            CMObjClassHandle objClassHandle = null;
            String typeString = XMLAPIUtils.processElementAsString(objectElement, "objType");
            final String name = XMLAPIUtils.processElementAsString(objectElement, "name");
            final String path = XMLAPIUtils.processElementAsString(objectElement, "path");
            final String objClass = XMLAPIUtils.processElementAsString(objectElement, "objClass");

            final CMObjectType objectType;
            // An empty objType gives a null type instead of a lookup.
            if ("".equals(typeString)) {
                objectType = null;
            }
            else {
                objectType = CMObjectType.getType(typeString);
            }

            List objectsToRoot = new ArrayList();
            // The objectsToRoot element must be present; its obj children's ids together with the
            // path form the CMObjectIdPath, and a ParseException becomes OifException.
            try {
                Element objectsToRootElement = XmlUtil.getExistingChild(objectElement, "objectsToRoot");

                Element firstObjElement = XmlUtil.getFirstElementChild(objectsToRootElement, "obj");

                XmlUtil.parseList(objectsToRoot, firstObjElement, "obj", new XmlUtil.ElementParser() {
                    public Object parse(Element e) throws ParseException {
                        return XmlUtil.getText(e, "id");
                    }
                });
            } catch (ParseException inner) {
                OifException outer = new OifException(inner.getMessage());
                outer.initCause(inner);
                throw outer;
            }

            if ("".equals(objClass)) {
                // object access was forbidden!
                if (storeMicroObject) {
                    // Forbidden objects carry only id, name, path, type and ancestor ids, and
                    // their children element is not read because the method returns below.
                    CMMicroObject object = new CMMicroObject(this, id, name, path, objectType,
                            new CMObjectIdPath(objectsToRoot, path));
                    object = cacheObject(object);
                    results.add(object);
                }
                return results;
            }

            Boolean hasChildren = XMLAPIUtils.processElementAsBoolean(objectElement, "hasChildren");
            Boolean isCommitted = XMLAPIUtils.processElementAsBoolean(objectElement, "isCommitted");

            objClassHandle = _rtcManager.getObjClassHandle(objClass);

            Element contentElement = XMLAPIUtils.getChild(objectElement, "editedContent");
            // An empty editedContent element leaves handle and title null; an empty id inside it
            // gives a null handle but still reads the title.
            if (contentElement.hasChildNodes()) {
                String contentId = XMLAPIUtils.processElementAsString(contentElement, "id");
                editedHandle = (!"".equals(contentId)) ? new CMContentHandle(this, contentId) : null;

                editedTitle = XMLAPIUtils.processElementAsString(contentElement, "displayTitle");
            }

            contentElement = XMLAPIUtils.getChild(objectElement, "releasedContent");
            // The released content follows the same rules as the edited one above.
            if (contentElement.hasChildNodes()) {
                String contentId = XMLAPIUtils.processElementAsString(contentElement, "id");
                releasedHandle = (!"".equals(contentId)) ? new CMContentHandle(this, contentId) : null;

                releasedTitle = XMLAPIUtils.processElementAsString(contentElement, "displayTitle");
            }

            if (isMiniObject) {
                CMMicroObject object = new CMMiniObjectImpl(this, id, name, editedTitle, releasedTitle,
                        path, objectType, new CMObjectIdPath(objectsToRoot, path),
                        hasChildren.booleanValue(), editedHandle, releasedHandle,
                        isCommitted.booleanValue(), objClassHandle);
                object = cacheObject(object);
                results.add(object);
            } else {
                CMContent editedContent = null;
                CMWorkflowHandle workflowHandle = null;
                CMContent releasedContent = null;
                // All four rights default to false and change only through a permissionGrantedTo
                // element without an errorNumber.
                boolean hasPermissionRead = false;
                boolean hasPermissionWrite = false;
                boolean hasPermissionRoot = false;
                boolean hasPermissionCreateChildren = false;
                String visiblePath = XMLAPIUtils.processElementAsString(objectElement, "visiblePath");
                Boolean isExportable = XMLAPIUtils.processElementAsBoolean(objectElement, "isExportable");
                String workflow = XMLAPIUtils.processElementAsString(objectElement, "workflowName");
                Integer version = XMLAPIUtils.processElementAsInteger(objectElement, "version");
                Boolean suppressExport = XMLAPIUtils.processElementAsBoolean(
                        objectElement, "suppressExport");
                // An empty workflow name leaves the workflow handle null.
                if (!"".equals(workflow)) {
                    workflowHandle = _rtcManager.getWorkflowHandle(workflow);
                }

                // With content parsing on, the full content is parsed, cached in _contentCache and
                // its handle replaces the one built from the mini fields.
                if (parseEditedContent) {
                    contentElement = XMLAPIUtils.getChild(objectElement, "editedContent");
                    if (contentElement.hasChildNodes()) {
                        editedContent = parseContent(contentElement, objectType, objClassHandle);
                        editedContent.storeInCache(_contentCache, editedContent.getId());
                        editedHandle = editedContent.getHandle();
                    }
                }

                if (parseReleasedContent) {
                    contentElement = XMLAPIUtils.getChild(objectElement, "releasedContent");
                    if (contentElement.hasChildNodes()) {
                        releasedContent = parseContent(contentElement, objectType, objClassHandle);
                        releasedContent.storeInCache(_contentCache, releasedContent.getId());
                        releasedHandle = releasedContent.getHandle();
                    }
                }

                Set validCreateObjectClasses;
                // Only publications parse validCreateObjClasses; other types get null.
                if (CMObjectType.PUBLICATION.equals(objectType)) {
                    Element validCreateObjClassesElement =
                        XMLAPIUtils.getExistingChild(objectElement, "validCreateObjClasses");
                    validCreateObjectClasses = parseObjClasses(validCreateObjClassesElement);
                } else {
                    validCreateObjectClasses = null;
                }

                Element validObjClassesElement =
                    XMLAPIUtils.getExistingChild(objectElement, "validObjClasses");
                Set validObjectClasses = parseObjClasses(validObjClassesElement);

                List workflowActions = XMLAPIUtils.processElementAsList(objectElement,
                                                                        "validControlActionKeys");

                List permissionElements = XMLAPIUtils.getChildren(objectElement, "permissionGrantedTo");
                for (Iterator i = permissionElements.iterator(); i.hasNext(); ) {
                    Element elem = (Element) i.next();
                    String errorNumber = elem.getAttribute("errorNumber");
                    if ((errorNumber != null) && errorNumber.trim().length() > 0) {
                        // A permission error has occured, we cannot read the permissions.
                        // -> no rights
                        continue;
                    }
                    String permission = elem.getAttribute("permission");
                    boolean hasThisPermission = XMLAPIDecoder.decodeBoolean(elem);

                    if ("permissionRoot".equals(permission)) {
                        hasPermissionRoot = hasThisPermission;
                    } else if ("permissionRead".equals(permission)) {
                        hasPermissionRead = hasThisPermission;
                    } else if ("permissionWrite".equals(permission)) {
                        hasPermissionWrite = hasThisPermission;
                    } else if ("permissionCreateChildren".equals(permission)) {
                        hasPermissionCreateChildren = hasThisPermission;
                    }
                }

                // Boolean and Integer fields are unboxed here, so each of them must be present in
                // the answer.
                CMObject object = new CMObject(this, id, name, path, new CMObjectIdPath(objectsToRoot, path),
                        visiblePath, objectType, objClassHandle, workflowHandle, version.intValue(),
                        suppressExport.booleanValue(), isExportable.booleanValue(),
                        editedHandle, releasedHandle, isCommitted.booleanValue(), validObjectClasses,
                        validCreateObjectClasses, workflowActions, hasChildren.booleanValue(),
                        hasPermissionRead, hasPermissionWrite, hasPermissionRoot,
                        hasPermissionCreateChildren);
                // cacheObject does not downgrade a CMObject argument, so the cast holds.
                object = (CMObject) cacheObject(object);
                results.add(object);
            }
        }

        // Only the first children element is read; each child is parsed in the same mode but with
        // storeMicroObject false.
        List childrenElements = XMLAPIUtils.getChildren(objectElement, "children");
        if (childrenElements.size() > 0) {
            List children = XMLAPIUtils.getChildren((Element) childrenElements.get(0));

            // the children are parsed and cached too
            for (Iterator i = children.iterator(); i.hasNext(); ) {
                Element childElement = (Element) i.next();
                results.addAll(parseAndCacheObject(
                childElement, isMiniObject, false, parseEditedContent, parseReleasedContent));
            }
        }
        return results;
    }

    private CMContent parseContent(Element contentElement,
    CMObjectType objectType, CMObjClassHandle objClassHandle) throws XMLAPISyntaxException, LocalizableException {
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
        List reasonsForIncompleteState =
        XMLAPIUtils.processElementAsList(contentElement, "reasonsForIncompleteState");
        Boolean isCommitted = XMLAPIUtils.processElementAsBoolean(contentElement, "isCommitted");
        Boolean isEdited = XMLAPIUtils.processElementAsBoolean(contentElement, "isEdited");
        Boolean isReleased = XMLAPIUtils.processElementAsBoolean(contentElement, "isReleased");
        List channels = XMLAPIUtils.processElementAsList(contentElement, "channels");
        String bodyTemplateName =
                XMLAPIUtils.processElementAsString(contentElement, "bodyTemplateName");
        // An empty body template name becomes null, which fetchHtmlSource tests to decide whether
        // to request the source view.
        if ("".equals(bodyTemplateName)) {
            bodyTemplateName = null;
        }

        CMUserHandle editorUserHandle = null;

        // An empty editor leaves the editor handle null.
        if ((editor != null) && !"".equals(editor)) {
            editorUserHandle = _userManager.getUserHandle(editor);
        }

        // An empty blobLength becomes -1, "2048" becomes 2048, and a non-numeric value raises
        // XMLAPISyntaxException.
        long blobLength = 0;
        try {
            String blobLengthString = XMLAPIUtils.processElementAsString(contentElement,
                                                                         "blobLength");
            if ("".equals(blobLengthString)) {
                blobLength = -1;
            } else {
                blobLength = Long.parseLong(blobLengthString);
            }
        } catch (NumberFormatException e) {
            throw new XMLAPISyntaxException("Cannot parse blobLength: '" + e + "'");
        }

        CMContent content = new CMContent(this, getClient(), contentId, getObjectHandle(objectId),
                objectType, mimeType, contentType, isEdited.booleanValue(), isCommitted.booleanValue(),
                isReleased.booleanValue(), title, displayTitle, lastChanged, validFrom, validUntil,
                blobLength, editorUserHandle, bodyTemplateName, isComplete.booleanValue(),
                reasonsForIncompleteState, channels, objClassHandle, false);
        // Image size and thumbnail flag are read only for contents with a positive blob length, so
        // values of -1 and 0 skip them.
        if (blobLength > 0) {
            String imageWidth = XMLAPIUtils.processElementAsString(contentElement, "width");
            String imageHeight = XMLAPIUtils.processElementAsString(contentElement, "height");
            Boolean hasThumbnail =
                XMLAPIUtils.processElementAsBoolean(contentElement, "hasThumbnail");
            if (imageWidth != null && imageHeight != null) {
                try {
                    content.setImageAttributes(
                    Integer.parseInt(imageWidth),
                    Integer.parseInt(imageHeight),
                    hasThumbnail);
                } catch (NumberFormatException e) {
                    // The image size is optional; the content is returned without it.
                    return content;
                }
            }
        }
        return content;
    }

    private CMDetailedContent parseDetailedContent1(Element contentElement,
    CMObjectType objectType, CMObjClassHandle objClassHandle) throws XMLAPISyntaxException,
    OifException, LinkDoesNotExistException, LocalizableException, ObjClassDoesNotExistException {
        CMContent baseContent = parseContent(contentElement, objectType, objClassHandle);
        List linkListAttributes =
        XMLAPIUtils.processElementAsList(contentElement, "linkListAttributes");
        List externalAttributes =
        XMLAPIUtils.processElementAsList(contentElement, "externalAttrNames");
        List anchors =
        XMLAPIUtils.processElementAsList(contentElement, "anchors");
        List textLinks =
        XMLAPIUtils.processElementAsList(contentElement, "textLinks");
        // The text link list is rewritten in three passes: ids become link handles, all uncached
        // links are fetched in one batched request, then each handle is wrapped in LinkData.
        if (textLinks != null) {
            for (ListIterator i = textLinks.listIterator(); i.hasNext(); ) {
                i.set(getLinkHandle((String) i.next()));
            }

            // fetch all textLinks to save roundtrips
            fetchMissingLinks(textLinks);

            for (ListIterator i = textLinks.listIterator(); i.hasNext(); ) {
                i.set(new LinkData((CMLinkHandle) i.next()));
            }
        }

        CMGroupHandle nextEditGroupHandle = null;
        CMGroupHandle nextSignGroupHandle = null;

        String nextEditGroup =
        XMLAPIUtils.processElementAsString(contentElement, "nextEditGroup");
        // Empty next edit and sign group names give null handles.
        if (!"".equals(nextEditGroup)) {
            nextEditGroupHandle = _userManager.getGroupHandle(nextEditGroup);
        }

        String nextSignGroup =
        XMLAPIUtils.processElementAsString(contentElement, "nextSignGroup");
        if (!"".equals(nextSignGroup)) {
            nextSignGroupHandle = _userManager.getGroupHandle(nextSignGroup);
        }

        return new CMDetailedContent(baseContent, externalAttributes, linkListAttributes,
                                nextEditGroupHandle, nextSignGroupHandle, anchors, textLinks);
    }

    private void parseDetailedContent2(Element contentElement,
    CMDetailedContent contentObject)
    throws XMLAPISyntaxException, OifException, LocalizableException, LinkDoesNotExistException {
        for (Iterator i = contentObject.getNonLinkListAttributeNames().iterator(); i.hasNext(); ) {
            String attributeName = (String) i.next();
            // Every non-link attribute must have an element with a type attribute; a missing type
            // raises XMLAPISyntaxException.
            Element attributeElement = XMLAPIUtils.getExistingChild(contentElement, attributeName);
            String type = attributeElement.getAttribute("type");
            if (type == null || type.equals("")) {
                throw new XMLAPISyntaxException("The type attribute is missing in element '" +
                attributeName + "'.");
            }
            Object value = XMLAPIDecoder.decodeObject(attributeElement);
            // Date values are converted from XMLAPICalendar to Date; any failure in that
            // conversion leaves the value null.
            if (type.equals("date")) {
                try {
                    value = ((XMLAPICalendar) value).getDate();
                } catch (Exception e) {
                    value = null;
                }
            }
            attributeElement =
                XMLAPIUtils.getExistingChild(contentElement, attributeName + DISPLAY_VALUE_SUFFIX);
            Object displayValue = XMLAPIDecoder.decodeObject(attributeElement);
            contentObject.setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                  attributeName, type, value, displayValue, false, client, contentObject));
        }

        // Each link in a link list is parsed, stored in _linkCache and recorded as LinkData
        // holding its handle, so the attribute value refers to cached links.
        for (Iterator i = contentObject.getLinkListAttributeNames().iterator(); i.hasNext(); ) {
            String attributeName = (String) i.next();
            Element attributeElement =
                XMLAPIUtils.getExistingChild(contentElement, attributeName);
            List linkElements = XMLAPIUtils.getChildren(attributeElement, "link");
            List links = new ArrayList(linkElements.size());
            for (Iterator l = linkElements.iterator(); l.hasNext(); ) {
                Element linkElement = (Element) l.next();
                CMLink link = parseLink(linkElement);
                link.storeInCache(_linkCache, link.getId());
                links.add(new LinkData(getLinkHandle(link.getId())));
            }
            contentObject.setAttributeValue(CMAttributeValueFactory.createAttributeValue(
                      attributeName, "linklist", links, null, false, client, contentObject));
        }
    }

    private CMLink parseLink(Element linkElement)
    throws XMLAPISyntaxException, LocalizableException {
        String id = XMLAPIUtils.processElementAsString(linkElement, "id");
        String sourceObjectId = XMLAPIUtils.processElementAsString(linkElement, "source");
        String sourceContentId = XMLAPIUtils.processElementAsString(linkElement, "sourceContent");
        String sourceTagName = XMLAPIUtils.processElementAsString(linkElement, "sourcetagName");
        String sourceTagAttribute =
            XMLAPIUtils.processElementAsString(linkElement, "sourcetagAttribute");
        String attributeName = XMLAPIUtils.processElementAsString(linkElement, "attributeName");
        String destinationUri = XMLAPIUtils.processElementAsString(linkElement, "destinationUrl");
        String destinationObjectId =
            XMLAPIUtils.processElementAsString(linkElement, "destination");
        String title = XMLAPIUtils.processElementAsString(linkElement, "title");
        String displayTitle = XMLAPIUtils.processElementAsString(linkElement, "displayTitle");
        Boolean canHaveAnchor = XMLAPIUtils.processElementAsBoolean(linkElement, "canHaveAnchor");
        Boolean canHaveTargetFrame =
            XMLAPIUtils.processElementAsBoolean(linkElement, "canHaveTarget");
        Boolean isComplete = XMLAPIUtils.processElementAsBoolean(linkElement, "isComplete");
        Boolean isContextLink =
            XMLAPIUtils.processElementAsBoolean(linkElement, "isContextLink");
        Boolean isDynamicLink =
            XMLAPIUtils.processElementAsBoolean(linkElement, "isDynamicLink");
        Boolean isFreeLink =
            XMLAPIUtils.processElementAsBoolean(linkElement, "isFreeLink");
        Boolean isIncludeLink =
            XMLAPIUtils.processElementAsBoolean(linkElement, "isIncludeLink");
        Boolean isInlineReferenceLink =
            XMLAPIUtils.processElementAsBoolean(linkElement, "isInlineReferenceLink");
        String targetFrame = XMLAPIUtils.processElementAsString(linkElement, "target");

        // Empty attribute name and target frame become null.
        if ("".equals(attributeName)) {
            attributeName = null;
        }
        if ("".equals(targetFrame)) {
            targetFrame = null;
        }

        CMObjectHandle sourceObjectHandle = getObjectHandle(sourceObjectId);
        CMContentHandle sourceContentHandle = getContentHandle(sourceContentId);
        CMObjectHandle destinationObjectHandle = null;
        // An empty destination id leaves the destination handle null; source handles are created
        // from whatever ids were returned.
        if (destinationObjectId != null && destinationObjectId.length() > 0) {
            destinationObjectHandle = getObjectHandle(destinationObjectId);
        }

        return new CMLink(this, id, sourceObjectHandle, sourceContentHandle,
                attributeName, destinationUri, destinationObjectHandle,
                title, displayTitle, canHaveAnchor.booleanValue(), canHaveTargetFrame.booleanValue(),
                isComplete.booleanValue(), isContextLink.booleanValue(), isDynamicLink.booleanValue(),
                isFreeLink.booleanValue(), isIncludeLink.booleanValue(),
                isInlineReferenceLink.booleanValue(), targetFrame,
                sourceTagName, sourceTagAttribute);
    }

    /**
     * @return the obj class handles for the given objClasses element
     */
    private Set parseObjClasses(Element objClassesElement) throws XMLAPISyntaxException {
        // LinkedHashSet keeps the object classes in server order.
        Set objectClasses = new LinkedHashSet();
        List objClassElements = XMLAPIUtils.getChildren(objClassesElement, "objClass");

        for (Iterator iterator = objClassElements.iterator(); iterator.hasNext();) {
            Element objClassElement = (Element) iterator.next();
            Element nameElement = XMLAPIUtils.getExistingChild(objClassElement, "name");
            objectClasses.add(new CMObjClassHandle(_rtcManager, XMLAPIDecoder.decodeString(nameElement)));
        }
        return objectClasses;
    }

    private CMTask parseTask(Element taskElement)
    throws XMLAPISyntaxException, LocalizableException {
        String id = XMLAPIUtils.processElementAsString(taskElement, "id");
        CMObjectHandle object =
            getObjectHandle(XMLAPIUtils.processElementAsString(taskElement, "objectId"));
        Date timestamp = XMLAPIUtils.processElementAsDate(taskElement, "timeStamp");
        String userLogin = XMLAPIUtils.processElementAsString(taskElement, "userLogin");
        CMUserHandle user = null;
        // Empty login and group names give null handles.
        if (userLogin != null && userLogin.length() > 0) {
            user = _userManager.getUserHandle(userLogin);
        }
        String groupName = XMLAPIUtils.processElementAsString(taskElement, "groupName");
        CMGroupHandle group = null;
        if (groupName != null && groupName.length() > 0) {
            group = _userManager.getGroupHandle(groupName);
        }
        // isEditTask is true only for taskType "edit"; every other task type gives false.
        boolean isEditTask = "edit".equals(XMLAPIUtils.processElementAsString(taskElement, "taskType"));
        LocalizedString title =
            new LocalizedText(XMLAPIUtils.processElementAsString(taskElement, "title"));
        String comment = XMLAPIUtils.processElementAsString(taskElement, "comment");

        return new CMTask(this, id, object, timestamp,user, group, isEditTask, title, comment);
    }

    private void postContent(String contentId, List attributeValues)
    throws ContentDoesNotExistException, ObjectDoesNotExistException,
    OifException, IOException, LocalizableException, LinkDoesNotExistException {
        assert contentId != null;
        Query query = new MapQuery("content", "id", contentId);
        SimpleRequest request = createSimpleRequest(
        null, "content", query, "set", null);

        Element commandElement = request.getCommandElement();

        // Non-link values write their own XML into the set command; link list values are left out
        // of it and handled after the set succeeds.
        for (Iterator i = attributeValues.iterator(); i.hasNext(); ) {
            CMAttributeValue value = (CMAttributeValue) i.next();
            if (!(value instanceof CMLinkListValue)) {
                value.createXml(commandElement);
            }
        }

        // The resolve-references request shares the payload with the set, and both answers are
        // checked in order below.
        createSimpleRequest(request.getPayload(), "content", query,
        CMContentAccessor.CMD_RESOLVE_REFS, null);
        XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
        for (int j = 0; j < 2; j++) {
            XMLAPIResponse response = responsePayload.getResponseByIndex(j);
            XMLAPICode code = response.getCodeAtIndex(0);
            int statusCode = code.getStatusCode();
            switch (statusCode) {
                case XMLAPIRemoteAccessor.CODE_STATUS_OK:
                    break;
                case CODE_EDITED_CONTENT_NOT_FOUND:
                    throwContentDoesNotExistException(contentId);
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
        }

        // link list attribute values
        for (Iterator i = attributeValues.iterator(); i.hasNext(); ) {
            // Link list entries are applied one by one after the set: deleted links are removed,
            // new links are created for this content under the attribute's name, and modified
            // links are stored without a further resolve. A failure partway leaves earlier link
            // changes in place on the server.
            CMAttributeValue value = (CMAttributeValue) i.next();
            if (value instanceof CMLinkListValue) {
                CMLinkListValue linkListValue = (CMLinkListValue) value;
                for (Iterator j = linkListValue.getLinks().iterator(); j.hasNext(); ) {
                    LinkData linkData = (LinkData) j.next();
                    if (linkData.isDeleted()) {
                        deleteLink(linkData.getLinkHandle());
                    } else if (linkData.isNew()) {
                        createLink(new CMContentHandle(this, contentId),
                        value.getName(),
                        linkData.getUri().toString(),
                        linkData.getTitle(),
                        linkData.getTargetFrame());
                    }
                    else if (linkData.isModified()) {
                        storeLink(linkData.createModifiableLink(),false);
                    }
                }
            }
        }
    }

    private void storeLink(CMModifiableLink newLink,boolean resolveRefs) throws OifException {
        SimpleRequest request = createSimpleRequest(
        "link", "id", newLink.getId(), "set");
        Element commandElement = request.getCommandElement();
        Document doc = commandElement.getOwnerDocument();

        // The title element is sent in every case, empty when the title is null.
        Element element = doc.createElement("title");
        commandElement.appendChild(element);
        if (newLink.getTitle()!=null) {
            XMLAPIEncoder.encodeString(newLink.getTitle(), element);
        }

        // The target element is sent only for links that can have a target frame, empty when the
        // frame is null.
        if (newLink.canHaveTargetFrame()) {
            element = doc.createElement("target");
            commandElement.appendChild(element);
            if (null!=newLink.getTargetFrame()) {
                XMLAPIEncoder.encodeString(newLink.getTargetFrame(), element);
            }
        }

        element = doc.createElement("destinationUrl");
        commandElement.appendChild(element);
        XMLAPIEncoder.encodeString(newLink.getDestinationUrl(), element);
        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            XMLAPICode code = response.getCodeAtIndex(0);
            int statusCode = code.getStatusCode();
            switch (statusCode) {
                case XMLAPIRemoteAccessor.CODE_STATUS_OK:
                    // With resolveRefs, the source content's references are resolved after a
                    // successful set, which also drops that content from the cache.
                    if (resolveRefs) {
                        resolveRefs(newLink.getSourceContentHandle().getContentId());
                    }
                    break;
                case CODE_LINK_NOT_FOUND:
                    forgetLink(newLink.getId());
                    throwLinkDoesNotExistException(newLink.getId());
                    break;
                default:
                    throw new XMLAPIServerAnswerException(code);
            }
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
        // Reached only after success; the cached link is dropped so the next fetchLink reloads it.
        forgetLink(newLink.getId());
    }

    /**
     * Always throws despite the void return type, so callers follow it with a return or rely on
     * the exception to leave the method.
     */
    private void throwContentDoesNotExistException(String contentId)
    throws ContentDoesNotExistException {
        ContentDoesNotExistException e =
            new ContentDoesNotExistException("The content with id '" + contentId +
            "' does not exist or cannot be read.", contentId);
        throw e;
    }

    /**
     * Always throws; the message is the same for missing and unreadable links.
     */
    private void throwLinkDoesNotExistException(String linkId)
    throws LinkDoesNotExistException {
        throw new LinkDoesNotExistException("The link with id '" + linkId +
        "' does not exist or cannot be read.", linkId);
    }

    /**
     * Always throws; used when an object is known to exist but the current user cannot read it.
     */
    private void throwNoReadPermissionException(String objectId) throws NoReadPermissionException {
        throw new NoReadPermissionException("The object with id '" + objectId +
                                            "' exists but is not readable.", objectId);
    }

    /**
     * Always throws; the message names only the id.
     */
    private void throwObjectDoesNotExistException(String objectId)
        throws ObjectDoesNotExistException {
        throw new ObjectDoesNotExistException("The object with id '" + objectId +
                                              "' does not exist.", objectId);
    }

    /**
     * Unsynchronized package accessor that returns the live object cache itself, not a copy.
     */
    CMObjectCache getObjectCache() {
        return _objectCache;
    }

}
