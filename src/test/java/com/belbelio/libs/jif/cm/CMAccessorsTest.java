/*
 * Runs each accessor of the cm, um and licence packages against a CmsServer that setUp starts with
 * a known secret and tearDown stops, so every test begins from the server's initial data. Within a
 * test, the accessors share the one client logged in as root, so each sees the others' changes.
 * Most tests change data through one accessor and read it back through the same or another one.
 * Refusals are checked by their error code through assertRefused. The server's secret is the one a
 * TokenManager must use for token-based calls and for the auth code comparison to hold.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.jif.LicenseManagerAccessor;
import com.belbelio.libs.jif.um.UMGroupAccessor;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.stubs.cms.CmsServer;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;

/** The accessors on the CMS stand-in. */
public class CMAccessorsTest extends TestCase {

    /**
     * This fixed config goes to the accessors whose constructors take one along with the client.
     */
    private static final XMLAPIConfig CONFIG = new XMLAPIConfig("cm", "5", "4711", "gui");

    private CmsServer _cms;
    private XMLAPIClient _client;

    protected void setUp() throws Exception {
        _cms = new CmsServer();
        // The TokenManagers in testUserProxy and testAppAndAuthCode set this same secret; with a
        // different one their token checks fail.
        _cms.setSecret("test-secret");
        _cms.start(0);
        _client = new XMLAPIClient("localhost", _cms.getPort());
        _client.setLogin("root");
        _client.setPassword("secret");
    }

    protected void tearDown() {
        _cms.stop();
    }

    public void testUserProxy() throws Exception {
        CMUserProxyAccessor users = new CMUserProxyAccessor(_client);
        // These two calls are checked only for not throwing; the wrong password below is what must
        // throw.
        users.existsUser("editor");
        users.authenticate("editor", "editor-pw");
        // root is in admins and editors, and comparing sets ignores the order they come in.
        assertEquals(new HashSet(java.util.Arrays.asList(new String[] {"admins", "editors"})), users.fetchGroups("root"));
        try {
            users.authenticate("editor", "wrong");
            fail();
        } catch (XMLAPIAuthenticationException e) {
        }
        Map guest = new HashMap();
        guest.put(CMUserProxyAccessor.KEY_LOGIN, "guest");
        guest.put(CMUserProxyAccessor.KEY_PASSWORD, "guest-pw");
        users.create(guest);
        // The proxy's create stores the password, so the um accessor can verify it.
        assertEquals(Boolean.TRUE, new UMUserAccessor(_client).hasPassword("guest", "guest-pw"));

        // the static forms log in as the user itself
        CMUserProxyAccessor.authenticate("localhost", _cms.getPort(), "editor", "editor-pw", "s1");
        try {
            CMUserProxyAccessor.authenticate("localhost", _cms.getPort(), "editor", "wrong", "s1");
            fail();
        } catch (XMLAPIAuthenticationException e) {
        }
        TokenManager tokens = new TokenManager();
        tokens.setSecret("test-secret");
        // The token is built from the TokenManager's secret, so it is accepted only while that
        // secret matches the server's. With another secret the call fails as an authentication
        // error.
        assertTrue(CMUserProxyAccessor.existsUser("localhost", _cms.getPort(), tokens, "editor", "s2"));
        tokens.setSecret("other-secret");
        try {
            CMUserProxyAccessor.existsUser("localhost", _cms.getPort(), tokens, "editor", "s2");
            fail();
        } catch (XMLAPIAuthenticationException e) {
        }
    }

