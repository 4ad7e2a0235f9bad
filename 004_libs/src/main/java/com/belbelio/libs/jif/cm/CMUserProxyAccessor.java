package com.belbelio.libs.jif.cm;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Easy remote access to Ipub user proxies.
 */
public class CMUserProxyAccessor extends RemoteObjectAccessor {

    /**
     * Element name under which user proxies are addressed in requests; returned by getXMLName.
     */
    public static final String XML_ELEMENT_USER_PROXY = "userProxy";

    public static final String XML_ATTRIBUTE_PERMISSION = "permission";

    public static final String KEY_DEFAULT_GROUP = "defaultGroup";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_EXTERNAL_USER_ATTR_NAMES = "externalUserAttrNames";
    public static final String KEY_GLOBAL_PERMISSIONS = "globalPermissions";
    public static final String KEY_GROUPS = "groups";
    public static final String KEY_HAS_GLOBAL_PERMISSION = "hasGlobalPermission";
    public static final String KEY_HAS_PASSWORD = "hasPassword";
    public static final String KEY_IS_OWNER_OF = "isOwnerOf";
    public static final String KEY_IS_SUPER_USER = "isSuperUser";
    public static final String KEY_LOGIN = "login";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_REAL_NAME = "realName";
    public static final String KEY_USER_TEXT = "userText";
    public static final String KEY_DISPLAY_TITLE = "displayTitle";

    private static final String FAILURE_WRONG_PASSWORD =
        "password verification failed";
    private static final String FAILURE_WRONG_USER =
        "password verification failed - no such user";

    /**
     * Server error code meaning the addressed user does not exist; authenticate maps it to
     * FAILURE_WRONG_USER.
     */
    private static final int CODE_NO_ENTRY = 60001;

    private static final String XML_ATTRIBUTE_LOGIN = "login";
    private static final String XML_ATTRIBUTE_PASSWORD = "password";

    /**
     * Declares the value type of each readable property key, so the base class can convert server
     * answers: lists for groups and permissions, Booleans for the check keys, Strings otherwise.
     */
    private static final Map PROPERTY_CLASS_MAP;
    
    static {
        Map<String, Class> map = new HashMap<String, Class>();
        map.put(KEY_DEFAULT_GROUP, String.class);
        map.put(KEY_EMAIL, String.class);
        map.put(KEY_EXTERNAL_USER_ATTR_NAMES, List.class);
        map.put(KEY_GLOBAL_PERMISSIONS, List.class);
        map.put(KEY_GROUPS, List.class);
        map.put(KEY_HAS_GLOBAL_PERMISSION, Boolean.class);
        map.put(KEY_HAS_PASSWORD, Boolean.class);
        map.put(KEY_IS_OWNER_OF, Boolean.class);
        map.put(KEY_IS_SUPER_USER, Boolean.class);
        map.put(KEY_LOGIN, String.class);
        map.put(KEY_PASSWORD, String.class);
        map.put(KEY_REAL_NAME, String.class);
        map.put(KEY_USER_TEXT, String.class);
        map.put(KEY_DISPLAY_TITLE, String.class);

        PROPERTY_CLASS_MAP = map;
    }
    
    /**
     * @see RemoteObjectAccessor#RemoteObjectAccessor(XMLAPIConfig, XMLAPIClient)
     */
    public static void authenticate(
            final XMLAPIConfig config, final XMLAPIClient client)
            throws XMLAPIException {
        // Any user-level request is enough here; it throws if the client's own login is unknown to
        // the server, and returns nothing otherwise.
        new CMUserProxyAccessor(config, client).existsUser(client.getLogin());
    }

    /**
     * Logs in on the server at host and port with the login, password and session, and verifies
     * the password.
     * @throws XMLAPIAuthenticationException if the password is invalid or the user does not exist
     * @see #authenticate(String, String)
     */
    public static void authenticate(final String host, final int port, final String login,
            final String password, final String session) throws XMLAPIException {
        XMLAPIClient client = new XMLAPIClient(host, port);
        client.setLogin(login);
        client.setPassword(password);
        client.setSession(session);
        new CMUserProxyAccessor(client).authenticate(login, password);
    }

