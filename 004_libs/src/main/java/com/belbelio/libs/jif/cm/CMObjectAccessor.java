package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstraction layer for a ContentManager.
 * 
 * This class provides a transparent access to Objects in an ObjectServer either
 * for reading or for setting data.
 * 
 */
public class CMObjectAccessor extends RemoteObjectAccessor implements CMConstants {

	/** The command used for a Hierarchy-Search. */
	public static final String CMD_SEARCH = "search";

	/** The elementname of the exported Debug information. */
	public static final String XML_ELEMENT_DEBUG_EXPORT = "obj-debugExport";

	/** The elementname of an Object. */
	public static final String XML_ELEMENT_OBJECT = "obj";

	/** The elementname of the children of an Object. */
	public static final String XML_ELEMENT_CHILDREN = "children";

	// attribute names:
	/** The attributename for permission. */
	public static final String XML_ATTRIBUTE_PERMISSION = "permission";

	/** The attributename for the maximum search depth of in activ == true. */
	public static final String XML_ATTRIBUTE_MAX_DEPTH = "maxDepth";

	/** The attributename for the maximum search size in activ == true. */
	public static final String XML_ATTRIBUTE_MAX_LINES = "maxLines";

	/** The attributename for object of type document in activ == true. */
	public static final String XML_ATTRIBUTE_DOCUMENT = "document";

	/** The attributename for object of type generic in activ == true. */
	public static final String XML_ATTRIBUTE_GENERIC = "generic";

	/** The attributename for object of type image in activ == true. */
	public static final String XML_ATTRIBUTE_IMAGE = "image";

	/** The attributename for object of type publication in activ == true. */
	public static final String XML_ATTRIBUTE_PUBLICATION = "publication";

	/** The attributename for object of type template in activ == true. */
	public static final String XML_ATTRIBUTE_TEMPLATE = "template";

	/**  The attributename for the linkId. */
	public static final String XML_ATTRIBUTE_LINK_ID = "linkId";

	/**  The attributename for the operation in the XMLBlob. */
	public static final String XML_ATTRIBUTE_OPERATION = "operation";

	/** The attributename for objectIds. */
	public static final String XML_ATTRIBUTE_OBJECT_ID = "objectId";

	/** The user attribute. */
	public static final String XML_ATTRIBUTE_USER = "user";

	/** The attributename for the group. */
	public static final String XML_ATTRIBUTE_GROUP = "group";

	/** The attributename for objType. */
	public static final String XML_ATTRIBUTE_OBJ_TYPE = "objType";

	/** The property name for the archived objects of this object. */
	public static final String KEY_ARCHIVED_CONTENTS = "archivedContents";

	/** The property name for the blob of a media object. */
	public static final String KEY_BLOB = "blob";

	/** The property name for the ticket of a cm-lib-blob. */
	public static final String KEY_BLOB_TICKET = "blobTicket";

	/** The property name for the charset. */
	public static final String KEY_CHARSET = "charset";

	/** The property name for a list of objects for this object. */
	public static final String KEY_CHILDREN = "children";

	/** The property name for comments. */
	public static final String KEY_COMMENT = "comment";

	/** The property name for committed objects. */
	public static final String KEY_COMMITTED_CONTENT = "committedContent";

	/** The property name for the content id of a committed object. */
	public static final String KEY_COMMITTED_CONTENT_ID = "committedContentId";

	/** The property name for contents. */
	public static final String KEY_CONTENTS = "contents";

	/** The property name for a content id. */
	public static final String KEY_CONTENT_ID = "contentId";

	/** The property name for content ids. */
	public static final String KEY_CONTENT_IDS = "contentIds";

	/** The property name for a short description of the content of an object.*/
	public static final String KEY_CONTENT_TYPE = "contentType";

	/** The property name for displayTitle. */
	public static final String KEY_DISPLAY_TITLE = "displayTitle";

	/** The property name for edited objects. */
	public static final String KEY_EDITED_CONTENT = "editedContent";

	/** The property name for the content id of a edited object. */
	public static final String KEY_EDITED_CONTENT_ID = "editedContentId";

	/** The property name for an export. */
	public static final String KEY_EXPORT_CONTENT = "exportContent";

	/** The property name for an export to a specified mime-type. */
	public static final String KEY_EXPORT_MIME_TYPE = "exportMimeType";

	/** The property name for file. */
	public static final String KEY_FILE = "file";

	/** The property name for filepath. */
	public static final String KEY_FILEPATH = "filepath";

	/** The property name for filter. */
	public static final String KEY_FILTER = "filter";

	/** The property name for a a List of keys. */
	public static final String KEY_GET_KEYS = "getKeys";

	/** The property name for a attribute including group. */
	public static final String KEY_GROUP = "group";

	/** The property name for a group name. */
	public static final String KEY_GROUP_NAME = "groupName";

	/** The property name for the existence of a child to a object. */
	public static final String KEY_HAS_CHILDREN = "hasChildren";

	/** The property name for the existence of explicit mirrors of a object. */
	public static final String KEY_HAS_EXPLICIT_MIRRORS = "hasExplicitMirrors";

	/** The property name for the existence of mirrors of a object. */
	public static final String KEY_HAS_MIRRORS = "hasMirrors";

	/** The property name for superlinks. */
	public static final String KEY_HAS_SUPER_LINKS = "hasSuperLinks";