    public void testObjects() throws Exception {
        CMObjectAccessor objects = new CMObjectAccessor(_client);
        // Children are looked up by parent id, and 2002 has the single child 2003.
        assertEquals(Collections.singletonList("2003"),
            objects.getWhere(Collections.singletonMap(CMObjectAccessor.KEY_PARENT, "2002")));
        // get takes a path as well as an id.
        assertEquals("Logo", objects.get("/images/logo", CMObjectAccessor.KEY_TITLE));
        assertTrue(objects.description("2003").contains("name: logo\nobjClass: image\n"));
        assertEquals(java.util.Arrays.asList(new String[] {"png", "jpg"}),
            new CMObjClassAccessor(_client).get("image", CMObjClassAccessor.KEY_CONTENT_TYPES));

        // create returns the new object's id, which resolves to the parent path plus the name.
        String id = objects.create("/images", "banner", "image");
        assertEquals("/images/banner", objects.get(id, CMObjectAccessor.KEY_PATH));
        Map settings = new HashMap();
        settings.put(CMObjectAccessor.KEY_TITLE, "Banner");
        objects.set(id, settings);
        assertEquals("Banner", objects.get("/images/banner", CMObjectAccessor.KEY_TITLE));
        // Boolean-valued keys come back as Boolean objects, not as strings.
        assertEquals(Boolean.TRUE, objects.get("2002", CMObjectAccessor.KEY_HAS_CHILDREN));

        objects.delete(id);
        try {
            objects.get(id, CMObjectAccessor.KEY_TITLE);
            fail();
        } catch (XMLAPIServerAnswerException e) {
            // hasErrorCode matches only the code the answer carries: reading the deleted id gives
            // 60001, not 60009.
            assertTrue(e.hasErrorCode(60001));
            assertFalse(e.hasErrorCode(60009));
        }
    }

