/*
 * Drives the object layer of the CMS client against a local CmsServer started fresh for each test:
 * setUp starts it and builds the managers through createObjectManager, and tearDown stops it. The
 * tests cover reading the object tree and content, creating, renaming and deleting objects, object
 * classes, attributes, users and groups, queries, the object cache, permissions, and the parsing
 * of attribute values and edit field specs. createObjectManager also replaces the shared fields
 * holding the permission, user and rtc managers, so once a test calls it again, those fields
 * belong to the new login while _objects keeps its first value.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.search.GenericQuery;
import com.belbelio.libs.oif.search.SearchRegistry;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.stubs.cms.CmsServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;

import org.springframework.core.io.DefaultResourceLoader;

/** The object layer on the CMS stand-in. */
public class ObjectLayerTest extends TestCase {

    /**
     * Holds the server whose port every client in the test connects to.
     */
    private CmsServer _cms;
    /**
     * The managers below are set by each createObjectManager call and serve the assertions that
     * follow it.
     */
    private CMRtcManager _rtc;
    private CMUserManager _users;
    private CMUserManager _liveUsers;
    private PermissionFactory _permissions;
    /**
     * The object manager for the root login, built once in setUp.
     */
    private CMObjectManager _objects;

    protected void setUp() throws Exception {
        _cms = new CmsServer();
        // The port is read back through getPort in createObjectManager rather than fixed here.
        _cms.start(0);
        _objects = createObjectManager("root", "secret");
    }

    protected void tearDown() {
        _cms.stop();
    }

    /** Builds the managers the way a caller does. */
    CMObjectManager createObjectManager(String login, String password) throws Exception {
        // The session id is fixed; login and password decide what the server lets the managers
        // see, as testPermissions shows.
        XMLAPIClient client = new XMLAPIClient("localhost", _cms.getPort());
        client.setLogin(login);
        client.setPassword(password);
        client.setSession("s1");
        // The permission factory comes first because both user managers and the rtc manager take
        // it.
        _permissions = new PermissionFactory(client);
        _users = new CMUserManager(client, _permissions, false);
        // The second user manager differs only by the true flag; testObjClassesAttributesPeople
        // shows it returns its own groups.
        _liveUsers = new CMUserManager(client, _permissions, true);
        // Only English is passed as a locale, which is why titles are looked up with
        // Locale.ENGLISH.
        _rtc = new CMRtcManager(client, Arrays.asList(new Locale[] {Locale.ENGLISH}), _users, _permissions);
        return new CMObjectManager(client, _rtc, _users, _liveUsers);
    }

    public void testReadTree() throws Exception {
        CMObject root = _objects.fetchObjectHandleByPath("/").fetchObject(true);
        assertEquals(CMObjectType.PUBLICATION, root.getType());
        assertEquals("Home", root.getReleasedTitle());
        List children = root.fetchChildren();
        // Handles for the same id compare equal, so handles built from ids match the ones returned
        // as children.
        assertEquals(Arrays.asList(new CMObjectHandle[] {
            _objects.getObjectHandle("2002"), _objects.getObjectHandle("2004")}), children);

        CMObject about = _objects.fetchObjectHandleByPath("/about").fetchObject(true);
        // Fetching through a second handle for the same object returns the very instance already
        // fetched.
        assertSame(about, ((CMObjectHandle) children.get(1)).fetchObject(true));
        assertEquals("/about", about.getPath());
        assertEquals("2001", about.getParentId());
        CMDetailedContent content = about.getEditedContentHandle().fetchDetailedContent();
        assertEquals("About us", content.getTitle());
        // The body attribute "blob" is not among the external attribute names, though its value is
        // read below.
        assertEquals(Arrays.asList(new String[] {"abstract", "category"}), content.getExternalAttributeNames());
        assertEquals("A short company profile", content.getAttributeValue("abstract").getEditableValue());
        assertEquals("company", content.getAttributeValue("category").getEditableValue());
        assertEquals("<p>Who we are.</p>", content.getAttributeValue("blob").getDisplayValue());

        // The trailing slash still resolves to the logo object.
        CMObject logo = _objects.fetchObjectHandleByPath("/images/logo/").fetchObject(true);
        assertEquals(CMObjectType.IMAGE, logo.getType());
        // The id path runs from the root down to the object itself: root 2001, images 2002, logo
        // 2003.
        assertEquals(Arrays.asList(new String[] {"2001", "2002", "2003"}), logo.getObjectsToRoot().getIdPath());
        assertEquals("image/png", logo.getReleasedContentHandle().fetchContent().getMimeType());
        // content versions sort by their date, not by its formatted string
        assertTrue(new CMContentVersionsEntry.CMContentVersionsEntryComparator(
            CMContentVersionsEntry.CMContentVersionsEntryComparator.COMPARE_LAST_MODIFIED).compare(
            new CMContentVersionsEntry("1", "1", "archived", new XMLAPICalendar("20031027141336", "27.10.2003 14:13:36", null), "a"),
            new CMContentVersionsEntry("1", "2", "edited", new XMLAPICalendar("20031101090000", "01.11.2003 09:00:00", null), "b")) < 0);
    }