	/** The property name for the hierarchy to a object. */
	public static final String KEY_HIERARCHY = "hierarchy";

	/** The property name for the id of a object. */
	public static final String KEY_ID = "id";

	/** The property name for a flag for being active. */
	public static final String KEY_IS_ACTIVE = "isActive";

	/** The property name for a flag for being committed. */
	public static final String KEY_IS_COMMITTED = "isCommitted";

	/** The property name for the completeness of a segmented object. */
	public static final String KEY_IS_COMPLETE = "isComplete";
	
	/** The property name for a flag for being edited. */
	public static final String KEY_IS_EDITED = "isEdited";

	/** The property name for a explicit mirror flag. */
	public static final String KEY_IS_EXPLICIT_MIRROR = "isExplicitMirror";

	/** The property name for a export status. */
	public static final String KEY_IS_EXPORTABLE = "isExportable";

	/** The property name for the destination reachability. */
	public static final String KEY_IS_GOOD_DESTINATION = "isGoodDestination";

	/** The property name for the parent reachability. */
	public static final String KEY_IS_GOOD_PARENT = "isGoodParent";

	/** The property name for a mirror flag. */
	public static final String KEY_IS_MIRROR = "isMirror";

	/** The property name for a flag for being released. */
	public static final String KEY_IS_RELEASED = "isReleased";

	/** The property name for the state of a object.*/
	public static final String KEY_STATE = "state";

	/** The property name for a flag for being the root. */
	public static final String KEY_IS_ROOT = "isRoot";

	/** The property name for the mirrors of a object. */
	public static final String KEY_MIRRORS = "mirrors";

	/** The property name for the name of a object. */
	public static final String KEY_NAME = "name";

	/** The property name for a name pattern of a object. */
	public static final String KEY_NAME_LIKE = "nameLike";

	/** The property name for next siblings. */
	public static final String KEY_NEXT = "next";

	/** The property name for the  objects on the path to root. */
	public static final String KEY_OBJECTS_TO_ROOT = "objectsToRoot";

	/** The property name for the objClass of a object. */
	public static final String KEY_OBJ_CLASS = "objClass";

	/** The property name for the objType of a object. */
	public static final String KEY_OBJ_TYPE = "objType";

	/** The property name for multiple objTypes of a object. */
	public static final String KEY_OBJ_TYPES = "objTypes";

	/** The property name for copies. */
	public static final String KEY_OPERATION_COPY = "copy";

	/** The property name for a move. */
	public static final String KEY_OPERATION_MOVE = "move";

	/** The property name for mirrors. */
	public static final String KEY_OPERATION_MIRROR = "mirror";

	/** The property name for the original object. */
	public static final String KEY_ORIGINAL_OBJECT = "original";

	/** The property name for the parent. */
	public static final String KEY_PARENT = "parent";

	/** The property name for the path of a object. */
	public static final String KEY_PATH = "path";

	/** The property name for the permalink of an object. */
	public static final String KEY_PERMALINK = "permalink";

	/** The property name for the permission of a object. */
	public static final String KEY_PERMISSION = "permission";

	/** The property name for the permission of a object. */
	public static final String KEY_PERMISSION_GRANTED_TO = "permissionGrantedTo";

	/** The property name for the modified path of a object. */
	public static final String KEY_PREFIX_PATH = "prefixPath";

	/** The property name for previous siblings. */
	public static final String KEY_PREVIOUS = "previous";

	/** The property name for recursive file access. */
	public static final String KEY_RECURSIVE = "recursive";

	/** The property name for released objects. */
	public static final String KEY_RELEASED_CONTENT = "releasedContent";

	/** The property name for the content id of a released object. */
	public static final String KEY_RELEASED_CONTENT_ID = "releasedContentId";

	/** The property name for story of older released contents of an object. */
	public static final String KEY_RELEASED_VERSIONS = "releasedVersions";

	/** The property name for reminder sender. */
	public static final String KEY_REMINDER_FROM = "reminderFrom";

	/** The property name for reminder comment. */
	public static final String KEY_REMINDER_COMMENT = "reminderComment";

	/** The property name for reminder users. */
	public static final String KEY_REMINDER_USERS = "reminderUsers";

	/** The property name for reminder groups. */
	public static final String KEY_REMINDER_GROUPS = "reminderGroups";

	/** The property name for the permission for root object. */
	public static final String KEY_ROOT_PERMISSION_FOR = "rootPermissionFor";

	/** The property name for a list of attribute keys. */
	public static final String KEY_SET_KEYS = "setKeys";

	/** The property name for the sortValue of a object. */
	public static final String KEY_SORT_VALUE = "sortValue";

	/** The property name for superlinks. */
	public static final String KEY_SUPER_LINKS = "superLinks";

	/** The property name for a list of Parents of this Object. */
	public static final String KEY_SUPER_OBJECTS = "superObjects";

	/** The property name for a flag for suppressing export. */
	public static final String KEY_SUPPRESS_EXPORT = "suppressExport";

	/** The property name for the title of a object. */
	public static final String KEY_TITLE = "title";

	/** The property name for the toc list of a object. */
	public static final String KEY_TOCLIST = "toclist";

	/** The property name for the userLogin of a object. */
	public static final String KEY_USER_LOGIN = "userLogin";

	/** The property name for list of valid control action keys. */
	public static final String KEY_VALID_CONTROL_ACTION_KEYS = "validControlActionKeys";

