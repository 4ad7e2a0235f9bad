/*
 * STAND-IN: the cm-request commands of the CMS stand-in (CmsServer), computed from the request
 * and the store: <entity>-where/-get/-set/-create/-delete for every entity of the store, and the
 * systemConfig/userConfig commands getTexts, getElements and getAll. A get answers a requested
 * element with child elements from the rows its value refers to (a table's refs, or a list whose
 * child element names a table), so a get of objects also answers their contents and children.
 */
package com.belbelio.stubs.cms;

import com.belbelio.stubs.cms.CmsServer.CmsCommand;
import com.belbelio.stubs.cms.CmsServer.CmsError;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
     * or a List of Strings answered as listitems.
     */
    interface Computed {
        Object value(CmsStore store, Map<String, Node> row, Element requested);
    }

    /** The fields that hold dates. */
    private static final List<String> DATES = java.util.Arrays.asList("lastChanged", "validFrom", "validUntil");

    private final Map<String, Computed> _computed = new HashMap<String, Computed>();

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
        }
        server.registerCommand("userConfig-getAll", commands::getAll);
        server.registerCommand("obj-create", commands::createObject);
        server.registerCommand("content-resolveRefs", commands::resolveRefs);
    }

    private CmsCommands() {
        _computed.put("userProxy.hasPassword", (store, row, requested) -> bool(
            requested.getAttribute("password").equals(CmsStore.text(row.get("password")))));
        _computed.put("userProxy.hasGlobalPermission", (store, row, requested) -> bool(
            items(row.get("globalPermissions")).contains(requested.getAttribute("permission"))));
        _computed.put("obj.path", (store, row, requested) -> path(store.getTable("obj"), row));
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
                    Node value = value(request.getStore(), table, row, condition);
                    String wanted = condition.getTextContent();
                    matches &= CmsStore.text(value).equals(wanted) || items(value).contains(wanted);
                }
                if (matches) {
                    hits.add(row);
                }
            }
        }
        request.select(hits);
    }

    private void get(Element command, CmsRequest request) {
        CmsStore.Table table = table(command, request);
        List<Map<String, Node>> rows = request.getSelection() != null ? request.getSelection() : table.rows;
        if (rows.isEmpty()) {
            request.addCode(CmsServer.CODE_NO_ENTRIES_FOUND, "no entries found");
        }
        for (Map<String, Node> row : rows) {
            Element entity = Xml.add(request.addOk(), entity(command));
            for (Element requested : Xml.children(command, null)) {
                answer(request.getStore(), table, row, requested, entity);
            }
        }
    }

    /**
     * Answers a requested element with the attributes it was asked with. With child elements it
     * is answered from the rows its value refers to: per key of the list when its child element
     * names a table (<code>&lt;children&gt;&lt;obj&gt;&lt;id/&gt;...</code>), or from the row a
     * field of the table's refs refers to (<code>&lt;editedContent&gt;&lt;title/&gt;...</code>).
     */
    private void answer(CmsStore store, CmsStore.Table table, Map<String, Node> row, Element requested,
            Element parent) {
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

    /** Creates a row; after a where command the selected row becomes its parent. */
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
            if (CmsStore.text(row.get(table.key)).length() == 0) {
                row.put(table.key, storedText(request.getStore(), table.key, table.nextKey()));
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

    /** Resolves the references of the selected contents; the stand-in's contents hold none. */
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

    /** Field names carry the language of the lang attribute: "title.de". */
    private static String fieldName(Element field) {
        String lang = field.getAttribute("lang");
        return lang.length() == 0 ? field.getTagName() : field.getTagName() + "." + lang;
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
            if (value instanceof List) {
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

    private static Node storedText(CmsStore store, String name, String text) {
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
    private static List<String> items(Node list) {
        List<String> items = new ArrayList<String>();
        for (Element item : Xml.children(list, "listitem")) {
            items.add(item.getTextContent());
        }
        return items;
    }

    private static String bool(boolean b) {
        return b ? "1" : "0";
    }

    private static List<Map<String, Node>> children(CmsStore.Table table, String id) {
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