    public void testCreateChangeDelete() throws Exception {
        CMObjectHandle images = _objects.fetchObjectHandleByPath("/images");
        // The new object's path is its parent's path plus the given name, and its type comes from
        // the object class.
        CMObjectHandle handle = _objects.createObject(images, "banner", _rtc.getObjClassHandle("document"));
        CMObject banner = handle.fetchObject(true);
        assertEquals("/images/banner", banner.getPath());
        assertEquals(CMObjectType.DOCUMENT, banner.getType());

        CMModifiableObject changed = handle.createModifiableObject();
        changed.setName("header");
        // Storing the renamed copy changes the path seen through the same handle.
        changed.store();
        assertEquals("/images/header", handle.fetchObject(true).getPath());

        CMModifiableContent content = handle.fetchObject(true).getEditedContentHandle().createModifiableContent();
        content.setTitle("Header image");
        content.getAttributeValue("abstract").setValue("Top of every page");
        content.store();
        CMDetailedContent stored = handle.fetchObject(true).getEditedContentHandle().fetchDetailedContent();
        assertEquals("Header image", stored.getTitle());
        assertEquals("Top of every page", stored.getAttributeValue("abstract").getEditableValue());

        // After deletion the old handle still exists, but fetching through it fails with the
        // object's id in the exception.
        _objects.deleteObject(handle.fetchObject(true));
        try {
            handle.fetchObject(true);
            fail();
        } catch (ObjectDoesNotExistException e) {
            assertEquals(handle.getObjectId(), e.getObjectId());
        }
        // Even after forget, the path of the deleted object is not found.
        _objects.forget();
        try {
            _objects.fetchObjectHandleByPath("/images/header");
            fail();
        } catch (ObjectDoesNotExistException e) {
        }
    }