	/** The property name for list of valid object classes for creation. */
	public static final String KEY_VALID_CREATE_OBJ_CLASSES = "validCreateObjClasses";

	/** The property name for list of valid object classes. */
	public static final String KEY_VALID_OBJ_CLASSES = "validObjClasses";

	/** The property name for list of valid permissions. */
	public static final String KEY_VALID_PERMISSIONS = "validPermissions";

	/** The property name for version of a object. */
	public static final String KEY_VERSION = "version";

	/** The property name for a list of visible templates. */
	public static final String KEY_VISIBLE_EXPORT_TEMPLATES = "visibleExportTemplates";

	/** The property name for visible name. */
	public static final String KEY_VISIBLE_NAME = "visibleName";

	/** The property name for visible path. */
	public static final String KEY_VISIBLE_PATH = "visiblePath";

	/** The property name for the workflow-name of a object. */
	public static final String KEY_WORKFLOW_NAME = "workflowName";

	/** The property name for the xml blob of a media object. */
	public static final String KEY_XML_BLOB = "xmlBlob";

	/** The property name for a list of reasons for an object being incomplete. */
	public static final String KEY_REASONS_FOR_INCOMPLETE_STATE =
			"reasonsForIncompleteState";

	// OQL Elements
	/** The property name for AND operators. */
	public static final String KEY_AND = "and";
	
	/** The property name for AND_NOT operators. */
	public static final String KEY_AND_NOT = "and-not";
	
	/** The property name for the EQUAL operator. */
	public static final String KEY_EQUAL = "equal";
	
	/** The property name for the exact match operator. */
	public static final String KEY_EXACT_MATCH = "exact-match";
	
	/** The property name for the greater operator. */
	public static final String KEY_GREATER = "greater";
	
	/** The property name for the greater equal operator. */
	public static final String KEY_GREATER_EQUAL = "greater-equal";

	/** The property name for the less operator. */
	public static final String KEY_LESS = "less";
	
	/** The property name for the less equal operator. */
	public static final String KEY_LESS_EQUAL = "less-equal";
	
	/** The property name for the not equal operator. */
	public static final String KEY_NOT_EQUAL = "not-equal";
	
	/** The property name for OR operators. */
	public static final String KEY_OR = "or";
	
	/** The property name for the substring match operator. */
	public static final String KEY_SUBSTRING_MATCH = "substring-match";
	
	/** Object type for documents. */
	public static final String OBJECT_TYPE_DOCUMENT = "document";

	/** Object type for publications. */
	public static final String OBJECT_TYPE_PUBLICATION = "publication";
	
	/** Object type for templates. */
	public static final String OBJECT_TYPE_TEMPLATE = "template";
	
	/** Object type for images. */
	public static final String OBJECT_TYPE_IMAGE = "image";
	
	/** Object type for generic objects. */
	public static final String OBJECT_TYPE_GENERIC = "generic";
	
	/** Object state for released objects. */
	public static final String OBJECT_STATE_RELEASED = "released";
	
	/** Object state for edited objects. */
	public static final String OBJECT_STATE_EDITED = "edited";
	
	/** Object state for committed objects. */
	public static final String OBJECT_STATE_COMMITTED = "committed";

	/** Object state for unforwarded objects. */
	public static final String OBJECT_STATE_EDITED_OR_COMMITTED =
			"editedOrCommitted";

	/** Object state for unreleased objects. */
	public static final String OBJECT_STATE_UNRELEASED = "unreleased";
	
	/** The property name for the permission to create children. */
	public static final String PERMISSION_CREATE_CHILDREN = "permissionCreateChildren";
	
	/** The property name for the permission to write. */
	public static final String PERMISSION_WRITE = "permissionWrite";
	
	/** The property name for the permission to read. */
	public static final String PERMISSION_READ = "permissionRead";

	/** The property name for the permission to be root. */
	public static final String PERMISSION_ROOT = "permissionRoot";

	/** The property name for the permission to read from the live server. */
	public static final String PERMISSION_LIVE_READ = "permissionLiveServerRead";

	/** The key of the edit workflow action. */
	public static final String WORKFLOW_ACTION_EDIT = "edit";

	/** The key of the take workflow action. */
	public static final String WORKFLOW_ACTION_TAKE = "take";

	/** The key of the give workflow action. */
	public static final String WORKFLOW_ACTION_GIVE = "give";

	/** The key of the forward workflow action. */
	public static final String WORKFLOW_ACTION_FORWARD = "forward";

	/** The key of the commit workflow action. */
	public static final String WORKFLOW_ACTION_COMMIT = "commit";

	/** The key of the revert workflow action.*/
	public static final String WORKFLOW_ACTION_REVERT = "revert";

	/** The key of the sign workflow action. */
	public static final String WORKFLOW_ACTION_SIGN = "sign";

	/** The key of the reject workflow action. */
	public static final String WORKFLOW_ACTION_REJECT = "reject";

	/** The key of the release workflow action. */
	public static final String WORKFLOW_ACTION_RELEASE = "release";

	/** The key of the deactivate workflow action. */
	public static final String WORKFLOW_ACTION_DEACTIVATE = "deactivate";

	/** The key of the unrelease workflow action. */
	public static final String WORKFLOW_ACTION_UNRELEASE = "unrelease";
	
	/** The command for committs. */
	public static final String CMD_COMMIT = "commit";

