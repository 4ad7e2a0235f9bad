package com.belbelio.libs.jif.um;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents an Accessor for user management groups.<br>
 * It generates the corresponding XML, sends the request to the server and
 * receives/processes the response.<br>
 * <br>
 * XML-example:<br><br>
 * <code>
 *  &lt;group&gt;<br>
 *  &nbsp;&nbsp;&lt;name&gt;group2&lt;/name&gt;<br>
 * 	&nbsp;&nbsp;&lt;groupText&gt;test&lt;/groupText&gt;<br>
 *  &nbsp;&nbsp;&lt;owner&gt;all&lt;/owner&gt;<br>
 *  &lt;/group&gt;</code>
 */
public class UMGroupAccessor extends RemoteObjectAccessor implements UMConstants {
	private static Log _log =
		LogFactory.getLog(UMGroupAccessor.class);

	/**
	 * XML: group
	 */
	private static final String XML_ELEMENT_GROUP =
		"group";

	/**
	 * XML: permission
	 */
	public static final String XML_ATTRIBUTE_PERMISSION =
		"permission";
	
	/**
	 * The keys in getPropertyClassMap below declare the value types that are decoded for each
	 * group attribute.
	 */
	public static final String KEY_GET_KEYS				= "getKeys";
	public static final String KEY_GLOBAL_PERMISSIONS	= "globalPermissions";
		
	public static final String KEY_GROUP_TEXT			= "groupText";
	public static final String KEY_HAS_GLOBAL_PERMISSION	= "hasGlobalPermission";
	public static final String KEY_NAME					= "name";
	public static final String KEY_OWNER				= "owner";
	public static final String KEY_REAL_NAME			= "realName";
	public static final String KEY_SET_KEYS				= "setKeys";
	public static final String KEY_USER					= "user";
	public static final String KEY_DISPLAY_TITLE		= "displayTitle";
	public static final String KEY_USERS				= "users";
	 

	public static final String CMD_ADD_USERS = "addUsers";
	public static final String CMD_REMOVE_USERS = "removeUsers";
	public static final String CMD_GRANT_GLOBAL_PERMISSIONS = "grantGlobalPermissions";
	public static final String CMD_REVOKE_GLOBAL_PERMISSIONS = "revokeGlobalPermissions";
	
	/**
	 * Instantiates a new group accessor with the specified XML-API connection.
	 */
	public UMGroupAccessor(XMLAPIClient client) {
		super(client);
	}
	
	/**
	 * Returns the XML-name of this accessor ("group").
	 */
	public String getXMLName() {
		return XML_ELEMENT_GROUP;
	}

	/**
	 * Returns the XML-name of the key-attribute ("name").
	 */
	public String getPrimaryKeyName() {
		return KEY_NAME;
	}
	
	/**
	 * Returns a HashMap with the attributes of a group and their corresponding
	 * classes.<br>
	 * 
	 * @return HashMap with attribute-names and their corresponding classes
	 */
	protected Map getPropertyClassMap() {
		
		HashMap result = new HashMap();
		
		result.put(KEY_GET_KEYS, List.class);
		result.put(KEY_GLOBAL_PERMISSIONS, List.class);
		result.put(KEY_NAME, String.class);
		result.put(KEY_OWNER, String.class);
		result.put(KEY_GROUP_TEXT, String.class);
		result.put(KEY_HAS_GLOBAL_PERMISSION, Boolean.class);
		result.put(KEY_REAL_NAME, String.class);
		result.put(KEY_SET_KEYS, List.class);
		result.put(KEY_USERS, List.class);
		result.put(KEY_DISPLAY_TITLE, String.class);
		
		return result;
	}
	
	/**
	 * Adds <code>hasGlobalPermission</code> as the last Element to the commandElement<br>
	 * <code>
	 * &lt;hasGlobalPermission permission="global-permission-name" /&gt;
	 * </code>
	 */
	private void addXMLElementForHasGlobalPermission(
									Element commandElement,
									String globalPermissionName) {
		Document ownerDoc = commandElement.getOwnerDocument();
		
		Element hasGlobalPermissionElement =
			ownerDoc.createElement(KEY_HAS_GLOBAL_PERMISSION);
		hasGlobalPermissionElement.setAttribute(XML_ATTRIBUTE_PERMISSION, globalPermissionName);
		
		commandElement.appendChild(hasGlobalPermissionElement);
	}
	