    /**
     * Logs in on the server at host and port with a token for the login and checks that the user
     * exists.
     * @return true
     * @throws XMLAPIAuthenticationException if the server refuses the token login or has no entry
     * for the login
     * @see #existsUser(String)
     */
    public static boolean existsUser(final String host, final int port,
            final TokenManager tokenManager, final String login, final String session)
            throws XMLAPIException {
        XMLAPIClient client = new XMLAPIClient(host, port);
        client.setLogin(login);
        client.setTokenManager(tokenManager);
        client.setSession(session);
        try {
            new CMUserProxyAccessor(client).existsUser(login);
        } catch (XMLAPIServerAnswerException e) {
            if (e.hasErrorCode(CODE_NO_ENTRY)) {
                throw new XMLAPIAuthenticationException(FAILURE_WRONG_USER, login);
            }
            throw e;
        }
        return true;
    }

    public CMUserProxyAccessor(final XMLAPIConfig config, final XMLAPIClient client) {
        super(config, client);
    }

    public CMUserProxyAccessor(final XMLAPIClient client) {
        super(client);
    }

    /**
     * @see RemoteObjectAccessor#getPropertyClassMap()
     */
    protected Map getPropertyClassMap() {
        return PROPERTY_CLASS_MAP;
    }

    /**
     * @see RemoteObjectAccessor#getXMLName()
     */
    public String getXMLName() {
        return XML_ELEMENT_USER_PROXY;
    }

    /**
     * @see RemoteObjectAccessor#getPrimaryKeyName()
     */
    public String getPrimaryKeyName() {
        // User proxies are identified by login, so every get-style request here keys on the login
        // string.
        return KEY_LOGIN;
    }

    /**
     * Performs a <code>hasGlobalPermission</code> request action and returns the result 
     * as <code>Boolean</code>.
     * Checks whether the user identified by the specified login has the global permission
     * identified by the specified global permission name.
     * @param globalPermissionName  name of the global permission
     * @return  whether the user has the permission
     * @throws XMLAPIException  if any exceptional condition occurs
     */
    public Boolean hasGlobalPermission(
        final String login,
        final String globalPermissionName)
        throws XMLAPIException {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        // The check is sent as a get request for this login with an extra child element carrying
        // the permission name; the answer comes back under the same key.
        Element commandElement = buildRequestForGet(requestPayload, login);
        addXMLElementForHasGlobalPermission(commandElement, globalPermissionName);

        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
        Element responseElement = processResponse(responsePayload);
        return (Boolean) processXMLElementForGet(responseElement, KEY_HAS_GLOBAL_PERMISSION);
    }

    private void addXMLElementForHasGlobalPermission(
        final Element commandElement,
        final String globalPermissionName) {

        Document payload = commandElement.getOwnerDocument();
        Element hasGlobalPermissionElement = payload.createElement(KEY_HAS_GLOBAL_PERMISSION);
        hasGlobalPermissionElement.setAttribute(XML_ATTRIBUTE_PERMISSION, globalPermissionName);
        commandElement.appendChild(hasGlobalPermissionElement);
    }

    /**
     * Performs a <code>isOwnerOf</code> request action and returns the result as
     * <code>Boolean</code>.
     * Checks whether the user identified by the specified login is the owner of the user 
     * identified by the specified owned user's login.
     * @param ownedUser  name of the owned user 
     * @return  whether the user is the owner
     * @throws XMLAPIException  if any exceptional condition occurs
     */
    public Boolean isOwnerOf(final String login, final String ownedUser)
            throws XMLAPIException {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        // Same request shape as hasGlobalPermission, with the owned user's login passed as the
        // child element's attribute.
        Element commandElement = buildRequestForGet(requestPayload, login);
        addXMLElementForIsOwnerOf(commandElement, ownedUser);
        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
        Element responseElement = processResponse(responsePayload);
        return (Boolean) processXMLElementForGet(responseElement, KEY_IS_OWNER_OF);
    }