	/** The command for forwards. */
	public static final String CMD_FORWARD = "forward";

	/** The command for addComment. */
	private static final String CMD_ADD_COMMENT = "addComment";

	/** The command for exporting in debug mode. */
	public static String CMD_DEBUG_EXPORT = "debugExport";

	/** The command for edit. */
	public static final String CMD_EDIT = "edit";

	/** The command for reject. */
	public static final String CMD_REJECT = "reject";

	/** The command for release. */
	public static final String CMD_RELEASE = "release";

	/** The command to unrelease an object. */
	public static final String CMD_UNRELEASE = "unrelease";

	/** The command for revert. */
	public static final String CMD_REVERT = "revert";

	/** The command for take. */
	public static final String CMD_TAKE = "take";

	/** The command for sign. */
	public static final String CMD_SIGN = "sign";

	/** The command for copy. */
	private static final String CMD_COPY = "copy";

	/**
	 * The command for retrieving the available contentTypes of the received
	 * objType.
	 */
	private static final String CMD_GET_CONTENT_TYPES_FOR_OBJECT_TYPE =
			"contentTypesForObjType";

	/** The command for give. */
	public static final String CMD_GIVE = "give";

	/** The command for exporting a subtree. */
	public static final String CMD_EXPORT_SUBTREE = "exportSubtree";

	/** The command to grant a permission to a user. */
	public static final String CMD_PERMISSION_GRANT_TO = "permissionGrantTo";

	/** The command to revoke a permission from a user. */
	public static final String CMD_PERMISSION_REVOKE_FROM =
			"permissionRevokeFrom";

	/**
	 * The command that triggers the (re-)generation of the preview image for a
	 * certain objectID (argument).
	 */
	public static final String CMD_GENERATE_PREVIEW = "generatePreview";

	/** The command to mirror an object. */
	private static final String CMD_MIRROR = "mirror";

	/** The command to query the edit state of objects. */
	private static final String CMD_EDIT_STATE = "editState";

	/** The command to repair links of a given object. */
	private static final String CMD_REPAIR_LINKS = "repairLinks";

	/** The where property for young and old nameLike condition. */
	public static final String WHERE_CONDITION_NAME_LIKE = "nameLike";

	/** The where property for young and old title condition. */
	public static final String WHERE_CONDITION_TITLE = "title";

	/** The where property for id condition. */
	public static final String WHERE_CONDITION_ID = "id";

	/** The where property for ids condition. */
	public static final String WHERE_CONDITION_IDS = "ids";

	/** The where property for objClass condition. */
	public static final String WHERE_CONDITION_OBJ_CLASS = "objClass";

	/** The where property for objType condition. */
	public static final String WHERE_CONDITION_OBJ_TYPE = "objType";

	/** The where property for path condition. */
	public static final String WHERE_CONDITION_PATH = "path";

	/** The where property for state condition. */
	public static final String WHERE_CONDITION_STATE = "state";

	/** The attribute for enforcing access to a released object. */
	public static final String ATTRIBUTE_WANT_RELEASED = "wantReleased";

	/** Detailed debug export attribute. */
	public static final String ATTRIBUTE_DEBUG_EXPORT_DETAILED = "detailed";

	/** Boolean, if html String should be quoted. */
	public static final String ATTRIBUTE_DEBUG_EXPORT_QUOTED = "quoteHtml";

	/** Prefix for a htmlCode if quoting is used. */
	public static final String ATTRIBUTE_DEBUG_EXPORT_HTMLPREFIX =
			"htmlPrefix";

	/** Postfix for a htmlCode if quoting is used. */
	public static final String ATTRIBUTE_DEBUG_EXPORT_HTMLSUFFIX =
			"htmlSuffix";

	/** Prefix for a info section if quoting is used. */
	public static final String ATTRIBUTE_DEBUG_EXPORT_INFOPREFIX =
			"infoPrefix";

	/** Postfix for a info section if quoting is used. */
	public static final String ATTRIBUTE_DEBUG_EXPORT_INFOSUFFIX =
			"infoSuffix";

	/** Prefix for a error section if quoting is used. */
	public static final String ATTRIBUTE_DEBUG_EXPORT_ERRORPREFIX =
		"errorPrefix";

	/** Postfix for a error section if quoting is used. */
	public static final String ATTRIBUTE_DEBUG_EXPORT_ERRORSUFFIX =
		"errorSuffix";

	/** The ObjectID of the rootobject. */
	public static final String OBJECT_ROOT_ID = "2001";

	// To define the Datatypes of each property
	// ----------------------------------------
	private static final Map<String, Class<?>> propertyClassMap;

	/** The elementname of a log entry. */
	public static final String XML_ELEMENT_LOG_ENTRY = "logEntry";