	/**
	 * Retrieves the value of the 'global permission name' specified for a group
	 * from the server.<br>
	 * Simple method processing the whole request at once.
	 * 
	 * @param group Group to be inspected
	 * @param globalPermissionName Key to a specific global permission
	 * @return true if the group has the specified global permission, otherwise
	 *         false.
	 */
	public Boolean hasGlobalPermission(String group, String globalPermissionName)
										throws LocalizableException {
		XMLAPIRequestPayload requestPayload =
			new XMLAPIRequestPayload(getConfig());
		
		Element commandElement = buildRequestForGet(requestPayload, group);
		addXMLElementForHasGlobalPermission(commandElement, globalPermissionName);
		
		XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
		
		Element responseElement = processResponse(responsePayload);
		
		// The server's answer to hasGlobalPermission is decoded as a Boolean and cast; it is null
		// if the element carries no value.
		return (Boolean)processXMLElementForGet(responseElement, KEY_HAS_GLOBAL_PERMISSION);
	}
	
	/**
	 * Adds the <code>addUsers</code> command with user-logins to the request,
	 * restricted to the given group.
	 * 
	 * @param group Name of the group to which the users will be added
	 * @param userLogins List with logins of users who should be added 
	 */
	private void buildRequestForAddUsers(
					XMLAPIRequestPayload payload, String group, List userLogins) {
		
		XMLAPIRequest request = payload.createAndRegisterRequest();
		
		// Each command is limited to one group through a where element on the primary key, "name".
		buildWhereCommandElement(
					request, getXMLName(), getWhereHashForPrimaryKey(group));
		
        Element elem = request.createAndRegisterElement(
        									getXMLElementNameForCmd(CMD_ADD_USERS));
        
        // The user logins are encoded as a list under the addUsers command element.
        XMLAPIEncoder.encodeList(userLogins, elem);
	}

	/**
	 * Process response from server
	 */
	private void processResponseToAddUsers(XMLAPIResponsePayload response)
			throws XMLAPISyntaxException, XMLAPIServerAnswerException {
		
		// The return value is ignored. The call is made for its check of the response, which
		// throws on an error status or bad syntax.
		getCodeElementFromResponse(response);
	}	
	
	/**
	 * Adds users to the list of existing users assigned to a group.<br>
	 * Simple method processing the whole request at once.
	 * 
	 * @param group Name of the group to which the users will be added
	 * @param userLogins List with logins of users who should be added
	 */
	public void addUsers(String group, List userLogins)
			throws LocalizableException {

		XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload( getConfig());

        buildRequestForAddUsers(requestPayload, group, userLogins);
        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
        processResponseToAddUsers(responsePayload);
    }
	
	/**
	 * Adds the <code>removeUsers</code> command with user-logins to the request,
	 * restricted to the given group.
	 * 
	 * @param group Name of the group from which the users will be removed
	 * @param userLogins List with logins of users who should be removed 
	 */
	private void buildRequestForRemoveUsers(
					XMLAPIRequestPayload payload, String group, List userLogins) {
		
		XMLAPIRequest request = payload.createAndRegisterRequest();
		
		buildWhereCommandElement(
					request, getXMLName(), getWhereHashForPrimaryKey(group));
		
        Element elem = request.createAndRegisterElement(
        					getXMLElementNameForCmd(CMD_REMOVE_USERS));
        
        XMLAPIEncoder.encodeList(userLogins, elem);
	}

	/**
	 * Process response from server
	 */
	private void processResponseToRemoveUsers(XMLAPIResponsePayload response)
		throws XMLAPISyntaxException, XMLAPIServerAnswerException {
	
		getCodeElementFromResponse(response);
	}
	
	/**
	 * Removes users from the list of existing users assigned to a group.<br>
	 * Simple method processing the whole request at once.
	 * 
	 * @param group Name of the group from which the users will be removed
	 * @param userLogins List with logins of users who should be removed 
	 */
	public void removeUsers(String group, List userLogins)
				throws LocalizableException {

		XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
		
        buildRequestForRemoveUsers(requestPayload, group, userLogins);
        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
        processResponseToRemoveUsers(responsePayload);
    }
	
	/**
	 * Adds the <code>grantGlobalPermissions</code> command with
	 * global-permission-names to the request, restricted to the given group.
	 * 
	 * @param group Name of the group to which global permissions will be added
	 * @param permissions List with names of global permissions that will
	 * 					  be added to the specified group.
	 */
	private void buildRequestForGrantGlobalPermissions(
			XMLAPIRequestPayload payload, String group, List permissions) {
		
		XMLAPIRequest request = payload.createAndRegisterRequest();
		
		buildWhereCommandElement(
					request, getXMLName(), getWhereHashForPrimaryKey(group));
		
        Element elem = request.createAndRegisterElement(
        			getXMLElementNameForCmd(CMD_GRANT_GLOBAL_PERMISSIONS));
        
        XMLAPIEncoder.encodeList(permissions, elem);
	}