    public void testObjClassesAttributesPeople() throws Exception {
        // Object classes come back in this order, as handles equal to those built from their
        // names.
        assertEquals(Arrays.asList(new CMObjClassHandle[] {_rtc.getObjClassHandle("publication"),
            _rtc.getObjClassHandle("document"), _rtc.getObjClassHandle("image")}), _rtc.fetchAllObjClassHandles());
        CMObjClass document = _rtc.fetchObjClass("document");
        assertEquals(CMObjectType.DOCUMENT, document.getType());
        // the server's "customEditor" is left out of the body editors
        assertEquals(2, document.getBodyEditors().size());
        assertEquals("Document", document.getTitle().get(Locale.ENGLISH));
        assertEquals(Arrays.asList(new CMAttributeHandle[] {_rtc.getAttributeHandle("abstract"),
            _rtc.getAttributeHandle("category")}), document.getAttributes());
        // The "main" group holds the same two attribute handles as the class itself.
        assertEquals(document.getAttributes(), document.getAttributeGroup("main").getAttributeHandles());

        List attributes = _rtc.fetchAllMiniAttributes();
        // The body attribute comes first in the list, and the category attribute last.
        assertEquals(CMRtcManager.BODY, ((CMMiniAttribute) attributes.get(0)).getName());
        assertEquals("Category", ((CMMiniAttribute) attributes.get(attributes.size() - 1)).getTitle().get(Locale.ENGLISH));
        // Asked for in the context of the document class, category is an enum attribute that edits
        // through a select field.
        CMEnumAttribute category = (CMEnumAttribute) _rtc.fetchAttribute("category", document);
        assertEquals(Arrays.asList(new String[] {"company", "product"}), category.getPossibleValues());
        assertTrue(category.getEditFieldSpecs().get(0) instanceof CMSelectFieldSpec);
        assertEquals(5, ((CMTextAreaSpec) _rtc.fetchAttribute("abstract").getEditFieldSpecs().get(0)).getRows());
        // The image class has no abstract attribute, so asking for it there throws.
        try {
            _rtc.fetchAttribute("abstract", _rtc.fetchObjClass("image"));
            fail();
        } catch (AttributeDoesNotExistException e) {
        }

        CMUser editor = _users.fetchUser("editor");
        assertEquals("Eda Editor", editor.getRealName());
        assertEquals(_users.getGroupHandle("editors"), editor.getDefaultGroup());
        // User attributes beyond the built-in ones come as name and value pairs.
        CMUserAttributeValue department = (CMUserAttributeValue) editor.getExternalAttributes().get(0);
        assertEquals("department=Marketing", department.getName() + "=" + department.getValue());
        assertFalse(editor.hasGlobalPermission(PermissionFactory.GLOBAL_ROOT));
        assertTrue(_users.fetchUser("root").hasGlobalPermission(PermissionFactory.GLOBAL_ROOT));
        CMGroup editors = _users.fetchGroup("editors");
        assertEquals("Editors", editors.getDisplayTitle());
        assertTrue(editors.hasMember(editor.getHandle()));
        // The group reports two entries from fetchMissingMembers.
        assertEquals(2, editors.fetchMissingMembers().size());
        try {
            _users.fetchGroup("nobody");
            fail();
        } catch (GroupDoesNotExistException e) {
        }
        // the live user management has groups of its own
        assertEquals(Collections.singleton(_permissions.getGlobalPermission("permissionGlobalMirrorHandling")),
            _liveUsers.fetchGroup("members").getGlobalPermissions());
        assertEquals("print", ((CMChannel) _rtc.fetchChannels().get(1)).getName());
    }

    public void testQueries() throws Exception {
        // The text "eda" finds only the editor, whose real name is "Eda Editor".
        assertEquals(Collections.singletonList(_users.getUserHandle("editor")),
            _users.fetchPeopleHandles(_users.createUserQuery(PeopleMapQuery.KEY_TEXT, "eda")));
        SearchRegistry registry = new SearchRegistry();
        registry.setResourceLoader(new DefaultResourceLoader());
        registry.setRegistryFile("classpath:com/belbelio/libs/oif/search/search-registry.xml");
        // The registry is configured like a bean: resource loader and file first, then
        // afterPropertiesSet.
        registry.afterPropertiesSet();
        GenericQuery query = new GenericQuery(registry, "obj");
        // "LOG" finds the object with id 2003, the logo, though the case differs.
        query.addFragment(-1, "title", "contains").setValue("LOG");
        assertEquals(Collections.singletonList(_objects.getObjectHandle("2003")), _objects.fetchObjectHandles(query));
        query = new GenericQuery(registry, "obj");
        // Only the about object, id 2004, has a name starting with "ab".
        query.addFragment(-1, "name", "startsWith").setValue("ab");
        assertEquals(Collections.singletonList(_objects.getObjectHandle("2004")), _objects.fetchObjectHandles(query));
        // an item with no tokens leaves no separator behind
        AdvancedObjectQuery advanced = new AdvancedObjectQuery();
        advanced.setMatchItems(Arrays.asList(new AdvancedObjectQuery.MatchItem[] {
            new AdvancedObjectQuery.MatchItem(AdvancedObjectQuery.MatchType.CONTAINS_ALL,
                Collections.singletonList(new AdvancedObjectQuery.Token("a", false))),
            new AdvancedObjectQuery.MatchItem(AdvancedObjectQuery.MatchType.CONTAINS_ANY, Collections.EMPTY_LIST)}));
        // The CONTAINS_ALL item with one token "a" becomes the <#ALL>(a) part, and the empty
        // CONTAINS_ANY item adds nothing.
        assertEquals("<#ACCRUE>(<#AND>(<#AND>(<#ALL>(a)) <#IN> (*)))", advanced.createVerityQueryString());
    }