	static {
		// Maps each property key to the Java type its value is decoded to. Keys not listed here,
		// such as blob or comment, have no declared type in this map.
		final Map<String, Class<?>> _propertyClassMap =
				new HashMap<String, Class<?>>();
		_propertyClassMap.put(KEY_ARCHIVED_CONTENTS, List.class);
		_propertyClassMap.put(KEY_CHARSET, String.class);
		_propertyClassMap.put(KEY_COMMITTED_CONTENT_ID, String.class);
		_propertyClassMap.put(KEY_CONTENTS, List.class);
		_propertyClassMap.put(KEY_CONTENT_IDS, List.class);
		_propertyClassMap.put(KEY_CONTENT_TYPE, String.class);
		_propertyClassMap.put(KEY_EDITED_CONTENT, String.class);
		_propertyClassMap.put(KEY_EDITED_CONTENT_ID, String.class);
		_propertyClassMap.put(KEY_EXPORT_MIME_TYPE, String.class);
		_propertyClassMap.put(KEY_FILE, String.class);
		_propertyClassMap.put(KEY_FILTER, String.class);
		_propertyClassMap.put(KEY_GET_KEYS, List.class);
		_propertyClassMap.put(KEY_HAS_CHILDREN, Boolean.class);
		_propertyClassMap.put(KEY_HAS_SUPER_LINKS, Boolean.class);
		_propertyClassMap.put(KEY_HIERARCHY, List.class);
		_propertyClassMap.put(KEY_ID, String.class);
		_propertyClassMap.put(KEY_IS_ACTIVE, Boolean.class);
		_propertyClassMap.put(KEY_IS_COMMITTED, Boolean.class);
		_propertyClassMap.put(KEY_IS_EDITED, Boolean.class);
		_propertyClassMap.put(KEY_IS_GOOD_DESTINATION, Boolean.class);
		_propertyClassMap.put(KEY_IS_GOOD_PARENT, Boolean.class);
		_propertyClassMap.put(KEY_IS_RELEASED, Boolean.class);
		_propertyClassMap.put(KEY_IS_COMPLETE, Boolean.class);
		_propertyClassMap.put(KEY_IS_ROOT, Boolean.class);
		_propertyClassMap.put(KEY_NAME, String.class);
		_propertyClassMap.put(KEY_NAME_LIKE, String.class);
		_propertyClassMap.put(KEY_NEXT, String.class);
		_propertyClassMap.put(KEY_OBJECTS_TO_ROOT, List.class);
		_propertyClassMap.put(KEY_OBJ_CLASS, String.class);
		_propertyClassMap.put(KEY_OBJ_TYPE, String.class);
		_propertyClassMap.put(KEY_PARENT, String.class);
		_propertyClassMap.put(KEY_PATH, String.class);
		_propertyClassMap.put(KEY_PERMISSION, List.class);
		_propertyClassMap.put(KEY_PERMISSION_GRANTED_TO, Boolean.class);
		_propertyClassMap.put(KEY_PREFIX_PATH, String.class);
		_propertyClassMap.put(KEY_PREVIOUS, String.class);
		_propertyClassMap.put(KEY_RELEASED_CONTENT, String.class);
		_propertyClassMap.put(KEY_RELEASED_CONTENT_ID, String.class);
		_propertyClassMap.put(KEY_RELEASED_VERSIONS, List.class);
		_propertyClassMap.put(KEY_ROOT_PERMISSION_FOR, Boolean.class);
		_propertyClassMap.put(KEY_SET_KEYS, List.class);
		_propertyClassMap.put(KEY_SORT_VALUE, String.class);
		_propertyClassMap.put(KEY_STATE, String.class);
		_propertyClassMap.put(KEY_SUPER_LINKS, List.class);
		_propertyClassMap.put(KEY_SUPER_OBJECTS, List.class);
		_propertyClassMap.put(KEY_SUPPRESS_EXPORT, Boolean.class);
		_propertyClassMap.put(KEY_TITLE, String.class);
		_propertyClassMap.put(KEY_TOCLIST, List.class);
		_propertyClassMap.put(KEY_USER_LOGIN, String.class);
		_propertyClassMap.put(KEY_VALID_CONTROL_ACTION_KEYS, List.class);
		_propertyClassMap.put(KEY_VALID_CREATE_OBJ_CLASSES, List.class);
		_propertyClassMap.put(KEY_VALID_OBJ_CLASSES, List.class);
		_propertyClassMap.put(KEY_VALID_PERMISSIONS, List.class);
		// The version is the only property decoded as an Integer.
		_propertyClassMap.put(KEY_VERSION, Integer.class);
		_propertyClassMap.put(KEY_VISIBLE_EXPORT_TEMPLATES, List.class);
		_propertyClassMap.put(KEY_VISIBLE_NAME, String.class);
		_propertyClassMap.put(KEY_VISIBLE_PATH, String.class);
		_propertyClassMap.put(KEY_WORKFLOW_NAME, String.class);
		_propertyClassMap.put(KEY_XML_BLOB, String.class);

		// The map is shared by all instances through getPropertyClassMap, so it is wrapped to stop
		// callers from changing it.
		propertyClassMap = Collections.unmodifiableMap(_propertyClassMap);
	}

	/**
	 * Create a new CMObjectAccessor operating on the given Connection and with
	 * the given ObjectServer configuration.
	 * @param config a XMLAPIConfig, not null.
	 * @param client a XMLAPIClient, not null.
	 */
	public CMObjectAccessor(final XMLAPIConfig config, final XMLAPIClient client) {
		super(config, client);	
	}

	/**
	 * Constructs a CMObjectAccessor with the default config.
	 * @param client a XMLAPIClient, not null.
	 */
	public CMObjectAccessor(final XMLAPIClient client) {
		super(client);
	}

	@Override
	protected Map<String, Class<?>> getPropertyClassMap() {
		return propertyClassMap;
	}

	@Override
	public String getXMLName() {
		return XML_ELEMENT_OBJECT;
	}

	@Override
	public String getPrimaryKeyName() {
		return KEY_ID;
	}