	/**
	 * Process response from server
	 */
	private void processResponseToGrantGlobalPermissions(
									XMLAPIResponsePayload response)
		throws XMLAPISyntaxException, XMLAPIServerAnswerException {
	
		getCodeElementFromResponse(response);
	}
	
	/**
	 * Grants global permissions to a group by global permission name.<br>
	 * Simple method processing the whole request at once.
	 * 
	 * @param group Name of the group to which global permissions will be added
	 * @param permissions List with names of global permissions that will
	 * 					  be added to the specified group.
	 */
	public void grantGlobalPermissions(String group, List permissions)
			throws LocalizableException {

        XMLAPIRequestPayload requestPayload =
            new XMLAPIRequestPayload(getConfig());
		
        buildRequestForGrantGlobalPermissions(requestPayload, group,
        		permissions);
        
        XMLAPIResponsePayload responsePayload =
        	performRemoteAction(requestPayload);
        
        processResponseToGrantGlobalPermissions(responsePayload);
    }
	
	/**
	 * Adds the <code>revokeGlobalPermissions</code> command with
	 * global-permission-names to the request, restricted to the given group.
	 * 
	 * @param group Name of the group from which global permissions will be removed
	 * @param permissions List with names of global permissions that will
	 * 					  be removed from the specified group.
	 */
	private void buildRequestForRevokeGlobalPermissions(
			XMLAPIRequestPayload payload, String group, List permissions) {
		
		XMLAPIRequest request = payload.createAndRegisterRequest();
		
		buildWhereCommandElement(
					request, getXMLName(), getWhereHashForPrimaryKey(group));
		
        Element elem = request.createAndRegisterElement(
        			getXMLElementNameForCmd(CMD_REVOKE_GLOBAL_PERMISSIONS));
        
        XMLAPIEncoder.encodeList(permissions, elem);
	}

	/**
	 * Process response from server
	 */
	private void processResponseToRevokeGlobalPermissions(
									XMLAPIResponsePayload response)
		throws XMLAPISyntaxException, XMLAPIServerAnswerException {
	
		getCodeElementFromResponse(response);
	}
	
	/**
	 * Revokes global permissions of a group by global permission name.<br>
	 * Simple method processing the whole request at once.
	 * 
	 * @param group Name of the group from which global permissions will be removed
	 * @param permissions List with names of global permissions that will
	 * 					  be removed from the specified group.
	 */
	public void revokeGlobalPermissions(String group, List permissions)
			throws LocalizableException {

        XMLAPIRequestPayload requestPayload =
            new XMLAPIRequestPayload(getConfig());
		
        buildRequestForRevokeGlobalPermissions(requestPayload, group,
        		permissions);
        
        XMLAPIResponsePayload responsePayload =
        	performRemoteAction(requestPayload);
        
        processResponseToRevokeGlobalPermissions(responsePayload);
    }

	
	
	/**
	 * Creates a map from the name of each given group to its display title.
	 * 
	 * @param grouplist list of group names
	 * @return the map from group name to display title
	 */
	public Map getDisplayTitles(List grouplist)
			throws LocalizableException {
		
		// A null list gives an empty map without contacting the server.
		if (grouplist == null) {
			return new HashMap();
		}
		
		List cases = new Vector();
		
        // One where case is built per group name, so all display titles are fetched in a single
        // mgetWhere call.
        for (Iterator i = grouplist.iterator(); i.hasNext(); ) {
    
            Map whereCase = new HashMap();
            whereCase.put(KEY_NAME, i.next());
            cases.add(whereCase);
        }
        
		// name is requested along with displayTitle because each result map is keyed by the name
		// the server returned, not by its position in the input.
		List properties =
			Arrays.asList(new String[] {KEY_DISPLAY_TITLE, KEY_NAME});

		List responseList = mgetWhere(cases, properties);
		
		Iterator it = responseList.iterator();
		Map displayTitlesByName = new HashMap();
		_log.debug(grouplist.toString());
		_log.debug(responseList.toString());
		 
		
		while (it.hasNext()){
			Map aMap = (Map) it.next();
			// Duplicate names in the input collapse into one map entry. Names the server does not
			// return are absent from the map.
			displayTitlesByName.put(aMap.get(KEY_NAME), aMap.get(KEY_DISPLAY_TITLE));
			
		}

		return displayTitlesByName;

 	}
 	
}
