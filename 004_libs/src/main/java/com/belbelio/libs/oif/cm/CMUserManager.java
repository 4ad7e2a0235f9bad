/*
 * Keeps a cache of CMS users and groups that it loads through an XML API client, keyed by login
 * and by group name, and hands out lightweight handles that point back to this manager. The fetch
 * methods look in the cache first. On a miss they build a "get" request, add the fields to return,
 * perform it, parse the returned elements into CMUser or CMGroup objects and store them. A live
 * manager queries "secondaryGroupProxy" and skips group member lists, while an editorial one
 * queries "groupProxy". External user attribute names are loaded once and kept until forget()
 * clears them together with both caches.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.jif.um.UMGroupAccessor;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedLocalizableException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * <p>This class implements caching of CMS users and groups.</p>
 */
public final class CMUserManager extends AbstractManager
{

    /**
     * Assigned in the static initializer at the end of the class and used by logStatistics.
     */
    private static Log _log;

    /**
     * Maps login to CMUser, filled through CMUser.storeInCache by the fetch methods; the public
     * methods that touch it are synchronized on this manager.
     */
    private Map userCache = new HashMap();

    /**
     * Maps group name to CMGroup, filled the same way as userCache through CMGroup.storeInCache.
     */
    private Map groupCache = new HashMap();

    // either "secondaryGroupProxy" or "groupProxy"
    private final String _groupEntityName;

    /**
     * Selects the group entity, leaves out group member lists, makes createUserQuery fail and
     * picks the configuration section read by fetchType.
     */
    protected final boolean _isLiveUserManager;

    /**
     * Set once from fetchType when the manager is built; true when the configured handler is
     * "internal".
     */
    private final boolean _isInternal;

    /**
     * Turns permission names into GlobalPermission objects and supplies the full permission list
     * that addElementsForHasGlobalPermissions asks the server about.
     */
    private final PermissionFactory _permissionFactory;

    /**
     * Maps attribute name to attribute type; null means not loaded yet, and
     * getExternalAttributeNames fills it on first use.
     */
    private Map _externalAttributeNames;

    /**
     * <p>Creates a user manager for the live or the editorial user management.</p>
     */
    public CMUserManager(XMLAPIClient cmClient,
                         PermissionFactory permissionFactory,
                         boolean isLiveUserManager) throws OifException
    {
        super(cmClient);
        _permissionFactory = permissionFactory;
        _isLiveUserManager = isLiveUserManager;
        // Every group request of this manager, single or batched, uses this entity name.
        _groupEntityName = isLiveUserManager ? "secondaryGroupProxy" : "groupProxy";
        // fetchType reads _isLiveUserManager, so it has to run after that field is set; it sends a
        // request during construction, so an unreadable configuration makes the constructor throw.
        _isInternal = fetchType();
    }

    /**
     * <p>Removes all users and groups from the cache.</p>
     */
    public synchronized void forget() {
        groupCache.clear();
        userCache.clear();
        // Setting this to null makes the next user request reload the attribute names from the
        // server.
        _externalAttributeNames = null;
    }

    /**
     * <p>Removes the group with the specified name from the cache.</p>
     */
    public synchronized void forgetGroup(String name) {
        groupCache.remove(name);
    }

    public synchronized CMGroupHandle getGroupHandle(String name) {
        // Sends no request, so the group does not need to exist; data is loaded only when the
        // handle is resolved.
        return new CMGroupHandle(this, name);
    }

    public synchronized CMPeopleHandle getPeopleHandle(String identifier) throws OifException {
        // An identifier is a one-letter prefix followed by a name, e.g. "gEditors" gives the group
        // handle "Editors" and "uadmin" gives the user handle "admin"; a bare "g" is rejected
        // because its name would be empty.
        if (identifier == null || identifier.length() < 2) {
            throw new OifException("Invalid people identifier '" + identifier + "'");
        }
        String prefix = identifier.substring(0, 1);
        String name = identifier.substring(1);
        if (prefix.equals("g")) {
            return getGroupHandle(name);
        } else if (prefix.equals("u")) {
            return getUserHandle(name);
        } else {
            throw new OifException("Invalid people identifier '" + identifier + "'");
        }
    }

    /**
     * <p>Returns the group with the given name, loading it if it is not cached.</p>
     *
     * @return the group
     * @throws GroupDoesNotExistException if the group does not exist
     */
    public synchronized CMGroup fetchGroup(String name) throws GroupDoesNotExistException, OifException {
        // A cache hit returns without a request; on a miss the loaded group is also stored for
        // later calls.
        CMGroup c = (CMGroup) groupCache.get(name);
        if (c == null) {
            c = fetchAndCacheGroup(name);
        }
        assert c != null;
        return c;
    }