    /** Fails unless the call is answered with the error code. */
    private static void assertRefused(int code, Call call) throws Exception {
        try {
            // If the call returns normally, fail() throws an AssertionFailedError, which the catch
            // below does not catch.
            call.run();
            fail();
        } catch (XMLAPIServerAnswerException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * Unlike Runnable, this lets the lambdas below throw checked exceptions.
     */
    private interface Call {
        void run() throws Exception;
    }

    public void testUsersGroupsAndPermissions() throws Exception {
        UMUserAccessor users = new UMUserAccessor(_client);
        CMUserProxyAccessor proxies = new CMUserProxyAccessor(_client);
        // Adding editor to admins makes fetchGroups list both groups; removing it through
        // UMUserAccessor then leaves root as the only member.
        new UMGroupAccessor(_client).addUsers("admins", Collections.singletonList("editor"));
        assertEquals(new HashSet(Arrays.asList(new String[] {"admins", "editors"})), proxies.fetchGroups("editor"));
        users.removeFromGroups("editor", Collections.singletonList("admins"));
        assertEquals(Collections.singletonList("root"), new UMGroupAccessor(_client).get("admins", UMGroupAccessor.KEY_USERS));

        // a user has the global permissions of its groups
        new UMGroupAccessor(_client).grantGlobalPermissions("editors", Collections.singletonList("permissionGlobalRoot"));
        // editor holds the permission only through its group, so revoking it from the group turns
        // the answer to FALSE.
        assertEquals(Boolean.TRUE, proxies.hasGlobalPermission("editor", "permissionGlobalRoot"));
        new UMGroupAccessor(_client).revokeGlobalPermissions("editors", Collections.singletonList("permissionGlobalRoot"));
        assertEquals(Boolean.FALSE, proxies.hasGlobalPermission("editor", "permissionGlobalRoot"));
        // members already holds this permission in the initial data.
        assertEquals(Boolean.TRUE, new CMSecondaryGroupProxyAccessor(_client).hasGlobalPermission("members",
            "permissionGlobalMirrorHandling"));

        // a created user joins its group; a taken login is refused
        Map ada = new HashMap();
        ada.put(UMUserAccessor.KEY_LOGIN, "ada");
        ada.put(UMUserAccessor.KEY_DEFAULT_GROUP, "editors");
        users.create(ada);
        assertTrue(((List) new UMGroupAccessor(_client).get("editors", UMGroupAccessor.KEY_USERS)).contains("ada"));
        // The same map is used again, so the clash of the login is what is refused, with 55006.
        assertRefused(55006, () -> users.create(ada));

        assertEquals(Boolean.TRUE, proxies.isOwnerOf("root", "editor"));
        // a field the store does not know is an error
        assertRefused(60025, () -> proxies.isOwnerOf("root", "nobody"));
        assertRefused(60025, () -> new CMAttributeAccessor(_client).editFieldGet("abstract", "cols"));
        // abstract has a rows field but no cols field, and the value comes back as a string.
        assertEquals("5", new CMAttributeAccessor(_client).editFieldGet("abstract", "rows"));
    }

    public void testTypesAndEnumValues() throws Exception {
        CMAttributeAccessor attributes = new CMAttributeAccessor(_client);
        assertTrue(attributes.types().contains("linklist"));
        attributes.addEnumValues("category", Collections.singletonList("service"));
        attributes.removeEnumValues("category", Collections.singletonList("company"));
        // Adding service and removing company leaves product and service, with the added value at
        // the end.
        assertEquals(Arrays.asList(new String[] {"product", "service"}), attributes.get("category", CMAttributeAccessor.KEY_VALUES));
    }

    public void testAttributeGroups() throws Exception {
        CMAttributeGroupAccessor groups = new CMAttributeGroupAccessor(_client);
        // abstract goes into document.extra; in document.main it is removed and appended again
        // after category along with tags. That gives category, abstract, tags, and moving tags to
        // 0 gives the asserted order.
        groups.addAttributes("document.extra", Collections.singletonList("abstract"));
        groups.removeAttributes("document.main", Collections.singletonList("abstract"));
        groups.addAttributes("document.main", Arrays.asList(new String[] {"abstract", "tags"}));
        groups.moveAttribute("document.main", "tags", "0");
        assertEquals(Arrays.asList(new String[] {"tags", "category", "abstract"}),
            groups.get("document.main", CMAttributeGroupAccessor.KEY_ATTRIBUTES));
        // Moving document.extra to index 0 pushes document.main to 1, and the object class lists
        // its groups in that order.
        groups.moveToIndex("document.extra", "0");
        assertEquals("1", groups.get("document.main", CMAttributeGroupAccessor.KEY_INDEX));
        assertEquals(Arrays.asList(new String[] {"document.extra", "document.main"}),
            new CMObjClassAccessor(_client).get("document", CMObjClassAccessor.KEY_ATTRIBUTE_GROUPS));
    }

    public void testLicenseManager() throws Exception {
        LicenseManagerAccessor licenses = new LicenseManagerAccessor(_client);
        assertRefused(85001, () -> licenses.checkLicense("cm", "6.7"));
        // Only the length of the hash is fixed, not its content.
        assertEquals(32, licenses.authenticationHash().length());
        // logout is checked only for not throwing.
        licenses.logout("editor", "s1");
    }

    public void testCustomCommands() throws Exception {
        // The classic command's output is read through a Reader, and the text shows both the
        // argument and the calling user, root.
        Reader output = new CMClassicCustomCommand("greet", null, "_blank", false).execute(_client, "Eda");
        assertEquals("Hello Eda, from root", IOUtils.toString(output));
        // The wizard command takes a parameter map and returns its result as a string.
        assertEquals("Created a page with title=Start", new CMWizardCustomCommand("newPage", null).execute(_client,
            Collections.singletonMap("title", "Start")));
        assertRefused(60009, () -> new CMWizardCustomCommand("nothing", null).execute(_client, new HashMap()));
    }

    public void testAppAndAuthCode() throws Exception {
        CMAppAccessor app = new CMAppAccessor(_client);
        // The server runs in this JVM, so its time zone and clock are the test's own; the minute
        // of slack covers the call itself.
        assertEquals(TimeZone.getDefault().getID(), app.fetchServerTimeZone());
        assertTrue(Math.abs(app.fetchServerTime().getDate().getTime() - System.currentTimeMillis()) < 60000);
        // Only checked for not throwing.
        app.removeInUserTmpDir("upload/logo.png");
        TokenManager tokens = new TokenManager();
        tokens.setSecret("test-secret");
        // The auth code is root's token, made with the server's secret, in lower case.
        assertEquals(tokens.createToken("root").asString().toLowerCase(), new CMAuthCodeAccessor(CONFIG, _client).getAuthCode());
    }

    public void testChannels() throws Exception {
        CMChannelAccessor channels = new CMChannelAccessor(_client);
        // Element 1 of the array holds titles: Web is capitalised there, unlike the name web
        // passed to fetchTitles below.
        assertEquals(Arrays.asList(new String[] {"Web", "print"}), channels.fetchAllChannels()[1]);
        // Titles come back in the order of the names passed.
        assertEquals(Arrays.asList(new String[] {"print", "Web"}),
            channels.fetchTitles(new ArrayList(Arrays.asList(new String[] {"print", "web"}))));
    }

    public void testContentService() throws Exception {
        CMContentServiceAccessor service = new CMContentServiceAccessor(CONFIG, _client);
        // The edited index lists one path per line.
        assertEquals("/about\n", IOUtils.toString(service.fetchEditedIndex()));
        // The released content is read as bytes and decoded explicitly as UTF-8.
        assertEquals("<h1>Welcome</h1>", IOUtils.toString(service.fetchReleased("/"), "UTF-8"));
        service.putEdited("/about", new ByteArrayInputStream("<p>New</p>".getBytes("UTF-8")), "text/html");
        assertEquals("<p>New</p>", IOUtils.toString(service.fetchEdited("/about"), "UTF-8"));
        service.deactivate("/about");
        // Once /about is deactivated, fetching its edited content is refused with 60029.
        assertRefused(60029, () -> service.fetchEdited("/about"));
    }

    public void testJobs() throws Exception {
        CMJobAccessor jobs = new CMJobAccessor(CONFIG, _client);
        // For some keys get returns typed objects, such as a JobLogEntry or a JobSchedule, which
        // the test casts.
        assertEquals("done", ((JobLogEntry) jobs.get("exportSite", CMJobAccessor.KEY_LAST_LOG_ENTRY)).getExecResult());
        assertEquals(2, ((JobSchedule) jobs.get("exportSite", CMJobAccessor.KEY_SCHEDULE)).getEntry(0).getHours()[0]);
        assertEquals("Exported 4 objects.", jobs.fetchJobOutput("exportSite", "1"));
        // fetchLogEntry takes the entry number as an Integer, while fetchJobOutput takes it as a
        // string.
        assertEquals("20240301020500", jobs.fetchLogEntry("exportSite", new Integer(1)).getExecEnd().getCanonicalForm());
        jobs.execute("cleanUp");
        jobs.execute("exportSite");
        jobs.cancel("cleanUp");
        // Both jobs were queued and cleanUp was then cancelled, so only exportSite is left, at
        // position 1.
        assertEquals(Collections.singletonList("exportSite"), jobs.listQueue());
        assertEquals(new Integer(1), jobs.get("exportSite", CMJobAccessor.KEY_QUEUE_POS));
    }

    public void testLinkChecker() throws Exception {
        CMLinkCheckerAccessor checker = new CMLinkCheckerAccessor(CONFIG, _client);
        // Before start the checker is not running; after start it is.
        assertFalse(checker.getStatus().isRunning());
        checker.start();
        LinkCheckerStatus status = checker.getStatus();
        assertTrue(status.isRunning());
        // Two external URLs are counted, but only one of them is listed as unreachable.
        assertEquals(2, status.getCountOfExternalUrls());
        assertTrue(status.getStartedAt().length() > 0);
        List unreachable = checker.fetchUnreachableUrls();
        // Each unreachable entry is a map keyed by KEY_URL.
        assertEquals("http://example.com/gone", ((Map) unreachable.get(0)).get(CMLinkCheckerAccessor.KEY_URL));
        assertEquals(1, unreachable.size());
    }

    public void testReminders() throws Exception {
        CMReminderAccessor reminders = new CMReminderAccessor(CONFIG, _client);
        // A fixed millisecond value, so the stored from date can be compared exactly.
        Date from = new Date(1714550400000L);
        reminders.defineReminders(Collections.singletonList("2003"), from, Collections.singletonList("root"),
            Collections.EMPTY_LIST, "Renew");
        // After the reminders of 2004 are deleted, the unfiltered list holds only the one just
        // defined on 2003.
        reminders.deleteReminders(Collections.singletonList("2004"));
        List all = reminders.list(null, null, null, null, null, false, false);
        assertEquals(1, all.size());
        Map logo = (Map) all.get(0);
        assertEquals("/images/logo", logo.get(CMReminderAccessor.KEY_PATH));
        // Date equality compares milliseconds, so the from date must survive storage unchanged.
        assertEquals(from, ((XMLAPICalendar) logo.get(CMReminderAccessor.KEY_FROM)).getDate());
    }
}