	@Override
	protected Map<String, Object> getWhereHashForPrimaryKey(
			final String primaryKeyValue) {
		String primaryKeyName;
		// A value that parses as a long is taken as an object id (for example "2001"); anything
		// else, such as "/images/logo", is looked up as a path. A path made only of digits would
		// therefore be treated as an id.
		try {
			// The parsed value is discarded; the constructor is called only to see whether it
			// throws NumberFormatException.
			new Long(primaryKeyValue);
			primaryKeyName = this.getPrimaryKeyName();
		} catch (final NumberFormatException e) {
			// Check for path instead
			primaryKeyName = KEY_PATH;
		}

		// The resulting where hash selects the single object that every object command in this
		// class acts on.
		return getWhereHashForPrimaryKey(primaryKeyName, primaryKeyValue);
	}

	/**
	 * Take a object.
	 * @param objectId the Object id.
	 * @param comment an optional commit comment.
	 * @throws XMLAPIException if an error occurs.
	 */
	public void take(final String objectId, final String comment)
			throws XMLAPIException {
		applySimpleObjectCommand(objectId, CMD_TAKE, comment);
	}

	/**
	 * Edit a object.
	 * @param objectId the Object id.
	 * @param comment an optional commit comment.
	 * @throws XMLAPIException if an error occurs.
	 */
	public void edit(final String objectId, final String comment)
			throws XMLAPIException {
		applySimpleObjectCommand(objectId, CMD_EDIT, comment);
	}

	/**
	 * Add a comment to a workflow item.
	 * @param objectId the Object id.
	 * @param comment an optional commit comment.
	 * @throws XMLAPIException if an error occurs.
	 */
	public void addComment(final String objectId, final String comment)
			throws XMLAPIException {
		XMLAPIRequestPayload request = new XMLAPIRequestPayload(getConfig());
		Element commandElement = buildRequestForObjectCommand(request, objectId,
				CMD_ADD_COMMENT);

		// With a null comment the addComment command is sent with no content.
		if (comment != null) {
			XMLAPIEncoder.encodeString(comment, commandElement);
		}
		XMLAPIResponsePayload answer = performRemoteAction(request);

		// Used only to raise an exception when the server reports an error.
		getCodeElementFromResponse(answer);
		// response has ok-code
	}

	/**
	 * Get a List of allowed contentTypes to use for a object of the received
	 * objType.
	 *
	 * @param objectType the Object type.
	 * @return a List, can be empty.
	 * @throws XMLAPIException if an error occurs.
	 */
	public List getContentTypesForObjType(final String objectType)
			throws XMLAPIException {
		XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
		buildRequestForGetContentTypesForObjType(payload, objectType);

		XMLAPIResponsePayload responsePayload = performRemoteAction(payload);

		Element responseElement = processResponseContentTypes(responsePayload);

		return processXMLElementsForGetContentTypesForObjType(responseElement);
	}

	/**
	 * Build a request to get a List of allowed contentTypes to use for a object
	 * of the received objType..
	 *
	 * @param payload a XMLAPIRequestPayload, not null.
	 * @param objectType the Object-Type.
	 * @return a Element, not null.
	 */
	private Element buildRequestForGetContentTypesForObjType(
			final XMLAPIRequestPayload payload, final String objectType) {
		XMLAPIRequest request = payload.createAndRegisterRequest();

		Element commandElement = request.createAndRegisterElement(
				getXMLElementNameForCmd(CMD_GET_CONTENT_TYPES_FOR_OBJECT_TYPE));
		// The object type is sent as an attribute, not as an encoded child element like the
		// arguments of the other commands.
		commandElement.setAttribute(KEY_OBJ_TYPE, objectType);

		return commandElement;
	}

	private Element processResponseContentTypes(
			final XMLAPIResponsePayload response) throws XMLAPISyntaxException,
			XMLAPIServerAnswerException {

		// Throws XMLAPIServerAnswerException when the server reports an error, before any content
		// is read.
		XMLAPICode code = getCodeElementFromResponse(response);
		return processResponseContentTypes(code);

	}

	private Element processResponseContentTypes(final XMLAPICode code)
			throws XMLAPISyntaxException {

		// Works on a clone of the code element, so the response itself is left untouched.
		Element codeElementClone = code.getCodeElementClone();
		// The answer must contain the command's own element; otherwise an XMLAPISyntaxException is
		// thrown.
		return XMLAPIUtils.getExistingChild(
				codeElementClone,
				getXMLElementNameForCmd(CMD_GET_CONTENT_TYPES_FOR_OBJECT_TYPE));
	}

	private List processXMLElementsForGetContentTypesForObjType(
			final Element answerElement) throws XMLAPISyntaxException {

		// The list is decoded as it comes; an answer with no entries gives an empty list.
		return XMLAPIDecoder.decodeList(answerElement);
	}

	/**
	 * Copy a document into a new Parentfolder.
	 * @param objectId the id.
	 * @param parent a path.
	 * @param name a string.
	 * @return the new docId.
	 * @throws XMLAPIException if an error occurs.
	 */
	public String copy(final String objectId, final String parent,
			final String name)
			throws XMLAPIException {
		return copy(objectId, parent, name, false);
	}