    public void testObjectCache() throws Exception {
        CMMiniObject root = _objects.fetchMiniObject("2001");
        CMObjectHandle about = _objects.fetchObjectHandleByPath("/about");
        CMObject object = about.fetchObject(true);
        // the mini objects of a children list do not replace a cached object
        assertTrue(_objects.fetchChildren(root, true).contains(about));
        assertSame(object, about.fetchObject(true));
        // a refreshed object is fetched anew, and the old instance is no longer usable
        _objects.refreshObject("2004");
        assertNotSame(object, about.fetchObject(true));
        assertFalse(object.isValid());
        try {
            object.getName();
            fail();
        } catch (IllegalStateException e) {
        }
        // depth 0 forgets only the root of the subtree, -1 all of it
        CMObject images = _objects.fetchObjectHandleByPath("/images").fetchObject(false);
        CMObject logo = _objects.fetchObjectHandleByPath("/images/logo").fetchObject(false);
        _objects.refreshSubtree("/images", 0);
        assertFalse(images.isValid());
        assertTrue(logo.isValid());
        _objects.refreshSubtree("/images", -1);
        assertFalse(logo.isValid());
    }

    public void testPermissions() throws Exception {
        // The English title of the root permission comes from the bundle.
        assertEquals("Administration", _permissions.getGlobalPermission("permissionGlobalRoot").getTitle().get(Locale.ENGLISH));
        // a permission without a title in the bundle is titled with its name
        assertEquals("permissionGlobalMirrorHandling",
            _permissions.getGlobalPermission("permissionGlobalMirrorHandling").getTitle().get(Locale.ENGLISH));
        try {
            // not offered by the server
            _permissions.getGlobalPermission("permissionGlobalExport");
            fail();
        } catch (IllegalArgumentException e) {
        }

        // This call swaps _permissions, _users, _liveUsers and _rtc for the editor's managers,
        // while _objects stays the root's.
        CMObjectManager asEditor = createObjectManager("editor", "editor-pw");
        CMObject about = asEditor.fetchObjectHandleByPath("/about").fetchObject(false);
        assertTrue(about.isGrantedPermissionRead());
        // The editor may read about but neither edit nor delete it, as only the admins group holds
        // write permission there.
        assertFalse(about.isEditingAllowed());
        assertFalse(about.isDeletionAllowed());
        assertEquals(Collections.singletonList(_users.getGroupHandle("admins")), about.getPermissions().getPermissionWrite());
        CMObject images = asEditor.fetchObjectHandleByPath("/images").fetchObject(false);
        // Under images the editor may edit and delete without root permission.
        assertTrue(images.isEditingAllowed());
        assertFalse(images.isGrantedPermissionRoot());
        assertTrue(images.isDeletionAllowed());

        // The permissions are changed on a modifiable copy and stored through the root's object
        // manager.
        CMModifiableObjectPermissions permissions = new CMModifiableObjectPermissions(about.getPermissions());
        List editors = Collections.singletonList(_users.getGroupHandle("editors"));
        permissions.setPermissionWrite(editors);
        _objects.storeObjectPermissions(permissions);
        // Fetching about again shows editors as the only write group.
        assertEquals(editors, _objects.fetchObjectHandleByPath("/about").fetchObject(false).getPermissions().getPermissionWrite());
    }

