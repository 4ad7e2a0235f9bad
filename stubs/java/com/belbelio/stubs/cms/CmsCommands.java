/*
 * STAND-IN: the cm-request commands of the CMS stand-in (CmsServer), computed from the request
 * and the store: <entity>-where/-get/-set/-create/-delete for every entity of the store, and the
 * systemConfig/userConfig commands getTexts, getElements and getAll.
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

    /** A field value computed from the row and the requested element (its attributes). */
    interface Computed {
        String value(CmsStore store, Map<String, Node> row, Element requested);
    }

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
    }

    private CmsCommands() {
        _computed.put("userProxy.hasPassword", (store, row, requested) -> bool(
            requested.getAttribute("password").equals(CmsStore.text(row.get("password")))));
        _computed.put("userProxy.hasGlobalPermission", (store, row, requested) -> bool(
            items(row.get("globalPermissions")).contains(requested.getAttribute("permission"))));
        _computed.put("obj.path", (store, row, requested) -> path(store.getTable("obj"), row));
        _computed.put("obj.hasChildren", (store, row, requested) -> bool(
            !children(store.getTable("obj"), CmsStore.text(row.get("id"))).isEmpty()));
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
                Element out = Xml.add(entity, requested.getTagName());
                if (requested.hasAttribute("lang")) {
                    out.setAttribute("lang", requested.getAttribute("lang"));
                }
                Node value = table.hidden.contains(requested.getTagName())
                    ? null : value(request.getStore(), table, row, requested);
                copyValue(value, out);
            }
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
    private void create(Element command, CmsRequest request) throws CmsError {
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

    private Node value(CmsStore store, CmsStore.Table table, Map<String, Node> row, Element requested) {
        Computed computed = _computed.get(table.name + "." + requested.getTagName());
        if (computed != null) {
            return storedText(store, requested.getTagName(), computed.value(store, row, requested));
        }
        return row.get(fieldName(requested));
    }

    /** Copies a value as sent; a value streamed (encoding="stream") is read from its blob. */
    private static Node stored(CmsStore store, Element field) {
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