    private void addXMLElementForIsOwnerOf(final Element commandElement, final String ownedUser) {
        Document payload = commandElement.getOwnerDocument();
        Element isOwnerOfElement = payload.createElement(KEY_IS_OWNER_OF);
        isOwnerOfElement.setAttribute(XML_ATTRIBUTE_LOGIN, ownedUser);
        commandElement.appendChild(isOwnerOfElement);
    }

    /**
     * Calls <code>hasPassword</code> request action and returns the result as
     * <code>Boolean</code>.
     * Checks whether the specified password is valid for the user identified by the specified
     * login.
     * @return  whether the password is valid
     * @throws XMLAPIException  if any exceptional condition occurs
     */
    public Boolean hasPassword(final String login, final String password)
            throws XMLAPIException {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        Element commandElement = buildRequestForGet(requestPayload, login);

        // The password travels as an attribute of the hasPassword child element; the order of
        // appendChild and setAttribute makes no difference to the built element.
        Document payload = commandElement.getOwnerDocument();
        Element passwordElement = payload.createElement(KEY_HAS_PASSWORD);
        commandElement.appendChild(passwordElement);
        passwordElement.setAttribute(XML_ATTRIBUTE_PASSWORD, password);

        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
        Element responseElement = processResponse(responsePayload);
        return (Boolean) processXMLElementForGet(responseElement, KEY_HAS_PASSWORD);
    }

    /**
     * Checks whether the specified user really exists.
     * @throws XMLAPIException if the user does not exist
     */
    public void existsUser(final String login) throws XMLAPIException {
        get(login, KEY_DEFAULT_GROUP);
    }

    /**
     * Verifies whether specified password is valid for the specified user
     * @throws XMLAPIAuthenticationException if the password is invalid or the user does not exist
     */
    public void authenticate(final String login, final String password)
            throws XMLAPIException {
        // Stays null when the password matches; any non-null value ends in an authentication
        // exception below.
        String authenticationFailureMessage = null;
        try {
            // A wrong password yields false rather than an exception; unboxing would throw if the
            // answer were null.
            if (!hasPassword(login, password)) {
                authenticationFailureMessage = FAILURE_WRONG_PASSWORD;
            }
        } catch (XMLAPIServerAnswerException e) {
            // Only the unknown-user error is turned into an authentication failure; every other
            // server error propagates unchanged.
            if (e.hasErrorCode(CODE_NO_ENTRY)) {
                authenticationFailureMessage = FAILURE_WRONG_USER;
            } else {
                throw e;
            }
        }
        if (authenticationFailureMessage != null) {
            throw new XMLAPIAuthenticationException(authenticationFailureMessage, login);
        }
    }
    
    /**
     * Fetches the groups of the user identified by the specified login.
     * @see CMUserProxyAccessor#get(String, String)
     */
    public Set fetchGroups(final String login) throws XMLAPIException {
    	// Copying into a HashSet drops duplicate group names and any order the server gave.
    	return new HashSet((Collection)get(login, KEY_GROUPS));
    }

	/**
	 * Maps each login in objectIds to its display title with one multi-get request; a null list
	 * yields an empty map.
	 */
	public Map getDisplayTitles(final List objectIds) throws XMLAPIException {
		if (objectIds == null) {
            return new HashMap();
        }
        
        // One where case per login, each matching on the login key alone.
        List cases = new Vector();
        for (Iterator i = objectIds.iterator(); i.hasNext(); ) {
            Map whereCase = new HashMap();
            whereCase.put(KEY_LOGIN, i.next());
            cases.add(whereCase);
        }
        // The login is fetched alongside the title so each answer row can be matched back to its
        // key, whatever order the rows come in.
        List properties = Arrays.asList(new String[] {KEY_DISPLAY_TITLE, KEY_LOGIN});
        
        List responseList = mgetWhere(cases, properties);
        
        Iterator it = responseList.iterator();
        Map result = new HashMap();
        while (it.hasNext()) {
            Map aMap = (Map)it.next();
            // Duplicate logins collapse into one map entry; logins the server does not return are
            // simply absent.
            result.put(aMap.get(KEY_LOGIN), aMap.get(KEY_DISPLAY_TITLE));
        }
        return result;
	}

}
