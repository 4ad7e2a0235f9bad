/*
 * Drives the object layer against a CMS server started on a free port for each test. setUp builds
 * two CMObjectManagers over separate XMLAPIClients, one as "editor" and one as "root", and each
 * test plays both users on the same objects. The tests cover workflow steps, tasks, the log,
 * links, copies and comments, sort order, preview, debug export and search. Each test asserts on
 * the state the server reports back. tearDown stops the server after each test.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.search.SESObjectQuery;
import com.belbelio.libs.oif.search.SearchRegistry;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.stubs.cms.CmsServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import junit.framework.TestCase;

/**
 * Workflow actions, tasks, log entries, links, copies, sort orders, previews and
 * searches through the object layer on the CMS stand-in.
 */
public class ObjectWorkflowTest extends TestCase {

    /**
     * The server is started again for every test, so changes made in one test are not seen by
     * another.
     */
    private CmsServer _cms;
    /**
     * The helper overwrites this field on each call. After setUp it belongs to the second call,
     * which logs in as root.
     */
    private CMRtcManager _rtc;
    /**
     * This field is also overwritten by each helper call, so it ends up with root's user manager.
     */
    private CMUserManager _users;
    private CMObjectManager _asEditor;
    private CMObjectManager _objects;

    protected void setUp() throws Exception {
        _cms = new CmsServer();
        _cms.start(0);
        // The root manager is created last so that _rtc and _users are left on root's client.
        _asEditor = createObjectManager("editor", "editor-pw");
        _objects = createObjectManager("root", "secret");
    }

    protected void tearDown() {
        _cms.stop();
    }

    /**
     * Builds a client with the given login and wires one PermissionFactory into the user, RTC and
     * object managers. The RTC manager is limited to English titles.
     */
    private CMObjectManager createObjectManager(String login, String password) throws Exception {
        XMLAPIClient client = new XMLAPIClient("localhost", _cms.getPort());
        client.setLogin(login);
        client.setPassword(password);
        PermissionFactory permissions = new PermissionFactory(client);
        _users = new CMUserManager(client, permissions, false);
        _rtc = new CMRtcManager(client, Arrays.asList(new Locale[] {Locale.ENGLISH}), _users, permissions);
        return new CMObjectManager(client, _rtc, _users, new CMUserManager(client, permissions, true));
    }