    /**
     * Lists the fields the server should return for each group; the live manager does not ask for
     * "users", which parseGroup relies on.
     */
    protected void addElementsForGroup(Element element) {
        XMLAPIUtils.addElement(element, "name");
        XMLAPIUtils.addElement(element, "displayTitle");
        XMLAPIUtils.addElement(element, "realName");
        XMLAPIUtils.addElement(element, "owner");
        addElementsForHasGlobalPermissions(element);
        if (!_isLiveUserManager) {
            XMLAPIUtils.addElement(element, "users");
        }
    }

    /**
     * An empty owner string becomes no owner handle, and member logins become handles without
     * loading those users.
     */
    protected CMGroup parseGroup(Element element) throws XMLAPISyntaxException {
        String name = XMLAPIUtils.processElementAsString(element, "name");
        String displayTitle = XMLAPIUtils.processElementAsString(element, "displayTitle");
        String realName = XMLAPIUtils.processElementAsString(element, "realName");
        String ownerName = XMLAPIUtils.processElementAsString(element, "owner");
        if ("".equals(ownerName)) {
            ownerName = null;
        }
        // LinkedHashSet keeps the order the server lists members in and drops repeated logins; on
        // a live manager it stays empty.
        Set users = new LinkedHashSet();
        if (!_isLiveUserManager) {
            Iterator ui = XMLAPIUtils.processElementAsList(element, "users").iterator();
            while (ui.hasNext()) {
                users.add(getUserHandle((String) ui.next()));
            }
        }
        Set globalPermissions = parseHasGlobalPermissions(element);
        return new CMGroup(this,
            name,
            realName,
            displayTitle,
            ownerName != null ? getUserHandle(ownerName) : null,
            users,
            globalPermissions);
    }

