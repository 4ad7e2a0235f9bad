/*
 * Checks object, content, task, workflow and log-entry commands against a CmsServer that setUp
 * starts and tearDown stops for each test. client builds a new XMLAPIClient for a given login, so
 * one test can act as root and as editor on the same data. The object test edits, takes over,
 * copies and mirrors objects and reads their edit states. The content test loads text by streaming
 * ticket, exports it and repairs links. The last test creates tasks for a user and for a group,
 * then reads editor's overview and an object's log.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.StreamingAccessor;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.stubs.cms.CmsServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/** Object and content commands, tasks, workflows and log entries on the CMS stand-in. */
public class CMWorkflowAccessorsTest extends TestCase {

    private static final XMLAPIConfig CONFIG = new XMLAPIConfig("cm", "5", "4711", "gui");

    private CmsServer _cms;

    protected void setUp() throws Exception {
        _cms = new CmsServer();
        _cms.start(0);
    }

    protected void tearDown() {
        _cms.stop();
    }

    /**
     * Each call returns a new client; clients share nothing except the server.
     */
    private XMLAPIClient client(String login, String password) {
        XMLAPIClient client = new XMLAPIClient("localhost", _cms.getPort());
        client.setLogin(login);
        client.setPassword(password);
        return client;
    }

    public void testObjectCommands() throws Exception {
        CMObjectAccessor objects = new CMObjectAccessor(client("root", "secret"));
        objects.edit("/images/logo", "new logo");
        // /images/logo is object 2003, so editor takes over the edit root has just started.
        new CMObjectAccessor(client("editor", "editor-pw")).take("2003", null);
        try {
            // nothing is edited
            objects.take("2001", null);
            fail();
        } catch (XMLAPIServerAnswerException e) {
            assertEquals(60020, e.getErrorCode());
        }

        // copy returns the id of the new object named pictures under /, and its logo child can
        // then be found by path.
        String copy = objects.copy("/images", "/", "pictures", true);
        String copiedLogo = (String) objects.get("/pictures/logo", CMObjectAccessor.KEY_ID);
        // The result maps each id to a map of fields such as state and editor.
        Map<String, Map<String, String>> states = objects.getEditStates(Arrays.asList("2003", copiedLogo, copy));
        assertEquals("edited", states.get("2003").get("state"));
        // The copied logo has the same state and editor as the original, yet the check below shows
        // its edited content differs.
        assertEquals(states.get("2003"), states.get(copiedLogo));
        assertEquals("editor", states.get(copiedLogo).get("editor"));
        assertEquals("released", states.get(copy).get("state"));
        // an unknown id is left out; the other ids keep their states
        assertEquals(Collections.singleton("2003"), objects.getEditStates(Arrays.asList("9999", "2003")).keySet());
        assertFalse(objects.get("2003", CMObjectAccessor.KEY_EDITED_CONTENT).equals(
            objects.get(copiedLogo, CMObjectAccessor.KEY_EDITED_CONTENT)));

        // a mirror shows the contents of its original
        String mirror = objects.mirror("2004", "/images", "about");
        assertEquals("/images/about", objects.get(mirror, CMObjectAccessor.KEY_PATH));
        // The mirror's edited content is 3004, the content of 2004 that testContentCommands uses.
        assertEquals("3004", objects.get(mirror, CMObjectAccessor.KEY_EDITED_CONTENT));
    }