    public void testForwardTakeCommitSignRelease() throws Exception {
        // Passing null lists every workflow handle; the server knows only "review".
        assertEquals(Collections.singletonList(_rtc.getWorkflowHandle("review")), _rtc.fetchWorkflowHandles(null));
        CMWorkflow review = _rtc.fetchWorkflow("review");
        assertEquals("Review", review.getTitle().get(Locale.ENGLISH));
        // The edit groups come back in the order editors, then admins.
        assertEquals(Arrays.asList(new CMGroupHandle[] {_users.getGroupHandle("editors"), _users.getGroupHandle("admins")}),
            review.getEditGroups());

        CMObjectHandle about = _objects.getObjectHandle("2004");
        // Forwarding puts a task in the editor's overview. The task id is taken from the editor's
        // list and then read through the root manager.
        about.forward();
        CMTask task = _objects.fetchTask(((CMTaskHandle) _asEditor.fetchTasksOverview().get(0)).getTaskId());
        assertEquals(_users.getGroupHandle("editors"), task.getGroupHandle());
        assertTrue(task.isEditTask());
        _asEditor.getObjectHandle("2004").take();
        // The editor must take the object before committing it. The commit hands it on to the
        // admins, as the log string at the end shows.
        _asEditor.getObjectHandle("2004").commit();
        try {
            // the admins have not signed yet
            about.release();
            fail();
        } catch (OifException e) {
        }
        // After the commit, the remaining finish task is a sign-off and not an edit task.
        assertFalse(((CMTaskHandle) _objects.fetchFinishTasks().get(0)).fetchTask().isEditTask());
        about.sign();
        about.release();
        // Once released, the object has no edited content and its released content is 3004. Root's
        // finish task list is then empty.
        CMObject released = about.fetchObject(true);
        assertNull(released.getEditedContentHandle());
        assertEquals("3004", released.getReleasedContentHandle().getContentId());
        assertEquals(Collections.EMPTY_LIST, _objects.fetchFinishTasks());

        List entries = _objects.fetchLogEntriesForObject("2004", Arrays.asList(CMLogEntry.ALL_FIELDS));
        StringBuffer log = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            CMLogEntry entry = (CMLogEntry) entries.get(i);
            // Each entry is written as type, login and receiver. For take, sign and release the
            // receiver is empty, so two spaces appear before the semicolon.
            log.append(entry.getLogType()).append(' ').append(entry.getUserLogin()).append(' ')
                .append(entry.getReceiver()).append(';');
        }
        assertEquals("forward root editors;take editor ;commit editor admins;sign root ;release root ;", log.toString());
    }

    public void testEditGiveRejectRevertUnrelease() throws Exception {
        CMObjectHandle logo = _objects.getObjectHandle("2003");
        // Editing with a null argument starts an edited version whose title is still "Logo".
        logo.edit(null);
        assertEquals("Logo", logo.fetchObject(true).getEditedTitle());
        logo.give(_users.getUserHandle("editor"));
        CMObjectHandle asEditor = _asEditor.getObjectHandle("2003");
        // Handles from the two managers compare equal when they name the same object.
        assertEquals(asEditor, ((CMTaskHandle) _asEditor.fetchTasksOverview().get(0)).fetchTask().getObjectHandle());
        asEditor.commit();
        // Rejecting the commit sends the object back, and the editor's first task is an edit task
        // again.
        logo.reject();
        assertTrue(((CMTaskHandle) _asEditor.fetchTasksOverview().get(0)).fetchTask().isEditTask());
        // Reverting drops the edited content. Unreleasing then leaves the object unreleased, and a
        // second unrelease throws OifException.
        logo.revert();
        assertNull(logo.fetchObject(true).getEditedContentHandle());
        logo.unrelease();
        assertFalse(logo.fetchObject(true).isReleased());
        try {
            logo.unrelease();
            fail();
        } catch (OifException e) {
        }
    }

    public void testLinks() throws Exception {
        CMContentHandle content = _objects.getContentHandle("3004");
        // The arguments are content, link type, destination, title and target frame. The internal
        // path resolves to object 2003; the external URL in the next line resolves to no object.
        CMLinkHandle first = _objects.createLink(content, "related", "/images/logo", "Logo", null);
        CMLinkHandle second = _objects.createLink(content, "related", "http://example.org/", null, "_blank");
        CMLink link = first.fetchLink();
        assertEquals(_objects.getObjectHandle("2003"), link.getDestinationObjectHandle());
        assertEquals("Logo", link.getDisplayTitle());

        CMModifiableLink changed = link.getHandle().createModifiableLink();
        changed.setDestination("/images");
        changed.setTitle("Pictures");
        changed.store();
        // forget clears what the manager holds, so fetchMissingLinks must load both links again
        // from the server; the stored changes come back.
        _objects.forget();
        _objects.fetchMissingLinks(Arrays.asList(new CMLinkHandle[] {first, second}));
        assertEquals("/images Pictures", first.fetchLink().getDestinationUri() + " " + first.fetchLink().getTitle());
        assertEquals("_blank", second.fetchLink().getTargetFrame());
        assertNull(second.fetchLink().getDestinationObjectHandle());
        // a link whose destination was set to null is written back as incomplete
        LinkData cleared = new LinkData(first);
        cleared.setDestination(null);
        // A null destination comes out as an empty URI in the modifiable link.
        assertEquals("", cleared.createModifiableLink().getDestinationUri());

        // deleteLink reports true when the link existed and false when it is already gone.
        assertTrue(_objects.deleteLink(second));
        assertFalse(_objects.deleteLink(second));
    }

    public void testCopyComment() throws Exception {
        CMObject logo = _objects.fetchObjectHandleByPath("/images/logo").fetchObject(true);
        // The copy is placed under object 2001, so its path is "/logo". It keeps the released
        // title but gets released content of its own.
        CMObjectHandle copy = _objects.copyObject(logo, _objects.fetchMiniObject("2001"));
        assertEquals("/logo", copy.fetchObject(true).getPath());
        assertEquals("Logo", copy.fetchObject(true).getReleasedTitle());
        assertFalse(logo.getReleasedContentHandle().equals(copy.fetchObject(true).getReleasedContentHandle()));
        _objects.addComment(copy, "copied for the home page");
        CMLogEntry entry = (CMLogEntry) _objects.fetchLogEntriesForObject(copy.getObjectId(),
            Arrays.asList(CMLogEntry.ALL_FIELDS)).get(1);
        assertEquals("comment: copied for the home page", entry.getLogType() + ": " + entry.getLogText());
    }

    public void testSortOrderPreviewDebugExport() throws Exception {
        CMContentHandle content = _objects.getContentHandle("3002");
        CMContentSortOrder sortOrder = content.fetchSortOrder();
        // The content offers two sort orders. Choosing "descending" by "title" and storing it is
        // seen by a new fetch.
        assertEquals(Arrays.asList(new String[] {"ascending", "descending"}), sortOrder.getValidSortOrders());
        sortOrder.setSortOrder("descending");
        sortOrder.setSortKey1("title");
        sortOrder.store();
        assertEquals("descending title", content.fetchSortOrder().getSortOrder() + " " + content.fetchSortOrder().getSortKey1());

        // Previewing /about with view "main" maps to the visible path /about.html and streams the
        // stored HTML.
        CMPreview preview = _objects.fetchPreview("/about", "main", 0, "/preview", "/tmp");
        assertEquals("/about.html", preview.getVisiblePath());
        assertEquals("<p>Who we are.</p>", IOUtils.toString(preview.getInputStream(), "UTF-8"));

        // The export for content 3004 returns its HTML escaped in the "html" entry. An unknown id
        // such as 9999 throws ContentDoesNotExistException.
        Map export = _objects.fetchDebugContent("3004", false, "", "", "", "", "", "", true, true, "main");
        assertEquals("&lt;p&gt;Who we are.&lt;/p&gt;", export.get("html"));
        try {
            _objects.fetchDebugContent("9999", false, "", "", "", "", "", "", true, true, "main");
            fail();
        } catch (ContentDoesNotExistException e) {
        }
    }

    public void testSearchFindsContentTitles() throws Exception {
        // Creates an image object "banner" under object 2002 and titles its edited content "Team
        // photo" so the search has something to find.
        CMObjectHandle banner = _objects.createObject(_objects.getObjectHandle("2002"), "banner",
            _rtc.getObjClassHandle("image"));
        CMModifiableContent content = banner.fetchObject(true).getEditedContentHandle().createModifiableContent();
        content.setTitle("Team photo");
        content.store();
        // the shipped registry, read without making it the instance that other tests create
        SESObjectQuery query = new SESObjectQuery(new SearchRegistry() {
            {
                // The instance initializer of an anonymous subclass loads the registry file into a
                // fresh registry without calling createInstance.
                init(SearchRegistry.class.getResourceAsStream("search-registry.xml"));
            }
        });
        // The value "TEAM" must match the title "Team photo", so the contains match is
        // case-insensitive. Only the new object also changed within 7 days.
        query.addFragment(-1, "nameOrTitle", "contains").setValue("TEAM");
        query.addFragment(-1, "lastChanged", "changedWithin").setValue("7");
        assertEquals(Collections.singletonList(banner), _objects.fetchObjectHandles(query));
    }
}