    public void testValueParsing() throws Exception {
        CMContentHandle handle = _objects.fetchObjectHandleByPath("/about").fetchObject(true).getEditedContentHandle();
        CMAttributeValue fetched = handle.fetchDetailedContent().getAttributeValue("category");
        try {
            // Values from fetched detailed content reject changes, and the failed attempt does not
            // mark them changed.
            fetched.setValue("product");
            fail();
        } catch (IllegalStateException e) {
            assertFalse(fetched.wasChanged());
        }
        CMModifiableContent content = handle.createModifiableContent();
        content.getAttributeValue("category").setValue("product");
        // Only the attribute that was set is marked changed; abstract, untouched, is not.
        assertTrue(content.getAttributeValue("category").wasChanged());
        assertFalse(content.getAttributeValue("abstract").wasChanged());
        try {
            // Either of these two calls may throw; the test only requires that one does.
            content.setValidFrom(null);
            content.getAttributeValue("validFrom").setValue("2024");
            fail();
        } catch (IllegalArgumentException e) {
        }
        CMAttributeValue channels = content.getAttributeValue("channels");
        channels.setValue(Arrays.asList(new String[] {"web"}));
        try {
            // Once the channels value has been set, its display value is not available and the
            // call throws.
            channels.getDisplayValue();
            fail();
        } catch (IllegalStateException e) {
        }
        // A multienum value of "a" becomes a one-element list, and an empty string becomes an
        // empty list.
        assertEquals(Collections.singletonList("a"), CMAttributeValueFactory.createAttributeValue(
            "tags", "multienum", "a", "a", false, null, content).getEditableValue());
        assertEquals(Collections.EMPTY_LIST, CMAttributeValueFactory.createAttributeValue(
            "tags", "multienum", "", "", false, null, content).getEditableValue());
        // A string attribute given a non-string value, here an Integer, is editable as the empty
        // string.
        assertEquals("", CMAttributeValueFactory.createAttributeValue(
            "code", "string", new Integer(1), null, false, null, content).getEditableValue());
        CMAttributeValue links = CMAttributeValueFactory.createAttributeValue(
            "links", "linklist", "", null, false, null, content);
        try {
            // A list of plain strings is rejected for a link list, which keeps its empty value.
            links.setValue(Collections.singletonList("x"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(Collections.EMPTY_LIST, links.getEditableValue());
        }
        try {
            // The type "number" is not accepted by the factory.
            CMAttributeValueFactory.createAttributeValue("x", "number", "1", "1", false, null, content);
            fail();
        } catch (IllegalArgumentException e) {
        }

        assertTrue(specOf("radio", null).get(0) instanceof CMRadiobuttonsSpec);
        // With isTextLinkList set to "true", a link list field is not extensible; without that
        // key, it is.
        assertFalse(((CMLinkListFieldSpec) specOf(CMAttributeFactory.EDIT_FIELD_TYPE_LINKLIST, "isTextLinkList").get(0)).isExtensible());
        assertTrue(((CMLinkListFieldSpec) specOf(CMAttributeFactory.EDIT_FIELD_TYPE_LINKLIST, null).get(0)).isExtensible());
        try {
            // The spec with "length" set to "true" is rejected for a text field, as is the unknown
            // type "slider" below.
            specOf("textfield", "length");
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            specOf("slider", null);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    /** The edit field specs of an attribute with one spec of the type, with "true" under the key. */
    private static List specOf(String type, String key) {
        // With a null key the map holds an entry under null, so the spec has only the type as its
        // effective setting.
        Map spec = new HashMap();
        spec.put("type", type);
        spec.put(key, "true");
        // Apart from the single spec, the attribute is created with null and false arguments, as
        // only its edit field specs are asked for.
        return CMAttributeFactory.createAttribute("a", "string", null, null, null, false, false,
            Collections.singletonList(spec)).getEditFieldSpecs();
    }
}