    public void testContentCommands() throws Exception {
        CMContentAccessor contents = new CMContentAccessor(client("root", "secret"));
        assertEquals("20240210081500",
            ((XMLAPICalendar) contents.get("3004", CMContentAccessor.KEY_LAST_CHANGED)).getCanonicalForm());

        Map params = new HashMap();
        // The text is posted first, and only its ticket goes into the parameters; load then
        // replaces the content of 3004.
        params.put(CMContentAccessor.KEY_BLOB_TICKET,
            new StreamingAccessor("localhost", _cms.getPort()).postBlob("<p>We & you</p>"));
        contents.load("3004", params);
        assertEquals("<p>We & you</p>", contents.get("3004", CMContentAccessor.KEY_BLOB));
        // load also changes the last-changed value.
        assertFalse("20240210081500".equals(
            ((XMLAPICalendar) contents.get("3004", CMContentAccessor.KEY_LAST_CHANGED)).getCanonicalForm()));

        // The two pairs of strings wrap the html and info parts. The html is escaped, so & and the
        // angle brackets come out as entities.
        Map export = contents.debugExport("3004", true, "<pre>", "</pre>", "[", "]", null, null);
        assertEquals("<pre>&lt;p&gt;We &amp; you&lt;/p&gt;</pre>", export.get("html"));
        // Only the start of info is fixed, because the time after "last changed" moved with load.
        assertTrue(((String) export.get("info")).startsWith("[content 3004 of object 2004, text/html, last changed 2"));

        contents.addLinkTo("3004", "related", "/images/logo");
        CMObjectAccessor objects = new CMObjectAccessor(client("root", "secret"));
        // The returned map is keyed by the ids that could not be repaired, here 2001.
        Map<String, ?> failed = objects.repairLinks(Arrays.asList("2004", "2001"), "/images/logo", "/images");
        assertEquals(Collections.singleton("2001"), failed.keySet());
        // A second call for 2004 alone now reports 2004 in the map.
        assertEquals(Collections.singleton("2004"),
            objects.repairLinks(Arrays.asList("2004"), "/images/logo", "/images").keySet());
    }

    public void testTasksWorkflowsLogEntries() throws Exception {
        XMLAPIClient root = client("root", "secret");
        CMWorkflowAccessor workflows = new CMWorkflowAccessor(CONFIG, root);
        // list gives workflow names, and title.en is read by its literal key.
        assertEquals(Collections.singletonList("review"), workflows.list());
        assertEquals("Review", workflows.get("review", "title.en"));
        assertEquals(Arrays.asList("editors", "admins"), workflows.get("review", CMWorkflowAccessor.KEY_EDIT_GROUPS));

        CMTaskAccessor tasks = new CMTaskAccessor(CONFIG, root);
        Map<String, String> task = new HashMap<String, String>();
        task.put(CMTaskAccessor.KEY_OBJECT_ID, "2004");
        task.put(CMTaskAccessor.KEY_USER_LOGIN, "editor");
        tasks.create(task);
        // The map is reused: the login is set to empty and a group is added, so the second task
        // goes to editors.
        task.put(CMTaskAccessor.KEY_USER_LOGIN, "");
        task.put(CMTaskAccessor.KEY_GROUP_NAME, "editors");
        tasks.create(task);
        CMTaskAccessor editorTasks = new CMTaskAccessor(CONFIG, client("editor", "editor-pw"));
        // fetchOverview(false) lists editor's own task; true adds the group task, which makes 2.
        assertEquals("editor", editorTasks.fetchOverview(false).get(0).get(CMTaskAccessor.KEY_USER_LOGIN));
        assertEquals(2, editorTasks.fetchOverview(true).size());

        new CMObjectAccessor(root).addComment("2004", "checked");
        List entries = new CMLogEntryAccessor(root).getLogEntriesForObject("2004");
        // The comment is the first log entry of 2004, carrying the type, the text and the user's
        // login.
        Map entry = (Map) entries.get(0);
        assertEquals("comment: checked by root", entry.get(CMLogEntryAccessor.KEY_LOG_TYPE) + ": "
            + entry.get(CMLogEntryAccessor.KEY_LOG_TEXT) + " by " + entry.get(CMLogEntryAccessor.KEY_USER_LOGIN));
        // Log times come back as XMLAPICalendar.
        assertTrue(entry.get(CMLogEntryAccessor.KEY_LOG_TIME) instanceof XMLAPICalendar);
    }
}
