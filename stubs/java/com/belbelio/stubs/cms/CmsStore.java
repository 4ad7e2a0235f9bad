/*
 * STAND-IN store of the CMS stand-in (CmsServer): the entities, the system and user config and
 * the blobs, held in memory and seeded from the data file (stubs/data/cms-data.xml).
 */
package com.belbelio.stubs.cms;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Entities are maps of field name to value element (the value encoded as on the wire:
 * text, <code>listitem</code>s, <code>dictitem</code>s). Each <code>&lt;table&gt;</code> of the
 * data file holds the rows of one kind of entity and is addressed by every name of its
 * <code>entities</code> attribute (e.g. <code>userProxy</code> and <code>user</code>). A table may
 * give <code>&lt;defaults&gt;</code>, the values of the fields a row leaves out, and
 * <code>refs</code>, the fields whose value is the key of a row of another table
 * (<code>refs="editedContent=content"</code>).
 */
public class CmsStore {

    /** The rows of one kind of entity. */
    public static class Table {
        public final String name;
        public final String key;
        public final List<String> hidden;
        public final List<Map<String, Node>> rows = new ArrayList<Map<String, Node>>();
        public final Map<String, Node> defaults = new HashMap<String, Node>();
        /** Field name to the name of the table its value is a key of. */
        public final Map<String, String> refs = new HashMap<String, String>();

        Table(String name, String key, List<String> hidden) {
            this.name = name;
            this.key = key;
            this.hidden = hidden;
        }

        public synchronized Map<String, Node> find(String keyValue) {
            for (Map<String, Node> row : rows) {
                if (keyValue.equals(text(row.get(key)))) {
                    return row;
                }
            }
            return null;
        }

        /** The key value after the largest numeric one, for rows created without a key. */
        public synchronized String nextKey() {
            long max = 0;
            for (Map<String, Node> row : rows) {
                try {
                    max = Math.max(max, Long.parseLong(text(row.get(key))));
                } catch (NumberFormatException e) {
                    // not a numeric key
                }
            }
            return String.valueOf(max + 1);
        }
    }

    public static class Blob {
        public final byte[] data;
        public final String contentType;

        Blob(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    private final Document _document;
    private final Map<String, Table> _tables = new HashMap<String, Table>();
    private final Element _systemConfig;
    private final Map<String, Element> _userConfigs = new HashMap<String, Element>();
    private final Map<String, Blob> _blobs = new HashMap<String, Blob>();
    private int _blobCount;

    public CmsStore(File dataFile) throws Exception {
        _document = Xml.parse(dataFile);
        Element root = _document.getDocumentElement();
        for (Element tableElement : Xml.children(root, "table")) {
            String[] names = tableElement.getAttribute("entities").split(" ");
            Table table = new Table(names[0], tableElement.getAttribute("key"),
                Arrays.asList(tableElement.getAttribute("hidden").split(" ")));
            for (Element field : Xml.children(Xml.child(tableElement, "defaults"), null)) {
                table.defaults.put(field.getTagName(), field);
            }
            for (String ref : tableElement.getAttribute("refs").split(" ")) {
                if (ref.indexOf('=') > 0) {
                    table.refs.put(ref.substring(0, ref.indexOf('=')), ref.substring(ref.indexOf('=') + 1));
                }
            }
            for (Element rowElement : Xml.children(tableElement, "row")) {
                Map<String, Node> row = new LinkedHashMap<String, Node>();
                for (Element field : Xml.children(rowElement, null)) {
                    row.put(field.getTagName(), field);
                }
                table.rows.add(row);
            }
            for (String name : names) {
                _tables.put(name, table);
            }
        }
        _systemConfig = Xml.child(root, "systemConfig");
        for (Element userConfig : Xml.children(root, "userConfig")) {
            _userConfigs.put(userConfig.getAttribute("login"), Xml.child(userConfig, null));
        }
    }

    /** The document the stored value elements belong to; new values are imported into it. */
    public Document getDocument() {
        return _document;
    }

    public Table getTable(String entity) {
        return _tables.get(entity);
    }

    /** The root of the system config tree (its children are the first key parts). */
    public Element getSystemConfig() {
        return _systemConfig;
    }

    /** The config root of the user, created empty on first use. */
    public synchronized Element getUserConfig(String login) {
        Element config = _userConfigs.get(login);
        if (config == null) {
            config = _document.createElement("configuration");
            _userConfigs.put(login, config);
        }
        return config;
    }

    /**
     * Finds the element at a dotted key below the root: each part names a child element, or
     * gives its index when the parent has <code>type="list"</code>. The empty key is the root.
     */
    public static Element configElement(Element root, String key) {
        Element element = root;
        for (String part : key.length() == 0 ? new String[0] : key.split("\\.")) {
            if (element == null) {
                return null;
            }
            List<Element> children = Xml.children(element, "list".equals(element.getAttribute("type"))
                ? null : part);
            int index = "list".equals(element.getAttribute("type")) ? Integer.parseInt(part) : 0;
            element = index < children.size() ? children.get(index) : null;
        }
        return element;
    }

    public synchronized String putBlob(byte[] data, String contentType) {
        String ticket = Long.toHexString(System.nanoTime()) + "x" + (++_blobCount);
        _blobs.put(ticket, new Blob(data, contentType));
        return ticket;
    }

    public synchronized Blob getBlob(String ticket) {
        return _blobs.get(ticket);
    }

    /**
     * A date value in the form the client decodes (XMLAPIDecoder): the ISO form yyyyMMddHHmmss
     * (GMT) and the forms formatted for the user and the system ("yyyy-MM-dd HH:mm").
     */
    public Element date(String name, String iso) {
        String formatted = iso.substring(0, 4) + "-" + iso.substring(4, 6) + "-" + iso.substring(6, 8)
            + " " + iso.substring(8, 10) + ":" + iso.substring(10, 12);
        Element value = _document.createElement(name);
        Xml.add(value, "isoDateTime", iso);
        Xml.add(value, "userConfigFormattedTime", formatted);
        Xml.add(value, "systemConfigFormattedTime", formatted);
        return value;
    }

    public Element date(String name, Date date) {
        return date(name, iso().format(date));
    }

    /** The form "yyyyMMddHHmmss" (GMT) of dates in the XML API. */
    public static SimpleDateFormat iso() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyyMMddHHmmss");
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        return iso;
    }

    /** The text of a value, of a date its ISO form. */
    public static String plain(Node value) {
        Element iso = Xml.child(value, "isoDateTime");
        return text(iso != null ? iso : value);
    }

    /** The text of a value element ("" for none). */
    public static String text(Node value) {
        return value == null ? "" : value.getTextContent();
    }
}