    protected CMGroup fetchAndCacheGroup(String name)
            throws GroupDoesNotExistException, OifException
    {
        try {
            SimpleRequest request =
                createSimpleRequest(_groupEntityName, "name", name, "get");
            Element commandElement = request.getCommandElement();
            addElementsForGroup(commandElement);
            // A null element means the server returned no group for this name.
            Element element = performSingleValuedRequest(request, false);
            CMGroup group = null;
            if (element == null) {
                // Drops any entry still held under this name so the cache does not keep a group
                // the server no longer reports.
                groupCache.remove(name); // cleanup
                throw new GroupDoesNotExistException("The group '" + name + "' does not exist.",
                    name);
            } else {
                group = parseGroup(element);
                // Stored under the name that was asked for, which is the key fetchGroup looks up.
                group.storeInCache(groupCache, name);
            }
            assert group != null;
            return group;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * The query decides between users and groups; each returned element is parsed, stored in the
     * matching cache under its login or name, and turned into a handle, so the list follows the
     * server's order and is empty when nothing matches.
     */
    public synchronized List fetchPeopleHandles(PeopleQuery query) throws OifException {
        if (query == null) {
            throw new IllegalArgumentException("query is null");
        }
        List results = new ArrayList();
        try {
            if (query.isForUsers()) {
                SimpleRequest request = createSimpleRequest("userProxy", query, "get");
                addElementsForUser(request.getCommandElement());
                List elements = performMultiValuedRequest(request, false);
                for (Iterator i = elements.iterator(); i.hasNext(); ) {
                    Element e = (Element) i.next();
                    CMUser u = parseUser(e);
                    u.storeInCache(userCache, u.getLogin());
                    results.add(u.getHandle());
                }
            } else {
                SimpleRequest request = createSimpleRequest(_groupEntityName, query, "get");
                addElementsForGroup(request.getCommandElement());
                List elements = performMultiValuedRequest(request, false);
                for (Iterator i = elements.iterator(); i.hasNext(); ) {
                    Element e = (Element) i.next();
                    CMGroup g = parseGroup(e);
                    g.storeInCache(groupCache, g.getName());
                    results.add(g.getHandle());
                }
            }
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
        assert results != null;
        return results;
    }

    /**
     * Builds one login query for each handle whose user is not yet cached and sends them all in
     * one request, so an empty or fully cached set sends nothing; every element of the set must be
     * a CMUserHandle, and logins the server does not return stay uncached without an error.
     */
    public synchronized void fetchMissingUsers(Set handles) throws OifException {
        List queries = new ArrayList(handles.size());
        for (Iterator i = handles.iterator(); i.hasNext(); ) {
            CMUserHandle h = (CMUserHandle) i.next();
            if (userCache.get(h.getLogin()) == null) {
                queries.add(new MapQuery("userProxy", "login", h.getLogin()));
            }
        }
        if (!queries.isEmpty()) {
            SimpleRequest request = createSimpleRequest("userProxy", queries, "get", null);
            addElementsForUser(request.getCommandElement());
            try {
                List elements = performMultiValuedRequest(request, false);
                for (Iterator i = elements.iterator(); i.hasNext(); ) {
                    Element element = (Element) i.next();
                    CMUser user = parseUser(element);
                    user.storeInCache(userCache, user.getLogin());
                }
            } catch (LocalizableException e) {
                throw new WrappedLocalizableException(e);
            }
        }
    }

    /**
     * Works like fetchMissingUsers but for CMGroupHandle instances.
     */
    public synchronized void fetchMissingGroups(Set handles) throws OifException {
        List queries = new ArrayList(handles.size());
        for (Iterator i = handles.iterator(); i.hasNext(); ) {
            CMGroupHandle h = (CMGroupHandle) i.next();
            if (groupCache.get(h.getName()) == null) {
                queries.add(new MapQuery(_groupEntityName, "name", h.getName()));
            }
        }
        if (!queries.isEmpty()) {
            SimpleRequest request = createSimpleRequest(_groupEntityName, queries, "get", null);
            addElementsForGroup(request.getCommandElement());
            try {
                List elements = performMultiValuedRequest(request, false);
                for (Iterator i = elements.iterator(); i.hasNext(); ) {
                    Element element = (Element) i.next();
                    CMGroup group = parseGroup(element);
                    group.storeInCache(groupCache, group.getName());
                    parseGroup(element);
                }
            } catch (LocalizableException e) {
                throw new WrappedLocalizableException(e);
            }
        }
    }

    /**
     * <p>Removes the user with the specified login from the cache.</p>
     */
    public synchronized void forgetUser(String login) {
        userCache.remove(login);
    }

    public CMUserHandle getUserHandle(String login) {
        return new CMUserHandle(this, login);
    }

    /**
     * The finally block clears the cached user whether or not the delete succeeds, so the next
     * fetch rereads the server's state.
     */
    public void deleteUser(CMUserHandle handle) throws OifException {
        String login = handle.getLogin();
        log("Deleting user with login " + login);
        UMUserAccessor accessor = new UMUserAccessor(getClient());
        try {
            accessor.delete(login);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        } finally {
            forgetUser(login); // cleanup
        }
    }

    /**
     * As in deleteUser, the cache entry is cleared even when the delete call throws.
     */
    public void deleteGroup(CMGroupHandle handle) throws OifException {
        String name = handle.getName();
        log("Deleting group with name " + name);
        UMGroupAccessor accessor = new UMGroupAccessor(getClient());
        try {
            accessor.delete(name);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        } finally {
            forgetGroup(name); // cleanup
        }
    }

    /**
     * <p>Returns the user with the given login, loading it if it is not
     * cached.</p>
     *
     * @return the user
     * @throws UserDoesNotExistException if the user does not exist
     */
    public synchronized CMUser fetchUser(String login)
            throws UserDoesNotExistException, OifException
    {
        // Same cache-first lookup as fetchGroup, keyed by login.
        CMUser c = (CMUser) userCache.get(login);
        if (c == null) {
            c = fetchAndCacheUser(login);
        }
        assert c != null;
        return c;
    }


    protected CMUser fetchAndCacheUser(String login) throws UserDoesNotExistException, OifException {
        try {
            SimpleRequest request = createSimpleRequest("userProxy", "login", login, "get");
            Element commandElement = request.getCommandElement();
            addElementsForUser(commandElement);

            Element element = performSingleValuedRequest(request, false);
            CMUser user = null;
            if (element == null) {
                userCache.remove(login); // cleanup
                throw new UserDoesNotExistException("The user '" + login + "' does not exist.",
                    login);
            } else {
                user = parseUser(element);
                // Stored under the login that was asked for, which is the key fetchUser looks up.
                user.storeInCache(userCache, login);
            }
            assert user != null;
            return user;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * The owned handle must be a user or a group handle, any other type fails the cast; the answer
     * always comes from the server and is not cached.
     */
    boolean fetchIsOwnerOf(CMUserHandle owner, CMPeopleHandle owned) throws OifException {
        String ownedName = (owned instanceof CMUserHandle) ? ((CMUserHandle) owned).getLogin() : ((CMGroupHandle) owned).getName();
        try {
            return new CMUserProxyAccessor(getClient()).isOwnerOf(owner.getLogin(), ownedName);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * The first call can send an extra request to load the external attribute names, each of which
     * is then asked for as its own element.
     */
    private void addElementsForUser(Element element) throws OifException {
        XMLAPIUtils.addElement(element, "login");
        XMLAPIUtils.addElement(element, "displayTitle");
        XMLAPIUtils.addElement(element, "realName");
        XMLAPIUtils.addElement(element, "groups");
        XMLAPIUtils.addElement(element, "owner");
        XMLAPIUtils.addElement(element, "defaultGroup");
        XMLAPIUtils.addElement(element, "userLocked");
        XMLAPIUtils.addElement(element, "email");
        XMLAPIUtils.addElement(element, "isSuperUser");
        XMLAPIUtils.addElement(element, "globalPermissions");
        for (Iterator i = getExternalAttributeNames().keySet().iterator(); i.hasNext(); ) {
            String attributeName = (String) i.next();
            XMLAPIUtils.addElement(element, attributeName);
        }
        addElementsForHasGlobalPermissions(element);
    }

    /**
     * The default group and the userLocked flag are required and raise XMLAPISyntaxException when
     * missing, a missing isSuperUser counts as false, and empty email or owner values become null.
     */
    private CMUser parseUser(Element element) throws XMLAPISyntaxException, OifException {
        String login = XMLAPIUtils.processElementAsString(element, "login");
        String displayTitle = XMLAPIUtils.processElementAsString(element, "displayTitle");
        String realName = XMLAPIUtils.processElementAsString(element, "realName");
        String defaultGroupName = XMLAPIUtils.processElementAsString(element, "defaultGroup");
        if (defaultGroupName == null || "".equals(defaultGroupName)) {
            throw new XMLAPISyntaxException("The default group name must not be empty/missing.");
        }
        CMGroupHandle defaultGroup = new CMGroupHandle(this, defaultGroupName);
        String emailAddress = XMLAPIUtils.processElementAsString(element, "email");
        if ("".equals(emailAddress)) {
            emailAddress = null;
        }
        String ownerName = XMLAPIUtils.processElementAsString(element, "owner");
        if ("".equals(ownerName)) {
            ownerName = null;
        }
        CMUserHandle owner =
            (ownerName != null ? new CMUserHandle(this, ownerName) : null);
        Boolean userLocked = XMLAPIUtils.processElementAsBoolean(element, "userLocked");
        if (userLocked == null) {
            throw new XMLAPISyntaxException("The element 'userLocked is missing inside element '"
                    + element.getNodeName() + "'.");
        }
        Boolean isSuperUser = XMLAPIUtils.processElementAsBoolean(element, "isSuperUser");
        if (isSuperUser == null) {
            isSuperUser = Boolean.FALSE;
        }
        Set groups = new LinkedHashSet();
        Iterator gi = XMLAPIUtils.processElementAsList(element, "groups").iterator();
        while (gi.hasNext()) {
            groups.add(getGroupHandle((String) gi.next()));
        }
        // These come from the "globalPermissions" list and are kept apart from the set read from
        // the hasGlobalPermission elements at the end.
        Set personalGlobalPermissions = new LinkedHashSet();
        Iterator pi =
            XMLAPIUtils.processElementAsList(element, "globalPermissions").iterator();
        while (pi.hasNext()) {
            personalGlobalPermissions.add(_permissionFactory
                    .getGlobalPermission((String) pi.next()));
        }
        List externalAttributes = new ArrayList();
        for (Iterator i = getExternalAttributeNames().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            String type = (String) entry.getValue();
            String value = "";
            // Multienum values are joined with ", ", e.g. the list a, b, c becomes "a, b, c" and
            // an empty list stays ""; every other type is read as one string.
            if ("multienum".equals(type)) {
                List l = XMLAPIUtils.processElementAsList(element, name);
                boolean isNotFirst = false;
                for (Iterator li = l.iterator(); li.hasNext(); ) {
                    if (isNotFirst) {
                        value = value + ", " + li.next().toString();
                    } else {
                        value = li.next().toString();
                    }
                    isNotFirst = true;
                }
            } else if ("date".equals(type)) {
                value = XMLAPIUtils.processElementAsString(element, name);
            } else {
                value = XMLAPIUtils.processElementAsString(element, name);
            }
            externalAttributes.add(new CMUserAttributeValue(name, value));
        }
        Set globalPermissions = parseHasGlobalPermissions(element);
        return new CMUser(this,
            login,
            realName,
            displayTitle,
            userLocked,
            emailAddress,
            isSuperUser,
            owner,
            defaultGroup,
            groups,
            globalPermissions,
            personalGlobalPermissions,
            externalAttributes);
    }

    /**
     * Adds one hasGlobalPermission element per permission known to the factory, naming it in the
     * "permission" attribute, so the server answers for each of them.
     */
    private void addElementsForHasGlobalPermissions(Element parent) {
        Collection globalPermissions = _permissionFactory.getGlobalPermissions();
        for (Iterator i = globalPermissions.iterator(); i.hasNext(); ) {
            GlobalPermission perm = (GlobalPermission) i.next();
            Element hasPermElement = XMLAPIUtils.addElement(parent, "hasGlobalPermission");
            hasPermElement.setAttribute("permission", perm.getName());
        }
    }

    /**
     * Elements with a non-blank errorNumber attribute are skipped; the rest add their permission
     * only when their boolean content is true, and the HashSet does not keep the server's order.
     */
    private Set parseHasGlobalPermissions(Element parent) {
        Set result = new HashSet();
        List globalPermElements = XMLAPIUtils.getChildren(parent, "hasGlobalPermission");
        Iterator i = globalPermElements.iterator();
        while (i.hasNext()) {
            Element elem = (Element) i.next();
            String errorNumber = elem.getAttribute("errorNumber");
            if (errorNumber == null || errorNumber.trim().length() <= 0) {
                String permissionName = elem.getAttribute("permission");
                boolean hasThisPermission = XmlUtil.parseBoolean(elem);
                if (hasThisPermission) {
                    result.add(_permissionFactory.getGlobalPermission(permissionName));
                }
            }
        }
        return result;
    }

    public synchronized boolean isInternal() {
        return _isInternal;
    }

    public synchronized void logStatistics() {
        int users, groups;
        users = userCache.size();
        groups = groupCache.size();
        _log.debug("User Manager statistics: " + "users=" + users + ", " + "groups=" + groups);
    }

    /**
     * Reads the "handler" value from the live or editorial user management section and returns
     * true only for exactly "internal"; unlike isInternal, each call queries the server again.
     */
    public final synchronized boolean fetchType() throws OifException {
        try {
            SystemConfigAccessor accessor = getSystemConfigAccessor();
            XmlConfig userManConfig;
            if (_isLiveUserManager) {
                userManConfig = accessor.getElements("userManagement.live");
            } else {
                userManConfig = accessor.getElements("userManagement.editorial");
            }
            String type = userManConfig.getValue("handler");
            return "internal".equals(type);
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Loads the map on first use and then reuses it until forget(); an empty map from the server
     * is kept as well, because only null triggers a reload.
     */
    private Map getExternalAttributeNames() throws OifException {
        if (_externalAttributeNames == null) {
            _externalAttributeNames = fetchExternalAttributeNames();
        }
        return _externalAttributeNames;
    }

    /**
     * Builds a map from each returned attribute's name to its type text; if a name appears twice,
     * the later entry wins.
     */
    private Map fetchExternalAttributeNames() throws OifException {
        try {
            SimpleRequest request = createSimpleRequest("userAttribute", "nameLike", null, "get");
            XMLAPIUtils.addElement(request.getCommandElement(), "name");
            XMLAPIUtils.addElement(request.getCommandElement(), "type");
            List elements = performMultiValuedRequest(request, false);
            Map names = new HashMap();
            for (Iterator i = elements.iterator(); i.hasNext(); ) {
                Element element2 = (Element) i.next();
                String name = XmlUtil.getText(XmlUtil.getChild(element2, "name"));
                String type = XmlUtil.getText(XmlUtil.getChild(element2, "type"));
                names.put(name, type);
            }
            return names;
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * A live manager has no user entity to search, so it rejects user queries; key and search
     * string are passed on unchanged.
     */
    public PeopleMapQuery createUserQuery(String key, String searchString) {
        if (_isLiveUserManager) {
            throw new UnsupportedOperationException("no users in live user manager");
        }
        return new PeopleMapQuery("userProxy", key, searchString);
    }

    public PeopleMapQuery createGroupQuery(String key, String searchString) {
        return new PeopleMapQuery((_isLiveUserManager ? "secondaryGroupProxy" : "groupProxy"),
            key,
            searchString);
    }

    static Class cmUserManagerClass;

    static  {
        // Resolves the class object once through classLiteral, keeps it in cmUserManagerClass and
        // names the logger after this class.
        _log = LogFactory.getLog((cmUserManagerClass == null) ? (cmUserManagerClass = classLiteral("com.belbelio.libs.oif.cm.CMUserManager")) : cmUserManagerClass);
    }

    static Class classLiteral(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException x) {
            // A missing class is reported as NoClassDefFoundError with the original exception
            // attached as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }
}