	/**
	 * Copy a document into a new Parentfolder.
	 * @param objectId the id.
	 * @param parent a path.
	 * @param name a string.
	 * @param recursive should object recursively get copied
	 * @return the new docId.
	 * @throws XMLAPIException if an error occurs.
	 */
	public String copy(final String objectId, final String parent,
			final String name,
			final boolean recursive)
			throws XMLAPIException {

		XMLAPIRequestPayload request = new XMLAPIRequestPayload(getConfig());
		Element commandElement = buildRequestForObjectCommand(request,
				objectId, CMD_COPY);
		addXMLElementForCopy(commandElement, parent, name, recursive);

		XMLAPIResponsePayload result = performRemoteAction(request);
		// Throws if the server answers with an error, so copy never returns an id for a failed
		// copy.
		Element answerElement = processResponse(result);

		return processXMLElementsForCopy(answerElement);
	}

	@Override
	public Map create(Map<String, ? extends Object> settings) {
		// Objects must be created through create(String, String, String), because the server needs
		// the parent, the name and the object class.
		throw new UnsupportedOperationException();
	}

	/**
	 * Create a new object with a specified name below the given object.
	 * @param objectIdOrPath the objectId.
	 * @param name an objectName.
	 * @param objClassName the name of the objectClass.
	 * @return the generated id.
	 * @throws XMLAPIException if an error occurs.
	 */
	public String create(final String objectIdOrPath, final String name,
			final String objClassName) throws XMLAPIException {
		final XMLAPIRequestPayload request = new XMLAPIRequestPayload(getConfig());
		final Element commandElement =
				buildRequestForObjectCommand(request, objectIdOrPath,
				"create");

		// New elements must come from the command element's owner document, or appending them
		// would fail.
		final Document payload = commandElement.getOwnerDocument();

		// Add name element.
		Element element = payload.createElement(KEY_NAME);
		XMLAPIEncoder.encodeString(name, element);
		commandElement.appendChild(element);

		// Add objClass element.
		element = payload.createElement(KEY_OBJ_CLASS);
		XMLAPIEncoder.encodeString(objClassName, element);
		commandElement.appendChild(element);

		final XMLAPIResponsePayload payloadResponse =
				performRemoteAction(request);
		final Element answerElement = processResponse(payloadResponse);

		// The answer must contain an id child holding the new object's id; if it is missing, an
		// XMLAPISyntaxException is thrown.
		return XMLAPIDecoder.decodeString(XMLAPIUtils.getExistingChild(
				answerElement, KEY_ID));
	}

	/**
	 * Mirror a object into a new Parentfolder.
	 * @param objectId a documentId.
	 * @param parent a path.
	 * @param name a string.
	 * @return the new docId.
	 * @throws XMLAPIException if an error occurs.
	 */
	public String mirror(final String objectId, final String parent,
			final String name)
			throws XMLAPIException {

		XMLAPIRequestPayload request = new XMLAPIRequestPayload(getConfig());
		Element commandElement = buildRequestForObjectCommand(request,
				objectId, CMD_MIRROR);
		// A mirror sends the same parent and name elements as a copy but never the recursive flag.
		addXMLElementForCopy(commandElement, parent, name, false);

		XMLAPIResponsePayload result = performRemoteAction(request);
		Element answerElement = processResponse(result);

		return processXMLElementsForCopy(answerElement);
	}

	/**
	 * Move a object into a new Parentfolder.
	 * @param objectId the object id.
	 * @param parent a path.
	 * @throws XMLAPIException if an error occurs.
	 */
	public void move(final String objectId, final String parent)
			throws XMLAPIException {
		XMLAPIRequestPayload request = new XMLAPIRequestPayload(getConfig());
		// A move is sent as a set command that changes only the parent property of the object.
		Element commandElement = buildRequestForObjectCommand(request,
				objectId, "set");

		Element parentElement = request.createElement(KEY_PARENT);
		XMLAPIEncoder.encodeString(parent, parentElement);
		commandElement.appendChild(parentElement);

		XMLAPIResponsePayload result = performRemoteAction(request);
		// The answer carries nothing to read; the call only makes sure an error answer raises an
		// exception.
		getCodeElementFromResponse(result);
	}

	private void addXMLElementForCopy(final Element commandElement,
			final String parent,
			final String name,
			final boolean recursive) {

		Document payload = commandElement.getOwnerDocument();
		Element parentElement = payload.createElement(KEY_PARENT);
		Element nameElement = payload.createElement(KEY_NAME);

		// The parent element is added before the name element; the order is the same for copy and
		// mirror.
		XMLAPIEncoder.encodeString(parent, parentElement);
		commandElement.appendChild(parentElement);
		XMLAPIEncoder.encodeString(name, nameElement);
		commandElement.appendChild(nameElement);

		// The recursive element is left out when false, so the server's default applies rather
		// than an explicit false.
		if (recursive) {
			Element recursiveOptionElement = payload.createElement(
					KEY_RECURSIVE);
			XMLAPIEncoder.encodeBoolean(recursive, recursiveOptionElement);
			commandElement.appendChild(recursiveOptionElement);
		}
	}

	private String processXMLElementsForCopy(final Element answerElement)
			throws XMLAPISyntaxException {

		// Both copy and mirror expect the new object's id in an id child of the answer.
		return XMLAPIDecoder
				.decodeString(XMLAPIUtils.getExistingChild(answerElement,
				KEY_ID));
	}

