/*
 * STAND-IN: the object, content, link, task and workflow commands of the CMS stand-in (CmsServer)
 * that act beyond the generic entity commands (CmsCommands), computed from the request and the
 * store: the workflow actions change an object's state as its workflow (table "workflow") defines,
 * give tasks (table "task") and write a log entry (table "logEntry"); a copy or a mirror makes a
 * new object row; a content loads a blob, gets links (table "link"), is exported for debugging or
 * previewed.
 */
package com.belbelio.stubs.cms;

import com.belbelio.stubs.cms.CmsServer.CmsError;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The states of an object: edited (it has an edited content, given to its editor), committed
 * (the edited content waits for its signatures and release) and released (it has a released
 * content); an action the state does not allow is refused with {@link #CODE_ACTION_NOT_ALLOWED}.
 * A workflow's edit groups are the groups "forward" gives the edited content to in turn (the
 * content's nextEditGroup); its signature definitions name the groups that sign a committed
 * content in turn (nextSignGroup) before it may be released. Without a workflow an editor
 * releases the edited content directly. Every action drops the object's tasks and gives the new
 * ones: an edit task to the receiver of give, forward and reject, a sign task to the next
 * signing group.
 */
public class CmsWorkflow {

    public static final int CODE_LINK_NOT_FOUND = 60010;
    public static final int CODE_ACTION_NOT_ALLOWED = 60020;
    public static final int CODE_CONTENT_NOT_FOUND = 60029;

    private static final String[] ACTIONS = {"edit", "take", "give", "forward", "commit", "sign",
        "reject", "release", "revert", "unrelease"};

    static void register(CmsServer server) {
        final CmsWorkflow workflow = new CmsWorkflow();
        for (String action : ACTIONS) {
            server.registerCommand("obj-" + action, workflow::action);
        }
        server.registerCommand("obj-addComment", workflow::addComment);
        server.registerCommand("obj-copy", workflow::copy);
        server.registerCommand("obj-mirror", workflow::copy);
        server.registerCommand("obj-editState", workflow::editState);
        server.registerCommand("obj-repairLinks", workflow::repairLinks);
        server.registerCommand("obj-generatePreview", workflow::preview);
        server.registerCommand("content-load", workflow::load);
        server.registerCommand("content-addLinkTo", workflow::addLinkTo);
        server.registerCommand("content-debugExport", workflow::debugExport);
        server.registerCommand("link-set", workflow::setLink);
        server.registerCommand("task-where", workflow::whereTask);
        server.registerCommand("task-listOverview", workflow::listOverview);
    }

    /** An object row with its edited and released contents and its workflow (null: none). */
    private static final class Obj {
        final Map<String, Node> row;
        final Map<String, Node> edited;
        final Map<String, Node> released;
        final Map<String, Node> workflow;

        Obj(CmsStore store, Map<String, Node> row) {
            this.row = row;
            edited = store.getTable("content").find(text(row.get("editedContent")));
            released = store.getTable("content").find(text(row.get("releasedContent")));
            workflow = store.getTable("workflow").find(text(row.get("workflowName")));
        }

        String id() {
            return text(row.get("id"));
        }

        boolean committed() {
            return edited != null && "1".equals(text(edited.get("isCommitted")));
        }

        boolean editedBy(String login) {
            return edited != null && login.equals(text(edited.get("editor")));
        }

        String next(String group) {
            return edited == null ? "" : text(edited.get(group));
        }

        List<String> editGroups() {
            return items(workflow == null ? null : workflow.get("editGroups"));
        }

        /** The groups that sign in turn: the second item of each signature definition. */
        List<String> signers() {
            List<String> groups = new ArrayList<String>();
            for (Element definition : Xml.children(workflow == null ? null : workflow.get("signatureDefs"), "listitem")) {
                groups.add(items(definition).get(1));
            }
            return groups;
        }
    }

    // ---- workflow actions

    private synchronized void action(Element command, CmsRequest request) throws CmsError {
        String action = command.getTagName().substring("obj-".length());
        CmsStore store = request.getStore();
        String login = request.getLogin();
        for (Map<String, Node> row : selected(request, CmsServer.CODE_OBJECT_NOT_FOUND, "object")) {
            Obj obj = new Obj(store, row);
            if (!allowed(store, action, obj, login)) {
                throw new CmsError(CODE_ACTION_NOT_ALLOWED, action + " is not allowed for object " + obj.id());
            }
            String contentId = text(command, "contentId");
            Map<String, Node> base = contentId.length() == 0 ? obj.released : store.getTable("content").find(contentId);
            if (base == null && contentId.length() > 0) {
                throw new CmsError(CODE_CONTENT_NOT_FOUND, "no content " + contentId);
            }
            dropTasks(store, obj.id());
            String receiver = text(command, "userLogin") + text(command, "groupName");
            if ("edit".equals(action)) {
                Map<String, Node> content = newContent(store, base, obj.id());
                put(store, content, "editor", login);
                put(store, content, "isEdited", "1");
                put(store, content, "isReleased", "0");
                put(store, content, "nextEditGroup", after(obj.editGroups(), ""));
                put(store, row, "editedContent", text(content.get("id")));
            } else if ("take".equals(action)) {
                put(store, obj.edited, "editor", login);
            } else if ("give".equals(action)) {
                put(store, obj.edited, "editor", text(command, "userLogin"));
                addTask(store, obj, "edit", text(command, "userLogin"), text(command, "groupName"));
            } else if ("forward".equals(action)) {
                receiver = obj.next("nextEditGroup");
                put(store, obj.edited, "editor", "");
                put(store, obj.edited, "nextEditGroup", after(obj.editGroups(), receiver));
                addTask(store, obj, "edit", "", receiver);
            } else if ("commit".equals(action) || "sign".equals(action)) {
                receiver = after(obj.signers(), "commit".equals(action) ? "" : obj.next("nextSignGroup"));
                setCommitted(store, obj, "1");
                put(store, obj.edited, "nextSignGroup", receiver);
                if (receiver.length() > 0) {
                    addTask(store, obj, "sign", "", receiver);
                }
            } else if ("reject".equals(action)) {
                receiver = text(obj.edited.get("editor"));
                setCommitted(store, obj, "0");
                put(store, obj.edited, "nextSignGroup", "");
                addTask(store, obj, "edit", receiver, "");
            } else if ("release".equals(action)) {
                if (obj.released != null) {
                    put(store, obj.released, "isReleased", "0");
                }
                setCommitted(store, obj, "0");
                put(store, obj.edited, "isEdited", "0");
                put(store, obj.edited, "isReleased", "1");
                put(store, row, "releasedContent", text(obj.edited.get("id")));
                row.remove("editedContent");
            } else if ("revert".equals(action)) {
                remove(store.getTable("content"), obj.edited);
                put(store, row, "isCommitted", "0");
                row.remove("editedContent");
            } else {
                put(store, obj.released, "isReleased", "0");
                row.remove("releasedContent");
            }
            log(store, obj.id(), login, action, receiver, text(command, "comment"));
        }
        request.addOk();
    }

    /** Whether the object's state allows the user the action, see the class comment. */
    private static boolean allowed(CmsStore store, String action, Obj obj, String login) {
        boolean edited = obj.edited != null && !obj.committed();
        boolean mine = edited && obj.editedBy(login);
        switch (action) {
            case "edit":
                return obj.edited == null;
            case "take":
                return edited && !obj.editedBy(login);
            case "give":
            case "commit":
                return mine;
            case "forward":
                return mine && obj.next("nextEditGroup").length() > 0;
            case "sign":
                return obj.committed() && memberOf(store, login, obj.next("nextSignGroup"));
            case "reject":
                return obj.committed();
            case "release":
                return obj.committed() ? obj.next("nextSignGroup").length() == 0 : mine && obj.workflow == null;
            case "revert":
                return obj.edited != null && obj.released != null;
            default:
                return obj.released != null;
        }
    }

    private static boolean memberOf(CmsStore store, String login, String group) {
        Map<String, Node> user = store.getTable("userProxy").find(login);
        return group.length() > 0 && user != null
            && ("1".equals(text(user.get("isSuperUser"))) || items(user.get("groups")).contains(group));
    }

    /** The group after the current one in the list (the first after ""), "" after the last. */
    private static String after(List<String> groups, String current) {
        int index = groups.indexOf(current) + 1;
        return index < groups.size() ? groups.get(index) : "";
    }

    private static void setCommitted(CmsStore store, Obj obj, String committed) {
        put(store, obj.edited, "isEdited", "1".equals(committed) ? "0" : "1");
        put(store, obj.edited, "isCommitted", committed);
        put(store, obj.row, "isCommitted", committed);
    }

    private synchronized void addComment(Element command, CmsRequest request) throws CmsError {
        for (Map<String, Node> row : selected(request, CmsServer.CODE_OBJECT_NOT_FOUND, "object")) {
            log(request.getStore(), text(row.get("id")), request.getLogin(), "comment", "", command.getTextContent());
        }
        request.addOk();
    }

    // ---- tasks and log entries

    private static void addTask(CmsStore store, Obj obj, String type, String login, String group) {
        Map<String, Node> content = obj.edited != null ? obj.edited : obj.released;
        add(store, "task", "objectId", obj.id(), "userLogin", login, "groupName", group, "taskType", type,
            "title", content == null ? "" : text(content.get("title")), "comment", "")
            .put("timeStamp", store.date("timeStamp", new Date()));
    }

    private static void dropTasks(CmsStore store, String objectId) {
        CmsStore.Table tasks = store.getTable("task");
        synchronized (tasks) {
            tasks.rows.removeIf(task -> objectId.equals(text(task.get("objectId"))));
        }
    }

    private static void log(CmsStore store, String objectId, String login, String type, String receiver,
            String text) {
        add(store, "logEntry", "objectId", objectId, "userLogin", login, "receiver", receiver,
            "logText", text, "logType", type).put("logTime", store.date("logTime", new Date()));
    }

    /**
     * Selects tasks by their fields like the generic where; the list groupNames selects the tasks
     * of any of its groups.
     */
    private synchronized void whereTask(Element command, CmsRequest request) {
        CmsStore.Table tasks = request.getStore().getTable("task");
        List<Map<String, Node>> hits = new ArrayList<Map<String, Node>>();
        synchronized (tasks) {
            for (Map<String, Node> task : tasks.rows) {
                boolean matches = true;
                for (Element condition : Xml.children(command, null)) {
                    boolean groups = "groupNames".equals(condition.getTagName());
                    String value = text(task.get(groups ? "groupName" : condition.getTagName()));
                    matches &= groups ? items(condition).contains(value) : value.equals(condition.getTextContent());
                }
                if (matches) {
                    hits.add(task);
                }
            }
        }
        request.select(hits);
    }

    /** The tasks of the user, and of its groups if includeGroupTasks is "true", as maps. */
    private synchronized void listOverview(Element command, CmsRequest request) {
        CmsStore store = request.getStore();
        List<String> groups = items(store.getTable("userProxy").find(request.getLogin()).get("groups"));
        boolean groupTasks = "true".equals(command.getAttribute("includeGroupTasks"));
        Element list = Xml.add(request.addOk(), command.getTagName());
        CmsStore.Table tasks = store.getTable("task");
        synchronized (tasks) {
            for (Map<String, Node> task : tasks.rows) {
                if (request.getLogin().equals(text(task.get("userLogin")))
                        || groupTasks && groups.contains(text(task.get("groupName")))) {
                    Element item = Xml.add(list, "listitem");
                    for (Map.Entry<String, Node> field : task.entrySet()) {
                        dictitem(item, field.getKey(), plain(field.getValue()));
                    }
                }
            }
        }
    }

    // ---- objects

    /**
     * Copies (obj-copy, with the children if recursive is 1) or mirrors (obj-mirror: the new
     * object shows the contents of its original) the selected object below the parent (an id or
     * a path) under the name.
     */
    private synchronized void copy(Element command, CmsRequest request) throws CmsError {
        CmsStore store = request.getStore();
        Map<String, Node> parent = object(store, text(command, "parent"));
        if (parent == null) {
            throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no parent " + text(command, "parent"));
        }
        if (child(store, text(parent.get("id")), text(command, "name")) != null) {
            throw new CmsError(CODE_ACTION_NOT_ALLOWED, "an object " + text(command, "name") + " exists there");
        }
        Map<String, Node> copy = copy(request, selected(request, CmsServer.CODE_OBJECT_NOT_FOUND, "object").get(0),
            text(parent.get("id")), text(command, "name"), command.getTagName().endsWith("-mirror"),
            "1".equals(text(command, "recursive")));
        Xml.add(Xml.add(request.addOk(), "obj"), "id", text(copy.get("id")));
    }

    private Map<String, Node> copy(CmsRequest request, Map<String, Node> source, String parentId, String name,
            boolean mirror, boolean recursive) {
        CmsStore store = request.getStore();
        List<Map<String, Node>> children = CmsCommands.children(store.getTable("obj"), text(source.get("id")));
        Map<String, Node> copy = add(store, "obj", "parent", parentId, "name", name);
        for (Map.Entry<String, Node> field : source.entrySet()) {
            copy.putIfAbsent(field.getKey(), field.getValue());
        }
        String id = text(copy.get("id"));
        if (mirror) {
            put(store, copy, "original", text(source.get("id")));
        } else {
            for (String ref : new String[] {"editedContent", "releasedContent"}) {
                Map<String, Node> content = store.getTable("content").find(text(source.get(ref)));
                if (content != null) {
                    put(store, copy, ref, text(newContent(store, content, id).get("id")));
                }
            }
        }
        log(store, id, request.getLogin(), mirror ? "mirror" : "copy", "", text(source.get("id")));
        for (Map<String, Node> child : recursive ? children : new ArrayList<Map<String, Node>>()) {
            copy(request, child, id, text(child.get("name")), false, true);
        }
        return copy;
    }

    /** The state of the selected object (edited, committed, released) and its editor, as a map. */
    private synchronized void editState(Element command, CmsRequest request) throws CmsError {
        for (Map<String, Node> row : selected(request, CmsServer.CODE_OBJECT_NOT_FOUND, "object")) {
            Obj obj = new Obj(request.getStore(), row);
            Element state = Xml.add(request.addOk(), command.getTagName());
            dictitem(state, "state", obj.committed() ? "committed" : obj.edited != null ? "edited"
                : obj.released != null ? "released" : "");
            dictitem(state, "editor", obj.edited == null ? "" : text(obj.edited.get("editor")));
        }
    }

    /** Points the selected object's links to oldDestinationUrl at newDestinationUrl. */
    private synchronized void repairLinks(Element command, CmsRequest request) throws CmsError {
        CmsStore store = request.getStore();
        String oldUrl = command.getAttribute("oldDestinationUrl");
        for (Map<String, Node> row : selected(request, CmsServer.CODE_OBJECT_NOT_FOUND, "object")) {
            int repaired = 0;
            for (Map<String, Node> link : store.getTable("link").rows) {
                if (text(row.get("id")).equals(text(link.get("source"))) && oldUrl.equals(text(link.get("destinationUrl")))) {
                    put(store, link, "destinationUrl", command.getAttribute("newDestinationUrl"));
                    derive(store, link);
                    repaired++;
                }
            }
            if (repaired == 0) {
                throw new CmsError(CODE_LINK_NOT_FOUND, "object " + text(row.get("id")) + " has no link to " + oldUrl);
            }
        }
        request.addOk();
    }

    /**
     * The preview of the object at the path: its edited, else released, content's blob under the
     * path with the content type as extension.
     */
    private synchronized void preview(Element command, CmsRequest request) throws CmsError {
        Map<String, Node> row = object(request.getStore(), command.getAttribute("path"));
        if (row == null) {
            throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no object " + command.getAttribute("path"));
        }
        Obj obj = new Obj(request.getStore(), row);
        Map<String, Node> content = obj.edited != null ? obj.edited : obj.released;
        if (content == null) {
            throw new CmsError(CODE_CONTENT_NOT_FOUND, "object " + obj.id() + " has no content");
        }
        Element preview = Xml.add(request.addOk(), command.getTagName());
        dictitem(preview, command.getAttribute("path") + "." + text(content.get("contentType")),
            text(content.get("blob"))).setAttribute("encoding", "plain");
    }

    // ---- contents and links

    /** Sets the given fields of the selected content; the blob is read from its ticket. */
    private synchronized void load(Element command, CmsRequest request) throws CmsError {
        CmsStore store = request.getStore();
        for (Map<String, Node> content : selected(request, CODE_CONTENT_NOT_FOUND, "content")) {
            for (Element field : Xml.children(command, null)) {
                if ("stream".equals(field.getAttribute("encoding"))) {
                    CmsStore.Blob blob = store.getBlob(field.getTextContent());
                    if (blob == null) {
                        throw new CmsError(CmsServer.CODE_OBJECT_NOT_FOUND, "no blob " + field.getTextContent());
                    }
                    put(store, content, field.getTagName(), new String(blob.data, StandardCharsets.UTF_8));
                    put(store, content, "blobLength", String.valueOf(blob.data.length));
                } else {
                    content.put(field.getTagName(), store.getDocument().importNode(field, true));
                }
            }
            content.put("lastChanged", store.date("lastChanged", new Date()));
        }
        request.addOk();
    }

    /**
     * Adds a link from the selected content to destinationUrl (with title and target), to the
     * link list of the attribute or, without one, to the content's free links.
     */
    private synchronized void addLinkTo(Element command, CmsRequest request) throws CmsError {
        CmsStore store = request.getStore();
        Map<String, Node> content = selected(request, CODE_CONTENT_NOT_FOUND, "content").get(0);
        String attribute = text(command, "attribute");
        Map<String, Node> link = add(store, "link", "source", text(content.get("objectId")),
            "sourceContent", text(content.get("id")), "attributeName", attribute,
            "destinationUrl", text(command, "destinationUrl"), "title", text(command, "title"),
            "target", text(command, "target"), "isFreeLink", attribute.length() == 0 ? "1" : "0");
        derive(store, link);
        String list = attribute.length() == 0 ? "freeLinks" : attribute;
        Element links = store.getDocument().createElement(list);
        for (String id : items(content.get(list))) {
            Xml.add(links, "listitem", id);
        }
        Xml.add(links, "listitem", text(link.get("id")));
        content.put(list, links);
        Xml.add(Xml.add(request.addOk(), "link"), "id", text(link.get("id")));
    }

    /** Sets the selected links' fields like the generic set, then their destinations. */
    private synchronized void setLink(Element command, CmsRequest request) throws CmsError {
        CmsStore store = request.getStore();
        for (Map<String, Node> link : selected(request, CODE_LINK_NOT_FOUND, "link")) {
            for (Element field : Xml.children(command, null)) {
                link.put(field.getTagName(), store.getDocument().importNode(field, true));
            }
            derive(store, link);
        }
        request.addOk();
    }

    /**
     * The fields of a link that follow from its destinationUrl and title: a path ("/images/logo",
     * anchor and query apart) is internal and names the destination object, anything else is
     * external; the display title is the title, else the URL.
     */
    private static void derive(CmsStore store, Map<String, Node> link) {
        String url = text(link.get("destinationUrl"));
        boolean internal = url.startsWith("/");
        Map<String, Node> destination = internal ? object(store, url.replaceAll("[?#].*", "")) : null;
        put(store, link, "destination", destination == null ? "" : text(destination.get("id")));
        put(store, link, "isExternalLink", internal ? "0" : "1");
        put(store, link, "isComplete", !internal || destination != null ? "1" : "0");
        put(store, link, "displayTitle", text(link.get("title")).length() > 0 ? text(link.get("title")) : url);
    }

    /**
     * The selected content exported as a map: "html" (the blob, quoted if quoteHtml is "true"),
     * "info" (which content; with detailed="true" also its MIME type and last change) and
     * "errors" (the reasons why it is incomplete), each between the prefix and suffix given.
     */
    private synchronized void debugExport(Element command, CmsRequest request) throws CmsError {
        for (Map<String, Node> content : selected(request, CODE_CONTENT_NOT_FOUND, "content")) {
            String html = text(content.get("blob"));
            if ("true".equals(command.getAttribute("quoteHtml"))) {
                html = html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            }
            String info = "content " + text(content.get("id")) + " of object " + text(content.get("objectId"));
            if ("true".equals(command.getAttribute("detailed"))) {
                info += ", " + text(content.get("mimeType")) + ", last changed " + plain(content.get("lastChanged"));
            }
            StringBuilder errors = new StringBuilder();
            for (String reason : items(content.get("reasonsForIncompleteState"))) {
                errors.append(command.getAttribute("errorPrefix")).append(reason).append(command.getAttribute("errorSuffix"));
            }
            Element export = Xml.add(request.addOk(), command.getTagName());
            dictitem(export, "html", command.getAttribute("htmlPrefix") + html + command.getAttribute("htmlSuffix"));
            dictitem(export, "info", command.getAttribute("infoPrefix") + info + command.getAttribute("infoSuffix"));
            dictitem(export, "errors", errors.toString());
        }
    }

    // ---- helpers

    private static List<Map<String, Node>> selected(CmsRequest request, int code, String entity) throws CmsError {
        if (request.getSelection() == null || request.getSelection().isEmpty()) {
            throw new CmsError(code, "no " + entity + " selected");
        }
        return request.getSelection();
    }

    /** Adds a row with the next key and the given fields (name, value, ...) to the table. */
    private static Map<String, Node> add(CmsStore store, String entity, String... fields) {
        CmsStore.Table table = store.getTable(entity);
        Map<String, Node> row = new LinkedHashMap<String, Node>();
        for (int i = 0; i < fields.length; i += 2) {
            put(store, row, fields[i], fields[i + 1]);
        }
        synchronized (table) {
            put(store, row, table.key, table.nextKey());
            table.rows.add(row);
        }
        return row;
    }

    private static void remove(CmsStore.Table table, Map<String, Node> row) {
        synchronized (table) {
            table.rows.remove(row);
        }
    }

    /** A new content of the object with the fields of the base content (if any), changed now. */
    private static Map<String, Node> newContent(CmsStore store, Map<String, Node> base, String objectId) {
        Map<String, Node> content = add(store, "content", "objectId", objectId);
        for (Map.Entry<String, Node> field : base == null ? new ArrayList<Map.Entry<String, Node>>() : base.entrySet()) {
            content.putIfAbsent(field.getKey(), field.getValue());
        }
        content.put("lastChanged", store.date("lastChanged", new Date()));
        return content;
    }

    /** The object with the id, or at the path ("/images/logo"); null if there is none. */
    private static Map<String, Node> object(CmsStore store, String idOrPath) {
        if (!idOrPath.startsWith("/")) {
            return store.getTable("obj").find(idOrPath);
        }
        Map<String, Node> obj = child(store, "", "");
        for (String name : idOrPath.split("/")) {
            if (obj != null && name.length() > 0) {
                obj = child(store, text(obj.get("id")), name);
            }
        }
        return obj;
    }

    private static Map<String, Node> child(CmsStore store, String parentId, String name) {
        for (Map<String, Node> row : CmsCommands.children(store.getTable("obj"), parentId)) {
            if (name.equals(text(row.get("name")))) {
                return row;
            }
        }
        return null;
    }

    private static void put(CmsStore store, Map<String, Node> row, String name, String value) {
        row.put(name, CmsCommands.storedText(store, name, value));
    }

    private static Element dictitem(Element map, String key, String value) {
        Element item = Xml.add(map, "dictitem");
        Xml.add(item, "key", key);
        return Xml.add(item, "value", value);
    }

    private static String text(Node value) {
        return CmsStore.text(value);
    }

    private static String text(Element parent, String name) {
        return CmsStore.text(Xml.child(parent, name));
    }

    private static String plain(Node value) {
        return CmsStore.plain(value);
    }

    private static List<String> items(Node list) {
        return CmsCommands.items(list);
    }
}
