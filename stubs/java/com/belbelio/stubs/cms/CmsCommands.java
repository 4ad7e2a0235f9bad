/*
 * STAND-IN: the cm-request commands of the CMS stand-in (CmsServer), computed from the request
 * and the store: <entity>-where/-get/-set/-create/-delete for every entity of the store, and the
 * systemConfig/userConfig commands getTexts, getElements and getAll. A get answers a requested
 * element with child elements from the rows its value refers to (a table's refs, or a list whose
 * child element names a table), so a get of objects also answers their contents and children.
 * Further commands act on users, groups, config, the licence manager, custom commands, jobs and
 * more.
 */
package com.belbelio.stubs.cms;

import com.belbelio.stubs.cms.CmsServer.CmsCommand;
import com.belbelio.stubs.cms.CmsServer.CmsError;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Adds a command: <code>server.registerCommand("obj-copy", handler)</code>. Adds a field that is
 * computed instead of stored: an entry in {@link #_computed} under "table.field".
 */
public class CmsCommands {

    /**
     * A field value computed from the row and the requested element (its attributes): a String,
     * a List of Strings answered as listitems, an element whose content is answered, or null for
     * none (answered as an unknown field).
     */
    interface Computed {
        Object value(CmsStore store, Map<String, Node> row, Element requested);
    }

    /** The fields that hold dates. */
    private static final List<String> DATES = java.util.Arrays.asList("lastChanged", "validFrom", "validUntil");

    private final Map<String, Computed> _computed = new HashMap<String, Computed>();
    private static final int CODE_INVALID_VALUE = 50001;
    private static final int CODE_NAME_ALREADY_EXISTS = 55006;
    private static final int CODE_ATTRIBUTE_NOT_FOUND = 60025;
    private static final int CODE_NO_LICENSE = 85001;
    /** The link checker's state: running, and since when (null: never started). */
    private boolean _linkCheckerRunning;
    private Date _linkCheckerStartedAt;

    static void register(CmsServer server) {
        final CmsCommands commands = new CmsCommands();
        server.registerCommand("-where", commands::where);
        server.registerCommand("-get", commands::get);
        server.registerCommand("-set", commands::set);
        server.registerCommand("-create", commands::create);
        server.registerCommand("-delete", commands::delete);
        for (String config : new String[] {"systemConfig", "userConfig"}) {
            server.registerCommand(config + "-getTexts", commands::getTexts);
            server.registerCommand(config + "-getElements", commands::getElements);
            server.registerCommand(config + "-getKeys", CmsCommands::getKeys);
            server.registerCommand(config + "-getCounts", CmsCommands::getCounts);
            server.registerCommand(config + "-getAttributes", CmsCommands::getAttributes);
            server.registerCommand(config + "-parseInputDate", CmsCommands::parseInputDate);
            server.registerCommand(config + "-formatDateTime", CmsCommands::formatDateTime);
        }
        server.registerCommand("userConfig-getAll", commands::getAll);
        server.registerCommand("obj-create", commands::createObject);
        server.registerCommand("content-resolveRefs", commands::resolveRefs);
        server.registerCommand("systemConfig-installedLanguages", (command, request) -> answerItems(command,
            request, items(configElement(command, request, "installedLanguages"))));
        server.registerCommand("userConfig-setTexts", CmsCommands::setConfig);
        server.registerCommand("userConfig-setElements", CmsCommands::setConfig);
        server.registerCommand("userConfig-setAttributes", CmsCommands::setConfig);
        server.registerCommand("userConfig-removeKeys", CmsCommands::setConfig);
        server.registerCommand("-addUsers", CmsCommands::members);
        server.registerCommand("-removeUsers", CmsCommands::members);
        server.registerCommand("-addToGroups", CmsCommands::members);
        server.registerCommand("-removeFromGroups", CmsCommands::members);
        server.registerCommand("-grantGlobalPermissions", listChange("globalPermissions", true));
        server.registerCommand("-revokeGlobalPermissions", listChange("globalPermissions", false));
        server.registerCommand("-addEnumValues", listChange("values", true));
        server.registerCommand("-removeEnumValues", listChange("values", false));
        server.registerCommand("-addAttributes", listChange("attributes", true));
        server.registerCommand("-removeAttributes", listChange("attributes", false));
        server.registerCommand("attributeGroup-moveAttribute", CmsCommands::moveAttribute);
        server.registerCommand("attributeGroup-moveToIndex", CmsCommands::moveToIndex);
        server.registerCommand("-types", (command, request) -> {
            List<String> types = new ArrayList<String>();
            for (Map<String, Node> type : request.getStore().getTable("attributeType").rows) {
                if (Arrays.asList(CmsStore.text(type.get("entities")).split(" ")).contains(entity(command))) {
                    types.add(CmsStore.text(type.get("name")));
                }
            }
            answerItems(command, request, types);
        });
        server.registerCommand("-description", CmsCommands::description);
        server.registerCommand("systemConfig-validTimeZones", (command, request) ->
            answerItems(command, request, Arrays.asList(TimeZone.getAvailableIDs())));
        server.registerCommand("systemConfig-validInputCharsets", (command, request) ->
            answerItems(command, request, new ArrayList<String>(Charset.availableCharsets().keySet())));
        server.registerCommand("obj-contentTypesForObjType", (command, request) ->
            objTypeItems(command, request, "contentTypes"));
        server.registerCommand("objClass-goodAvailableBlobEditorsForObjType", (command, request) ->
            objTypeItems(command, request, "goodAvailableBlobEditors"));
        server.registerCommand("attribute-getValidEditFieldKeys", CmsCommands::editFieldKeys);
        server.registerCommand("licenseManager-checkLicense", (command, request) -> {
            throw new CmsError(CODE_NO_LICENSE, "no licence for " + command.getAttribute("appName") + " "
                + command.getAttribute("version"));
        });
        server.registerCommand("licenseManager-license", CmsCommands::license);
        server.registerCommand("licenseManager-logout", (command, request) -> {
            String login = command.hasAttribute("login") ? command.getAttribute("login") : request.getLogin();
            if (request.getStore().getTable("userProxy").find(login) == null) {
                throw new CmsError(CmsServer.CODE_NO_ENTRIES_FOUND, "no user " + login);
            }
            request.addOk();
        });
        server.registerCommand("customCommand-execute", CmsCommands::customCommand);
        server.registerCommand("app-get", CmsCommands::app);
        server.registerCommand("app-authCode", (command, request) ->
            Xml.add(request.addOk(), command.getTagName(), server.token(request.getLogin())));
        server.registerCommand("app-removeInUserTmpDir", (command, request) -> {
            CmsStore.Table files = request.getStore().getTable("tmpFile");
            synchronized (files) {
                if (!files.rows.remove(files.find(request.getLogin() + "/" + command.getAttribute("path")))) {
                    throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no file " + command.getAttribute("path"));
                }
            }
            request.addOk();
        });
        for (String cmd : new String[] {"index", "get", "put", "delete"}) {
            server.registerCommand("contentService-" + cmd, CmsCommands::contentService);
        }
        for (String cmd : new String[] {"exec", "cancel", "listQueue", "getOutput", "getLogEntry"}) {
            server.registerCommand("job-" + cmd, CmsCommands::job);
        }
        for (String cmd : new String[] {"get", "start", "stop"}) {
            server.registerCommand("linkChecker-" + cmd, commands::linkChecker);
        }
        for (String cmd : new String[] {"define", "delete", "list"}) {
            server.registerCommand("reminder-" + cmd, CmsCommands::reminder);
        }
    }

    private CmsCommands() {
        _computed.put("userProxy.hasPassword", (store, row, requested) -> bool(
            requested.getAttribute("password").equals(CmsStore.text(row.get("password")))));
        // a user has the global permissions granted to it and to its groups
        _computed.put("userProxy.hasGlobalPermission", (store, row, requested) -> {
            List<String> granted = items(row.get("globalPermissions"));
            for (String group : items(row.get("groups"))) {
                Map<String, Node> groupRow = store.getTable("groupProxy").find(group);
                granted.addAll(items(groupRow != null ? groupRow.get("globalPermissions") : null));
            }
            return bool(granted.contains(requested.getAttribute("permission")));
        });
        // whether the user owns the user or group named by the attribute "login"
        _computed.put("userProxy.isOwnerOf", (store, row, requested) -> {
            Map<String, Node> owned = store.getTable("userProxy").find(requested.getAttribute("login"));
            owned = owned != null ? owned : store.getTable("groupProxy").find(requested.getAttribute("login"));
            return owned == null ? null : bool(CmsStore.text(owned.get("owner")).equals(CmsStore.text(row.get("login"))));
        });
        for (String groups : new String[] {"groupProxy", "secondaryGroupProxy"}) {
            _computed.put(groups + ".hasGlobalPermission", (store, row, requested) -> bool(
                items(row.get("globalPermissions")).contains(requested.getAttribute("permission"))));
        }
        // the value of the parameter of the attribute's edit field spec
        _computed.put("attribute.editField", (store, row, requested) -> {
            for (Element item : Xml.children(row.get("editFieldSpec"), "dictitem")) {
                if (CmsStore.text(Xml.child(item, "key")).equals(requested.getAttribute("parameter"))) {
                    return CmsStore.text(Xml.child(item, "value"));
                }
            }
            return null;
        });
        _computed.put("attribute.values", (store, row, requested) -> enumValues(store, row));
        // an object class has the attribute groups that name it, in the order of their index
        _computed.put("objClass.attributeGroups", (store, row, requested) ->
            keys(store.getTable("attributeGroup"), attributeGroups(store, CmsStore.text(row.get("name")))));
        _computed.put("attributeGroup.isEmpty", (store, row, requested) -> bool(items(row.get("attributes")).isEmpty()));
        _computed.put("job.isQueued", (store, row, requested) -> bool(
            !"0".equals(CmsStore.text(field(store.getTable("job"), row, "queuePos")))));
        _computed.put("job.lastLogEntry", (store, row, requested) -> lastLogEntry(store, row));
        for (String part : new String[] {"Start", "End", "Result"}) {
            _computed.put("job.lastExec" + part, (store, row, requested) -> {
                Element value = Xml.child(lastLogEntry(store, row), "exec" + part);
                return value != null ? value : storedText(store, "exec" + part, "");
            });
        }
        _computed.put("obj.path", (store, row, requested) -> path(store.getTable("obj"), row));
        _computed.put("obj.visiblePath", _computed.get("obj.path"));
        _computed.put("obj.hasChildren", (store, row, requested) -> bool(
            !children(store.getTable("obj"), CmsStore.text(row.get("id"))).isEmpty()));
        _computed.put("obj.ids", (store, row, requested) -> CmsStore.text(row.get("id")));
        _computed.put("obj.children", (store, row, requested) ->
            keys(store.getTable("obj"), children(store.getTable("obj"), CmsStore.text(row.get("id")))));
        _computed.put("obj.objectsToRoot", (store, row, requested) -> objectsToRoot(store.getTable("obj"), row));
        // the type of an object is the one of its object class
        _computed.put("obj.objType", (store, row, requested) -> {
            Map<String, Node> objClass = store.getTable("objClass").find(CmsStore.text(row.get("objClass")));
            return CmsStore.text(objClass != null ? objClass.get("objType") : row.get("objType"));
        });
        _computed.put("obj.validObjClasses", (store, row, requested) -> objClasses(store,
            (String) _computed.get("obj.objType").value(store, row, requested)));
        _computed.put("obj.validCreateObjClasses", (store, row, requested) -> objClasses(store, null));
        // the groups of a permission (permissionRead, ...) named by the attribute "permission"
        _computed.put("obj.permission", (store, row, requested) ->
            items(field(store.getTable("obj"), row, requested.getAttribute("permission"))));
        _computed.put("obj.permissionGrantedTo", (store, row, requested) -> {
            Map<String, Node> user = store.getTable("userProxy").find(requested.getAttribute("user"));
            List<String> groups = items(field(store.getTable("obj"), row, requested.getAttribute("permission")));
            groups.retainAll(items(user != null ? user.get("groups") : null));
            return bool(user != null && ("1".equals(CmsStore.text(user.get("isSuperUser"))) || !groups.isEmpty()));
        });
        _computed.put("content.displayTitle", (store, row, requested) -> CmsStore.text(row.get("title")));
        // a content has the attributes of its object's class
        _computed.put("content.externalAttrNames", (store, row, requested) -> {
            Map<String, Node> obj = store.getTable("obj").find(CmsStore.text(row.get("objectId")));
            Map<String, Node> objClass = obj == null ? null : store.getTable("objClass").find(CmsStore.text(obj.get("objClass")));
            return items(objClass == null ? null : objClass.get("attributes"));
        });
    }

    // ---- entities

    private void where(Element command, CmsRequest request) {
        CmsStore.Table table = table(command, request);
        List<Map<String, Node>> hits = new ArrayList<Map<String, Node>>();
        synchronized (table) {
            for (Map<String, Node> row : table.rows) {
                boolean matches = true;
                for (Element condition : Xml.children(command, null)) {
                    // userText and groupText search the texts of all fields
                    boolean search = condition.getTagName().matches("(user|group)Text");
                    Node value = search ? searchText(request.getStore(), table, row)
                        : value(request.getStore(), table, row, condition);
                    matches &= matches(search ? "contains" : condition.getAttribute("op"), value, condition.getTextContent());
                }
                if (matches) {
                    hits.add(row);
                }
            }
        }
        request.select(hits);
    }

    /** Whether a value or one of its listitems is the wanted text, or contains or starts with it without case. */
    private static boolean matches(String op, Node value, String wanted) {
        List<String> texts = items(value);
        texts.add(CmsStore.text(value));
        for (String text : texts) {
            String lower = text.toLowerCase();
            if ("contains".equals(op) ? lower.contains(wanted.toLowerCase())
                    : "startsWith".equals(op) ? lower.startsWith(wanted.toLowerCase()) : text.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the fields of a row, but its hidden ones, a line each. */
    private static Node searchText(CmsStore store, CmsStore.Table table, Map<String, Node> row) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Node> field : row.entrySet()) {
            text.append(table.hidden.contains(field.getKey()) ? "" : CmsStore.text(field.getValue()) + "\n");
        }
        return storedText(store, "text", text.toString());
    }

    private void get(Element command, CmsRequest request) throws CmsError {
        CmsStore.Table table = table(command, request);
        List<Map<String, Node>> rows = request.getSelection() != null ? request.getSelection() : table.rows;
        if (rows.isEmpty()) {
            request.addCode(CmsServer.CODE_NO_ENTRIES_FOUND, "no entries found");
        }
        // answered when all are, since a field the store does not know answers an error instead
        List<Element> entities = new ArrayList<Element>();
        for (Map<String, Node> row : rows) {
            Element entity = request.getDocument().createElement(entity(command));
            for (Element requested : Xml.children(command, null)) {
                answer(request.getStore(), table, row, requested, entity);
            }
            entities.add(entity);
        }
        for (Element entity : entities) {
            request.addOk().appendChild(entity);
        }
    }

    /**
     * Answers a requested element with the attributes it was asked with. With child elements it
     * is answered from the rows its value refers to: per key of the list when its child element
     * names a table (<code>&lt;children&gt;&lt;obj&gt;&lt;id/&gt;...</code>), or from the row a
     * field of the table's refs refers to (<code>&lt;editedContent&gt;&lt;title/&gt;...</code>).
     */
    private void answer(CmsStore store, CmsStore.Table table, Map<String, Node> row, Element requested,
            Element parent) throws CmsError {
        Element out = Xml.add(parent, requested.getTagName());
        NamedNodeMap attributes = requested.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            out.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        Node value = table.hidden.contains(requested.getTagName()) ? null : value(store, table, row, requested);
        // the values of a content's attributes are typed by their attribute
        Map<String, Node> attribute = "content".equals(table.name)
            ? store.getTable("attribute").find(requested.getTagName().replace(".displayValue", "")) : null;
        if (attribute != null) {
            out.setAttribute("type", CmsStore.text(attribute.get("type")));
        } else if (value == null && !table.hidden.contains(requested.getTagName())
                && !known(table, requested.getTagName().replace(".displayValue", ""))) {
            throw new CmsError(CODE_ATTRIBUTE_NOT_FOUND, "no field " + requested.getTagName() + " in " + table.name);
        }
        Element nested = Xml.child(requested, null);
        CmsStore.Table listed = nested == null ? null : store.getTable(nested.getTagName());
        String ref = table.refs.get(requested.getTagName());
        if (listed != null) {
            List<String> keys = items(value);
            if (keys.isEmpty() && CmsStore.text(value).length() > 0) {
                keys.add(CmsStore.text(value));
            }
            for (String key : keys) {
                Map<String, Node> item = listed.find(key);
                if (item != null) {
                    Element itemOut = Xml.add(out, nested.getTagName());
                    for (Element field : Xml.children(nested, null)) {
                        answer(store, listed, item, field, itemOut);
                    }
                }
            }
        } else if (nested != null && ref != null) {
            Map<String, Node> referred = store.getTable(ref).find(CmsStore.text(value));
            for (Element field : referred == null ? new ArrayList<Element>() : Xml.children(requested, null)) {
                answer(store, store.getTable(ref), referred, field, out);
            }
        } else {
            copyValue(value, out);
        }
    }

    private void set(Element command, CmsRequest request) throws CmsError {
        CmsStore.Table table = table(command, request);
        synchronized (table) {
            for (Map<String, Node> row : selected(command, request)) {
                for (Element field : Xml.children(command, null)) {
                    row.put(fieldName(field), stored(request.getStore(), field));
                }
            }
        }
        request.addOk();
    }

    private void delete(Element command, CmsRequest request) throws CmsError {
        CmsStore.Table table = table(command, request);
        synchronized (table) {
            table.rows.removeAll(selected(command, request));
        }
        request.addOk();
    }

    /**
     * Creates a row; after a where command the selected row becomes its parent. A key "id" is
     * given by the store, any other key by the request, and it must be new.
     */
    private Map<String, Node> create(Element command, CmsRequest request) throws CmsError {
        CmsStore.Table table = table(command, request);
        Map<String, Node> row = new LinkedHashMap<String, Node>();
        for (Element field : Xml.children(command, null)) {
            row.put(fieldName(field), stored(request.getStore(), field));
        }
        synchronized (table) {
            if (request.getSelection() != null) {
                Map<String, Node> parent = selected(command, request).get(0);
                row.put("parent", storedText(request.getStore(), "parent", CmsStore.text(parent.get(table.key))));
            }
            String key = CmsStore.text(row.get(table.key));
            if (key.length() == 0 && !table.key.equals("id")) {
                throw new CmsError(CODE_INVALID_VALUE, "no " + table.key + " given");
            } else if (key.length() == 0) {
                row.put(table.key, storedText(request.getStore(), table.key, table.nextKey()));
            } else if (table.find(key) != null) {
                throw new CmsError(CODE_NAME_ALREADY_EXISTS, table.key + " " + key + " already exists");
            }
            // a created user joins the members of its group
            if (table.name.equals("userProxy") && CmsStore.text(row.get("defaultGroup")).length() > 0) {
                member(request.getStore(), CmsStore.text(row.get("defaultGroup")), row, true);
            }
            table.rows.add(row);
        }
        Element entity = Xml.add(request.addOk(), entity(command));
        Xml.add(entity, table.key, CmsStore.text(row.get(table.key)));
        return row;
    }

    /**
     * Creates an object and its edited content: titled with the object's name, of the first
     * content type of its object class, with the MIME type the system config gives that type.
     */
    private void createObject(Element command, CmsRequest request) throws CmsError {
        CmsStore store = request.getStore();
        Map<String, Node> obj = create(command, request);
        Map<String, Node> objClass = store.getTable("objClass").find(CmsStore.text(obj.get("objClass")));
        List<String> contentTypes = items(objClass != null ? objClass.get("contentTypes") : null);
        String contentType = contentTypes.isEmpty() ? "" : contentTypes.get(0);
        Element mimeType = contentType.length() == 0 ? null
            : CmsStore.configElement(store.getSystemConfig(), "content.mimeTypes." + contentType);
        CmsStore.Table contents = store.getTable("content");
        Map<String, Node> content = new LinkedHashMap<String, Node>();
        synchronized (contents) {
            content.put("id", storedText(store, "id", contents.nextKey()));
            content.put("objectId", storedText(store, "objectId", CmsStore.text(obj.get("id"))));
            content.put("title", storedText(store, "title", CmsStore.text(obj.get("name"))));
            content.put("contentType", storedText(store, "contentType", contentType));
            content.put("mimeType", storedText(store, "mimeType", CmsStore.text(mimeType)));
            content.put("lastChanged", store.date("lastChanged", new java.util.Date()));
            content.put("editor", storedText(store, "editor", request.getLogin()));
            content.put("isEdited", storedText(store, "isEdited", "1"));
            contents.rows.add(content);
        }
        obj.put("editedContent", storedText(store, "editedContent", CmsStore.text(content.get("id"))));
    }

    /** Resolves the references of the selected contents; their links are resolved when they are set. */
    private void resolveRefs(Element command, CmsRequest request) throws CmsError {
        selected(command, request);
        request.addOk();
    }

    // ---- config

    private void getTexts(Element command, CmsRequest request) throws CmsError {
        answerList(command, request, false);
    }

    private void getElements(Element command, CmsRequest request) throws CmsError {
        answerList(command, request, true);
    }

    /** Answers the text, or the XML, of the config element of each key listed in the command. */
    private static void answerList(Element command, CmsRequest request, boolean xml) throws CmsError {
        List<String> values = new ArrayList<String>();
        for (String key : items(command)) {
            Element element = configElement(command, request, key);
            values.add(xml ? Xml.toString(element) : CmsStore.text(element));
        }
        Element result = Xml.add(request.addOk(), command.getTagName());
        for (String value : values) {
            Xml.add(result, "listitem", value);
        }
    }

    /** The whole config of the user named by the login attribute, or of the logged-in user. */
    private void getAll(Element command, CmsRequest request) {
        String login = command.hasAttribute("login") ? command.getAttribute("login") : request.getLogin();
        Xml.add(request.addOk(), command.getTagName(),
            Xml.toString(request.getStore().getUserConfig(login)));
    }

    private static Element configElement(Element command, CmsRequest request, String key) throws CmsError {
        Element root = entity(command).equals("systemConfig") ? request.getStore().getSystemConfig()
            : request.getStore().getUserConfig(command.hasAttribute("login")
                ? command.getAttribute("login") : request.getLogin());
        Element element = CmsStore.configElement(root, key);
        if (element == null) {
            throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no config entry " + key);
        }
        return element;
    }

    // ---- users, groups, config, licence manager, custom commands, ...

    private static void answerItems(Element command, CmsRequest request, List<String> items) {
        Element result = Xml.add(request.addOk(), command.getTagName());
        for (String item : items) {
            Xml.add(result, "listitem", item);
        }
    }

    /** The names of the children (in a list: their indexes) of the config elements of the keys. */
    private static void getKeys(Element command, CmsRequest request) throws CmsError {
        List<String> keys = new ArrayList<String>();
        for (String key : items(command)) {
            Element element = configElement(command, request, key);
            List<Element> children = Xml.children(element, null);
            for (int i = 0; i < children.size(); i++) {
                keys.add("list".equals(element.getAttribute("type")) ? String.valueOf(i) : children.get(i).getTagName());
            }
        }
        answerItems(command, request, keys);
    }

    private static void getCounts(Element command, CmsRequest request) throws CmsError {
        List<String> counts = new ArrayList<String>();
        for (String key : items(command)) {
            counts.add(String.valueOf(Xml.children(configElement(command, request, key), null).size()));
        }
        answerItems(command, request, counts);
    }

    /** The values of the XML attributes named of the config element of the key, or all their names. */
    private static void getAttributes(Element command, CmsRequest request) throws CmsError {
        Element element = configElement(command, request, CmsStore.text(Xml.child(command, "key")));
        Element names = Xml.child(command, "attributeNames");
        List<String> values = new ArrayList<String>();
        for (int i = 0; names == null && i < element.getAttributes().getLength(); i++) {
            values.add(element.getAttributes().item(i).getNodeName());
        }
        for (String name : items(names)) {
            values.add(element.getAttribute(name));
        }
        answerItems(command, request, values);
    }

    /** The date format of the user's config (dateTimeFormat), else of the system's preferences. */
    private static SimpleDateFormat dateFormat(CmsRequest request, boolean ofUser) {
        Element format = ofUser
            ? CmsStore.configElement(request.getStore().getUserConfig(request.getLogin()), "dateTimeFormat") : null;
        format = format != null ? format
            : CmsStore.configElement(request.getStore().getSystemConfig(), "userManagement.preferences.dateTimeFormat");
        SimpleDateFormat dateFormat = new SimpleDateFormat(CmsStore.text(format));
        dateFormat.setLenient(false);
        return dateFormat;
    }

    /** Adds a date as XMLAPIDecoder reads it: the ISO form, formatted for the user and the system. */
    private static Element calendar(CmsRequest request, Element out, Date date) {
        Xml.add(out, "isoDateTime", CmsStore.iso().format(date));
        Xml.add(out, "userConfigFormattedTime", dateFormat(request, true).format(date));
        Xml.add(out, "systemConfigFormattedTime", dateFormat(request, false).format(date));
        return out;
    }

    /** Reads a date typed in the user's format. */
    private static void parseInputDate(Element command, CmsRequest request) throws CmsError {
        try {
            Date date = dateFormat(request, true).parse(command.getTextContent());
            calendar(request, Xml.add(request.addOk(), command.getTagName()), date);
        } catch (ParseException e) {
            throw new CmsError(CODE_INVALID_VALUE, "not a date: " + command.getTextContent());
        }
    }

    /** Formats an ISO date in the user's format. */
    private static void formatDateTime(Element command, CmsRequest request) throws CmsError {
        try {
            String formatted = dateFormat(request, true).format(CmsStore.iso().parse(command.getTextContent()));
            Xml.add(request.addOk(), command.getTagName(), formatted);
        } catch (ParseException e) {
            throw new CmsError(CODE_INVALID_VALUE, "not an ISO date: " + command.getTextContent());
        }
    }

    /**
     * Changes the config of the user of the login attribute, or of the logged-in user: setTexts,
     * setElements (XML texts; the key "" is the whole config), setAttributes, removeKeys.
     */
    private static void setConfig(Element command, CmsRequest request) throws CmsError {
        Element root = request.getStore().getUserConfig(command.hasAttribute("login")
            ? command.getAttribute("login") : request.getLogin());
        String name = command.getTagName();
        synchronized (request.getStore()) {
            for (String key : name.endsWith("-removeKeys") ? items(command) : new ArrayList<String>()) {
                Element element = CmsStore.configElement(root, key);
                if (element != null && element != root) {
                    element.getParentNode().removeChild(element);
                }
            }
            for (Element item : Xml.children(name.endsWith("-setAttributes") ? null : command, "dictitem")) {
                Element element = createConfigElement(root, CmsStore.text(Xml.child(item, "key")));
                String value = CmsStore.text(Xml.child(item, "value"));
                if (name.endsWith("-setTexts")) {
                    element.setTextContent(value);
                } else {
                    replaceContent(element, value);
                }
            }
            if (name.endsWith("-setAttributes")) {
                Element element = createConfigElement(root, CmsStore.text(Xml.child(command, "key")));
                for (Element item : Xml.children(Xml.child(command, "attributes"), "dictitem")) {
                    element.setAttribute(CmsStore.text(Xml.child(item, "key")), CmsStore.text(Xml.child(item, "value")));
                }
            }
        }
        request.addOk();
    }

    /** The config element at the key, created with its parents where missing. */
    private static Element createConfigElement(Element root, String key) {
        Element element = root;
        for (String part : key.length() == 0 ? new String[0] : key.split("\\.")) {
            Element child = CmsStore.configElement(element, part);
            element = child != null ? child
                : Xml.add(element, "list".equals(element.getAttribute("type")) ? "listitem" : part);
        }
        return element;
    }

    /** Replaces the attributes and children of the element with those of the XML text. */
    private static void replaceContent(Element element, String xml) throws CmsError {
        Element parsed;
        try {
            parsed = Xml.parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
        } catch (Exception e) {
            throw new CmsError(CODE_INVALID_VALUE, "no XML: " + e.getMessage());
        }
        while (element.getFirstChild() != null) {
            element.removeChild(element.getFirstChild());
        }
        while (element.getAttributes().getLength() > 0) {
            element.removeAttribute(element.getAttributes().item(0).getNodeName());
        }
        copyValue(parsed, element);
    }

    /** Adds users to the selected groups or groups to the selected users (addUsers, addToGroups), or removes them. */
    private static void members(Element command, CmsRequest request) throws CmsError {
        CmsStore store = request.getStore();
        boolean toGroups = command.getTagName().endsWith("Groups");
        synchronized (store) {
            for (Map<String, Node> row : selected(command, request)) {
                for (String item : items(command)) {
                    Map<String, Node> user = toGroups ? row : store.getTable("userProxy").find(item);
                    if (user == null) {
                        throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no user " + item);
                    }
                    member(store, toGroups ? item : CmsStore.text(row.get("name")), user,
                        command.getTagName().contains("-add"));
                }
            }
        }
        Xml.add(request.addOk(), entity(command));
    }

    /** Adds the user to the members of the group and the group to the groups of the user, or removes them. */
    private static void member(CmsStore store, String group, Map<String, Node> user, boolean add) throws CmsError {
        Map<String, Node> groupRow = store.getTable("groupProxy").find(group);
        if (groupRow == null) {
            throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no group " + group);
        }
        changeItem(listField(store, groupRow, "users"), CmsStore.text(user.get("login")), add);
        changeItem(listField(store, user, "groups"), group, add);
    }

    /** A command that adds its listitems to a list field of the selected rows, or removes them. */
    private static CmsCommand listChange(String field, boolean add) {
        return (command, request) -> {
            synchronized (request.getStore()) {
                for (Map<String, Node> row : selected(command, request)) {
                    Element list = field.equals("values") ? enumValues(request.getStore(), row)
                        : listField(request.getStore(), row, field);
                    for (String item : items(command)) {
                        changeItem(list, item, add);
                    }
                }
            }
            Xml.add(request.addOk(), entity(command));
        };
    }

    /** The list element of a field of the row, created empty if the row holds none. */
    private static Element listField(CmsStore store, Map<String, Node> row, String field) {
        if (!row.containsKey(field)) {
            row.put(field, storedText(store, field, ""));
        }
        return (Element) row.get(field);
    }

    private static void changeItem(Element list, String item, boolean add) {
        for (Element listitem : Xml.children(list, "listitem")) {
            if (listitem.getTextContent().equals(item)) {
                list.removeChild(listitem);
            }
        }
        if (add) {
            Xml.add(list, "listitem", item);
        }
    }

    /** The enum values of an attribute: the values of its edit field spec, else its field "values". */
    private static Element enumValues(CmsStore store, Map<String, Node> row) {
        for (Element item : Xml.children(row.get("editFieldSpec"), "dictitem")) {
            if (CmsStore.text(Xml.child(item, "key")).equals("values")) {
                return Xml.child(item, "value");
            }
        }
        return listField(store, row, "values");
    }

    /** The attribute groups of an object class, in the order of their index. */
    private static List<Map<String, Node>> attributeGroups(CmsStore store, String objClass) {
        List<Map<String, Node>> groups = new ArrayList<Map<String, Node>>();
        for (Map<String, Node> group : store.getTable("attributeGroup").rows) {
            if (objClass.equals(CmsStore.text(group.get("objClass")))) {
                groups.add(group);
            }
        }
        groups.sort(Comparator.comparing(group -> Integer.valueOf(CmsStore.text(group.get("index")))));
        return groups;
    }

    /** The number in the element "index" of the command, from 0 to max. */
    private static int index(Element command, int max) throws CmsError {
        String index = CmsStore.text(Xml.child(command, "index"));
        if (!index.matches("\\d+") || Integer.parseInt(index) > max) {
            throw new CmsError(CODE_INVALID_VALUE, "no index from 0 to " + max + ": " + index);
        }
        return Integer.parseInt(index);
    }

    private static void moveAttribute(Element command, CmsRequest request) throws CmsError {
        String attribute = CmsStore.text(Xml.child(command, "attribute"));
        synchronized (request.getStore()) {
            for (Map<String, Node> group : selected(command, request)) {
                Element list = listField(request.getStore(), group, "attributes");
                if (!items(list).contains(attribute)) {
                    throw new CmsError(CODE_ATTRIBUTE_NOT_FOUND, "no attribute " + attribute + " in the group");
                }
                changeItem(list, attribute, false);
                List<Element> items = Xml.children(list, "listitem");
                int index = index(command, items.size());
                list.insertBefore(storedText(request.getStore(), "listitem", attribute),
                    index < items.size() ? items.get(index) : null);
            }
        }
        Xml.add(request.addOk(), entity(command));
    }

    /** Moves the selected attribute group to an index among the groups of its object class. */
    private static void moveToIndex(Element command, CmsRequest request) throws CmsError {
        synchronized (request.getStore()) {
            Map<String, Node> group = selected(command, request).get(0);
            List<Map<String, Node>> groups = attributeGroups(request.getStore(), CmsStore.text(group.get("objClass")));
            groups.remove(group);
            groups.add(index(command, groups.size()), group);
            for (int i = 0; i < groups.size(); i++) {
                groups.get(i).put("index", storedText(request.getStore(), "index", String.valueOf(i)));
            }
        }
        Xml.add(request.addOk(), entity(command));
    }

    /** Describes the selected row: its fields but the hidden ones, "field: text" a line each. */
    private static void description(Element command, CmsRequest request) throws CmsError {
        CmsStore.Table table = table(command, request);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Node> field : selected(command, request).get(0).entrySet()) {
            List<String> items = items(field.getValue());
            text.append(table.hidden.contains(field.getKey()) ? "" : field.getKey() + ": "
                + (items.isEmpty() ? CmsStore.text(field.getValue()) : String.join(", ", items)) + "\n");
        }
        Xml.add(request.addOk(), entity(command), text.toString());
    }

    /** The items of a list field of the object classes of the object type of the attribute "objType", each once. */
    private static void objTypeItems(Element command, CmsRequest request, String field) throws CmsError {
        CmsStore.Table objClasses = request.getStore().getTable("objClass");
        List<String> names = objClasses(request.getStore(), command.getAttribute("objType"));
        if (names.isEmpty()) {
            throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no object type " + command.getAttribute("objType"));
        }
        List<String> values = new ArrayList<String>();
        for (String name : names) {
            for (String item : items(field(objClasses, objClasses.find(name), field))) {
                if (!values.contains(item)) {
                    values.add(item);
                }
            }
        }
        answerItems(command, request, values);
    }

    /** The keys of the edit field specs of the attributes of the type of the attribute "type". */
    private static void editFieldKeys(Element command, CmsRequest request) throws CmsError {
        String type = command.getAttribute("type");
        if (request.getStore().getTable("attributeType").find(type) == null) {
            throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no attribute type " + type);
        }
        List<String> keys = new ArrayList<String>();
        for (Map<String, Node> attribute : request.getStore().getTable("attribute").rows) {
            for (Element item : Xml.children(type.equals(CmsStore.text(attribute.get("type")))
                    ? attribute.get("editFieldSpec") : null, "dictitem")) {
                String key = CmsStore.text(Xml.child(item, "key"));
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        answerItems(command, request, keys);
    }

    /** The licensed applications of the store (table licenseManager). */
    private static void license(Element command, CmsRequest request) {
        Element license = Xml.add(request.addOk(), command.getTagName());
        for (Map<String, Node> row : request.getStore().getTable("licenseManager").rows) {
            dict(Xml.add(license, "application"), row);
        }
    }

    /**
     * Runs a custom command of the system config (gui.customCommands): its output is its template
     * with {login} and the arguments {0}, {1}, ... put in (a map argument as "key=value, ...").
     * A wizard command (isSynchronous) answers the output, a classic one the path of its stream.
     */
    private static void customCommand(Element command, CmsRequest request) throws CmsError {
        String name = CmsStore.text(Xml.child(command, "command"));
        Element definition = CmsStore.configElement(request.getStore().getSystemConfig(), "gui.customCommands." + name);
        if (name.length() == 0 || definition == null) {
            throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no custom command " + name);
        }
        String output = CmsStore.text(Xml.child(definition, "output")).replace("{login}", request.getLogin());
        List<Element> arguments = Xml.children(Xml.child(command, "arguments"), "listitem");
        for (int i = 0; i < arguments.size(); i++) {
            StringBuilder map = new StringBuilder();
            for (Element item : Xml.children(arguments.get(i), "dictitem")) {
                map.append(map.length() > 0 ? ", " : "").append(CmsStore.text(Xml.child(item, "key")))
                    .append('=').append(CmsStore.text(Xml.child(item, "value")));
            }
            output = output.replace("{" + i + "}", map.length() > 0 ? map.toString() : arguments.get(i).getTextContent());
        }
        Xml.add(request.addOk(), command.getTagName(), Xml.child(command, "isSynchronous") != null ? output
            : "/stream/" + request.getStore().putBlob(output.getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8"));
    }

    /** Answers the server's time zone and time. */
    private static void app(Element command, CmsRequest request) throws CmsError {
        for (Element requested : Xml.children(command, null)) {
            if (!requested.getTagName().matches("timeZone|now")) {
                throw new CmsError(CODE_ATTRIBUTE_NOT_FOUND, "no field " + requested.getTagName() + " in app");
            }
        }
        Element result = Xml.add(request.addOk(), command.getTagName());
        for (Element requested : Xml.children(command, null)) {
            Element out = Xml.add(result, requested.getTagName());
            if (requested.getTagName().equals("now")) {
                calendar(request, out, new Date());
            } else {
                out.setTextContent(TimeZone.getDefault().getID());
            }
        }
    }

    /**
     * The content service, by path and edited="true|false": index (the paths of the objects with
     * such a content), get (its blob), put (the blob of the ticket into it), delete (drops it from
     * the object). Data travel as stream tickets.
     */
    private static void contentService(Element command, CmsRequest request) throws CmsError {
        CmsStore store = request.getStore();
        CmsStore.Table objects = store.getTable("obj");
        String kind = Boolean.parseBoolean(command.getAttribute("edited")) ? "editedContent" : "releasedContent";
        String path = command.getAttribute("path");
        Map<String, Node> obj = null;
        StringBuilder index = new StringBuilder();
        for (Map<String, Node> row : objects.rows) {
            index.append(CmsStore.text(row.get(kind)).length() > 0 ? path(objects, row) + "\n" : "");
            obj = path(objects, row).equals(path) ? row : obj;
        }
        if (command.getTagName().endsWith("-index")) {
            Xml.add(request.addOk(), command.getTagName(),
                store.putBlob(index.toString().getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8"));
            return;
        }
        Map<String, Node> content = obj == null ? null : store.getTable("content").find(CmsStore.text(obj.get(kind)));
        if (content == null) {
            throw new CmsError(obj == null ? CmsServer.CODE_OBJECT_NOT_FOUND : kind.equals("editedContent") ? 60029 : 60026,
                "no " + (obj == null ? "object" : kind) + " at " + path);
        }
        if (command.getTagName().endsWith("-get")) {
            Xml.add(request.addOk(), command.getTagName(), store.putBlob(
                CmsStore.text(content.get("blob")).getBytes(StandardCharsets.UTF_8), CmsStore.text(content.get("mimeType"))));
            return;
        }
        CmsStore.Blob blob = store.getBlob(command.getAttribute("ticketId"));
        if (command.getTagName().endsWith("-delete")) {
            obj.remove(kind);
        } else if (blob == null) {
            throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no ticket " + command.getAttribute("ticketId"));
        } else {
            content.put("blob", storedText(store, "blob", new String(blob.data, StandardCharsets.UTF_8)));
        }
        request.addOk();
    }

    private static int queuePos(Map<String, Node> job) {
        String pos = CmsStore.text(job.get("queuePos"));
        return pos.length() == 0 ? 0 : Integer.parseInt(pos);
    }

    /** The last entry of the log of a job, or an empty element. */
    private static Element lastLogEntry(CmsStore store, Map<String, Node> job) {
        List<Element> entries = Xml.children(job.get("logEntries"), "logEntry");
        return entries.isEmpty() ? (Element) storedText(store, "logEntry", "") : entries.get(entries.size() - 1);
    }

    /**
     * The job queue and log: exec queues the selected job, cancel takes it out of the queue,
     * listQueue answers the queued jobs, getOutput and getLogEntry the entry of its log with the id.
     */
    private static void job(Element command, CmsRequest request) throws CmsError {
        CmsStore.Table jobs = request.getStore().getTable("job");
        String name = command.getTagName();
        synchronized (jobs) {
            List<Map<String, Node>> queue = new ArrayList<Map<String, Node>>();
            for (Map<String, Node> job : jobs.rows) {
                if (queuePos(job) > 0) {
                    queue.add(job);
                }
            }
            queue.sort(Comparator.comparing(CmsCommands::queuePos));
            if (name.endsWith("-listQueue")) {
                answerItems(command, request, keys(jobs, queue));
                return;
            }
            Map<String, Node> job = selected(command, request).get(0);
            if (name.endsWith("-exec") || name.endsWith("-cancel")) {
                if (name.endsWith("-cancel")) {
                    queue.remove(job);
                    job.put("queuePos", storedText(request.getStore(), "queuePos", "0"));
                } else if (!queue.contains(job)) {
                    queue.add(job);
                }
                for (int i = 0; i < queue.size(); i++) {
                    queue.get(i).put("queuePos", storedText(request.getStore(), "queuePos", String.valueOf(i + 1)));
                }
                request.addOk();
                return;
            }
            Element entry = null;
            for (Element logEntry : Xml.children(job.get("logEntries"), "logEntry")) {
                entry = CmsStore.text(Xml.child(logEntry, "logEntryId")).equals(command.getAttribute("id")) ? logEntry : entry;
            }
            if (entry == null) {
                throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no log entry " + command.getAttribute("id"));
            }
            Element result = Xml.add(request.addOk(), name);
            if (name.endsWith("-getOutput")) {
                result.setTextContent(CmsStore.text(Xml.child(entry, "output")));
            } else {
                copyValue(entry, result);
            }
        }
    }

    /**
     * The link checker over the external URLs of the table linkChecker: get answers its status,
     * the counts of the URLs (all, checked), its start and the unreachable ones (no HTTP 2xx).
     */
    private void linkChecker(Element command, CmsRequest request) throws CmsError {
        CmsStore.Table urls = request.getStore().getTable("linkChecker");
        if (!command.getTagName().endsWith("-get")) {
            _linkCheckerRunning = command.getTagName().endsWith("-start");
            _linkCheckerStartedAt = _linkCheckerRunning ? new Date() : _linkCheckerStartedAt;
            request.addOk();
            return;
        }
        for (Element requested : Xml.children(command, null)) {
            if (!requested.getTagName().matches("status|count|checkedCount|startedAt|unreachableUrls")) {
                throw new CmsError(CODE_ATTRIBUTE_NOT_FOUND, "no field " + requested.getTagName() + " in linkChecker");
            }
        }
        Element result = Xml.add(request.addOk(), command.getTagName());
        int checked = 0;
        Element unreachable = request.getStore().getDocument().createElement("unreachableUrls");
        for (Map<String, Node> url : urls.rows) {
            checked += url.containsKey("lastChecked") ? 1 : 0;
            if (url.containsKey("lastChecked") && !CmsStore.text(url.get("httpCode")).startsWith("2")) {
                dict(Xml.add(unreachable, "listitem"), url);
            }
        }
        for (Element requested : Xml.children(command, null)) {
            Element out = Xml.add(result, requested.getTagName());
            String field = requested.getTagName();
            if (field.equals("startedAt") && _linkCheckerStartedAt != null) {
                calendar(request, out, _linkCheckerStartedAt);
            } else if (field.equals("unreachableUrls")) {
                copyValue(unreachable, out);
            } else if (!field.equals("startedAt")) {
                out.setTextContent(field.equals("status") ? (_linkCheckerRunning ? "running" : "idle")
                    : String.valueOf(field.equals("count") ? urls.rows.size() : checked));
            }
        }
    }

    /**
     * Reminders, one per object: define (replaces the object's reminder), delete, and list those
     * of the user, group, object and dates (from, until) the command's attributes name.
     */
    private static void reminder(Element command, CmsRequest request) throws CmsError {
        CmsStore store = request.getStore();
        CmsStore.Table reminders = store.getTable("reminder");
        String objectId = CmsStore.text(Xml.child(command, "objectId"));
        Map<String, Node> reminder = new LinkedHashMap<String, Node>();
        if (command.getTagName().endsWith("-define")) {
            for (Element field : Xml.children(command, null)) {
                reminder.put(field.getTagName(), stored(store, field));
            }
            try {
                reminder.put("from", calendar(request, store.getDocument().createElement("from"),
                    CmsStore.iso().parse(CmsStore.text(reminder.get("from")))));
            } catch (ParseException e) {
                throw new CmsError(CODE_INVALID_VALUE, "not an ISO date: " + CmsStore.text(reminder.get("from")));
            }
            if (store.getTable("obj").find(objectId) == null) {
                throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no object " + objectId);
            }
        }
        synchronized (reminders) {
            if (command.getTagName().endsWith("-list")) {
                Element result = Xml.add(request.addOk(), command.getTagName());
                for (Map<String, Node> row : reminders.rows) {
                    String from = CmsStore.text(Xml.child(row.get("from"), "isoDateTime"));
                    Map<String, Node> obj = store.getTable("obj").find(CmsStore.text(row.get("objectId")));
                    if ((!command.hasAttribute("user") || items(row.get("users")).contains(command.getAttribute("user")))
                            && (!command.hasAttribute("group") || items(row.get("groups")).contains(command.getAttribute("group")))
                            && (!command.hasAttribute("objectId") || CmsStore.text(row.get("objectId")).equals(command.getAttribute("objectId")))
                            && from.compareTo(command.getAttribute("from")) >= 0
                            && (!command.hasAttribute("until") || from.compareTo(command.getAttribute("until")) <= 0)) {
                        Map<String, Node> fields = new LinkedHashMap<String, Node>(row);
                        fields.put("path", storedText(store, "path", obj == null ? "" : path(store.getTable("obj"), obj)));
                        fields.put("objectType", storedText(store, "objectType", obj == null ? "" : CmsStore.text(obj.get("objType"))));
                        dict(Xml.add(result, "listitem"), fields);
                    }
                }
                return;
            }
            reminders.rows.remove(reminders.find(objectId));
            if (!reminder.isEmpty()) {
                reminders.rows.add(reminder);
            }
        }
        request.addOk();
    }

    /** Adds the fields as the dictitems of a map. */
    private static void dict(Element out, Map<String, Node> fields) {
        for (Map.Entry<String, Node> field : fields.entrySet()) {
            Element item = Xml.add(out, "dictitem");
            Xml.add(item, "key", field.getKey());
            copyValue(field.getValue(), Xml.add(item, "value"));
        }
    }

    // ---- helpers

    private static String entity(Element command) {
        return command.getTagName().substring(0, command.getTagName().lastIndexOf('-'));
    }

    private static CmsStore.Table table(Element command, CmsRequest request) {
        return request.getStore().getTable(entity(command));
    }

    private static List<Map<String, Node>> selected(Element command, CmsRequest request) throws CmsError {
        if (request.getSelection() == null || request.getSelection().isEmpty()) {
            throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no " + entity(command) + " selected");
        }
        return request.getSelection();
    }

    /**
     * Field names carry the language of the lang attribute: "title.de"; a
     * <code>&lt;permission permission="X"&gt;</code> is the field X.
     */
    private static String fieldName(Element field) {
        String lang = field.getAttribute("lang");
        String name = field.getTagName().equals("permission") && field.hasAttribute("permission")
            ? field.getAttribute("permission") : field.getTagName();
        return lang.length() == 0 ? name : name + "." + lang;
    }

    /**
     * The value of a requested field: computed, stored (in the requested language, else without
     * one), the value of the field it is the display value of (<code>abstract.displayValue</code>),
     * or the table's default.
     */
    private Node value(CmsStore store, CmsStore.Table table, Map<String, Node> row, Element requested) {
        String name = requested.getTagName();
        Computed computed = _computed.get(table.name + "." + name);
        if (computed != null) {
            Object value = computed.value(store, row, requested);
            if (value == null || value instanceof Node) {
                return (Node) value;
            } else if (value instanceof List) {
                Element list = store.getDocument().createElement(name);
                for (Object item : (List<?>) value) {
                    Xml.add(list, "listitem", (String) item);
                }
                return list;
            }
            return storedText(store, name, (String) value);
        }
        Node value = row.get(fieldName(requested));
        if (value == null && name.endsWith(".displayValue")) {
            name = name.substring(0, name.length() - ".displayValue".length());
        }
        return value != null ? value : field(table, row, name);
    }

    /** Whether a row of the table, its defaults or its refs hold the field. */
    private static boolean known(CmsStore.Table table, String name) {
        synchronized (table) {
            for (Map<String, Node> row : table.rows) {
                if (row.containsKey(name)) {
                    return true;
                }
            }
        }
        return table.defaults.containsKey(name) || table.refs.containsKey(name);
    }

    /** A stored field of the row, or the table's default. */
    private static Node field(CmsStore.Table table, Map<String, Node> row, String name) {
        return row.containsKey(name) ? row.get(name) : table.defaults.get(name);
    }

    /**
     * Copies a value as sent; a value streamed (encoding="stream") is read from its blob, a date
     * sent in its ISO form is stored as a date.
     */
    private static Node stored(CmsStore store, Element field) {
        if (DATES.contains(field.getTagName()) && field.getTextContent().matches("\\d{14}")) {
            return store.date(field.getTagName(), field.getTextContent());
        }
        if ("stream".equals(field.getAttribute("encoding"))) {
            CmsStore.Blob blob = store.getBlob(field.getTextContent());
            return storedText(store, field.getTagName(),
                blob == null ? "" : new String(blob.data, StandardCharsets.UTF_8));
        }
        return store.getDocument().importNode(field, true);
    }

    static Node storedText(CmsStore store, String name, String text) {
        Element element = store.getDocument().createElement(name);
        element.setTextContent(text);
        return element;
    }

    private static void copyValue(Node value, Element out) {
        if (value == null) {
            return;
        }
        NamedNodeMap attributes = value.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            if (!"lang".equals(name)) {
                out.setAttribute(name, attributes.item(i).getNodeValue());
            }
        }
        for (Node child = value.getFirstChild(); child != null; child = child.getNextSibling()) {
            out.appendChild(out.getOwnerDocument().importNode(child, true));
        }
    }

    /** The texts of the listitems of a list value. */
    static List<String> items(Node list) {
        List<String> items = new ArrayList<String>();
        for (Element item : Xml.children(list, "listitem")) {
            items.add(item.getTextContent());
        }
        return items;
    }

    private static String bool(boolean b) {
        return b ? "1" : "0";
    }

    static List<Map<String, Node>> children(CmsStore.Table table, String id) {
        List<Map<String, Node>> children = new ArrayList<Map<String, Node>>();
        synchronized (table) {
            for (Map<String, Node> row : table.rows) {
                if (id.equals(CmsStore.text(row.get("parent")))) {
                    children.add(row);
                }
            }
        }
        return children;
    }

    /** The keys of the rows. */
    private static List<String> keys(CmsStore.Table table, List<Map<String, Node>> rows) {
        List<String> keys = new ArrayList<String>();
        for (Map<String, Node> row : rows) {
            keys.add(CmsStore.text(row.get(table.key)));
        }
        return keys;
    }

    /** The ids of the objects from the root down to the object. */
    private static List<String> objectsToRoot(CmsStore.Table table, Map<String, Node> row) {
        String parentId = CmsStore.text(row.get("parent"));
        Map<String, Node> parent = parentId.length() == 0 ? null : table.find(parentId);
        List<String> ids = parent == null ? new ArrayList<String>() : objectsToRoot(table, parent);
        ids.add(CmsStore.text(row.get("id")));
        return ids;
    }

    /** The names of the enabled object classes, of the given object type or of all (null). */
    private static List<String> objClasses(CmsStore store, String objType) {
        List<Map<String, Node>> rows = new ArrayList<Map<String, Node>>();
        CmsStore.Table table = store.getTable("objClass");
        synchronized (table) {
            for (Map<String, Node> row : table.rows) {
                if ("1".equals(CmsStore.text(field(table, row, "isEnabled")))
                        && (objType == null || objType.equals(CmsStore.text(row.get("objType"))))) {
                    rows.add(row);
                }
            }
        }
        return keys(table, rows);
    }

    /** The path of an object: the names from the root ("/") down, e.g. "/images/logo". */
    private static String path(CmsStore.Table table, Map<String, Node> row) {
        String parentId = CmsStore.text(row.get("parent"));
        Map<String, Node> parent = parentId.length() == 0 ? null : table.find(parentId);
        if (parent == null) {
            return "/";
        }
        String parentPath = path(table, parent);
        return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + CmsStore.text(row.get("name"));
    }
}