	/**
	 * Every object command is one request made of a where element that selects the object by id or
	 * path, followed by the command element. The command element is returned so that callers can
	 * append arguments to it before sending.
	 */
	private Element buildRequestForObjectCommand(
			final XMLAPIRequestPayload request,
			final String objectIdOrPath, final String command) {
		// Each call registers a new request in the payload, so calling this in a loop sends
		// several commands in one round trip.
		XMLAPIRequest apiRequest = request.createAndRegisterRequest();

		buildWhereCommandElement(apiRequest, getXMLName(),
				getWhereHashForPrimaryKey(objectIdOrPath));

		return
			apiRequest.createAndRegisterElement(getXMLElementNameForCmd(command));
	}

	/**
	 * Shared by commands that take only an optional comment. A null comment sends no comment
	 * element at all, not an empty one.
	 */
	private void applySimpleObjectCommand(final String objectId,
			final String command, final String comment) throws XMLAPIException {
		XMLAPIRequestPayload request = new XMLAPIRequestPayload(getConfig());
		Element commandElement = buildRequestForObjectCommand(request, objectId,
				command);

		if (comment != null) {
			addXMLElementForApplySimpleObjectCommand(commandElement, comment);
		}
		XMLAPIResponsePayload answer = performRemoteAction(request);

		// Called only for its checks: it throws on an error answer, and the returned code is not
		// needed.
		getCodeElementFromResponse(answer);
		// response has ok-code
	}

	private void addXMLElementForApplySimpleObjectCommand(
			final Element commandElement, final String comment) {
		Document payload = commandElement.getOwnerDocument();
		Element commentElement = payload.createElement(KEY_COMMENT);
		XMLAPIEncoder.encodeString(comment, commentElement);
		commandElement.appendChild(commentElement);
	}

	/**
	 * Query the edit states of the given objects in one request.
	 * @param objectIds the objects to query.
	 * @return a Map of Maps.
	 * @throws XMLAPIException if a error occurs.
	 */
	public Map<String, Map<String, String>> getEditStates(
			final Collection<String> objectIds) throws XMLAPIException {
		XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());

		// One editState request per id is batched into a single payload. An empty collection sends
		// a payload with no requests.
		for (Iterator<String> i = objectIds.iterator(); i.hasNext(); ) {
			buildRequestForObjectCommand(payload, i.next(), CMD_EDIT_STATE);
		}
		XMLAPIResponsePayload responsePayload = performRemoteAction(payload);

		Map<String, Map<String, String>> result =
				new HashMap<String, Map<String, String>>();
		XMLAPICode responseCode;
		String objectId;
		Iterator<String> i = objectIds.iterator();
		// Responses are paired with ids by position: the j-th response belongs to the j-th id of
		// the same iteration order used to build the requests. This relies on the collection
		// iterating in the same order twice and on the server answering once per request in order.
		for (int j = 0; j < responsePayload.getNumberOfResponses(); j++) {
			objectId = i.next();
			try {
				responseCode = getCodeElementFromResponse(
					responsePayload.getResponseByIndex(j));
			} catch (XMLAPIServerAnswerException e) {
				continue;
			}
			// only successful responses carry an edit state
			if (responseCode.getStatusCode() == CODE_STATUS_OK) {
				result.put(objectId, XMLAPIDecoder.decodeMap(
					XMLAPIUtils.getExistingChild(
						responseCode.getCodeElementClone(),
						getXMLElementNameForCmd(CMD_EDIT_STATE))));
			}
		}

		return result;
	}

	/**
	 * The XML API offers a repairLinks method.
	 * This method will repair the links for the
	 * object identified by objectId.
	 *
	 * @param objectIds Identifier for the objects to fix their links.
	 * @param oldDestinationUrl The URL to be changed.
	 * @param newDestinationUrl The URL to get in place.
	 * @return a Map with object ids as keys and Collections of String errors.
	 * @throws XMLAPIException if a error occurs.
	 */
	public Map<String, Collection<String>> repairLinks(
			final Collection<String> objectIds, final String oldDestinationUrl,
			final String newDestinationUrl) throws XMLAPIException {
		XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());

		// Both URLs are sent as attributes on every repairLinks command, one command per id, all
		// in one payload.
		for (Iterator<String> i = objectIds.iterator(); i.hasNext(); ) {
			Element commandElement = buildRequestForObjectCommand(
				payload, i.next(), CMD_REPAIR_LINKS);
			commandElement.setAttribute(
				"oldDestinationUrl", oldDestinationUrl);
			commandElement.setAttribute(
				"newDestinationUrl", newDestinationUrl);
		}
		XMLAPIResponsePayload responsePayload = performRemoteAction(payload);

		Map<String, Collection<String>> result =
				new HashMap<String, Collection<String>>();
		// As in getEditStates, the j-th response is matched to the j-th id by iteration order, so
		// the collection must yield the same order on both passes.
		Iterator<String> i = objectIds.iterator();
		for (int j = 0; j < responsePayload.getNumberOfResponses(); j++) {
			String objectId = i.next();
			// A server error for one object is caught and recorded rather than thrown, so one bad
			// id does not stop the others. Only ids that failed appear in the map; an empty map
			// means every repair succeeded.
			try {
				getCodeElementFromResponse(
					responsePayload.getResponseByIndex(j));
			} catch (XMLAPIServerAnswerException e) {
				// The map value holds the server's error messages for that object.
				result.put(objectId, e.getCode().getErrorStack()
					.getErrorMessages());
			}
		}

		return result;
	}
}
