/*
 * Starts a CmsServer, logs an XMLAPIClient in as root and checks both config accessors against
 * that server. SystemConfigAccessor is read by a single key and by key lists, for keys, counts and
 * attributes, and converts dates between the user's format, the system format and the canonical
 * form. UserConfigAccessor writes texts, elements and attributes, removes a key and reads
 * everything back through getAll. Refusals arrive as XMLAPIServerAnswerException carrying a
 * numeric error code. The server is stopped in finally, so a failing assertion does not leave it
 * running.
 */
package com.belbelio.libs.jif;

import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.stubs.cms.CmsServer;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

/** System and user config read from and written to the CMS stand-in. */
public class ConfigAccessorTest extends TestCase {

    public void testSystemAndUserConfig() throws Exception {
        CmsServer cms = new CmsServer();
        // The server is started with 0, and the client then connects to whatever port getPort()
        // reports.
        cms.start(0);
        try {
            XMLAPIClient client = new XMLAPIClient("localhost", cms.getPort());
            client.setLogin("root");
            client.setPassword("secret");
            SystemConfigAccessor system = new SystemConfigAccessor(client);

            XmlConfig mimeTypes = system.getElements(SystemConfigAccessor.KEY_MIME_TYPES);
            assertEquals("image/png", mimeTypes.getValue("png"));
            // A list of keys gives a list of texts in the order of the keys.
            assertEquals(Arrays.asList(new String[] {"index", "1"}), system.getTexts(Arrays.asList(
                new String[] {SystemConfigAccessor.KEY_INDEX_FILENAME, SystemConfigAccessor.KEY_SES_IS_ACTIVE})));
            try {
                // An unknown key is refused with error code 60009.
                system.getTexts("content.noSuchKey");
                fail();
            } catch (XMLAPIServerAnswerException e) {
                assertEquals(60009, e.getErrorCode());
            }

            assertEquals(Arrays.asList(new String[] {"en", "de"}), system.installedLanguages());
            // The keys of several entries are joined in request order: four mime type keys, then
            // three permission keys. The count of 4 on the next line matches the first group.
            assertEquals(Arrays.asList(new String[] {"html", "png", "jpg", "pdf", "0", "1", "2"}), system.getKeys(
                Arrays.asList(new String[] {SystemConfigAccessor.KEY_MIME_TYPES, SystemConfigAccessor.KEY_GLOBAL_PERMISSIONS})));
            assertEquals(Collections.singletonList("4"), system.getCounts(Collections.singletonList(SystemConfigAccessor.KEY_MIME_TYPES)));
            // Without a name list, getAttributes gives attribute names; with one, it gives their
            // values.
            assertEquals(Collections.singletonList("unit"), system.getAttributes(SystemConfigAccessor.KEY_THUMBNAIL_SIZE));
            assertEquals(Collections.singletonList("px"), system.getAttributes(SystemConfigAccessor.KEY_THUMBNAIL_SIZE,
                Collections.singletonList("unit")));
            // dates are typed in the user's format (root: dd.MM.yyyy HH:mm)
            XMLAPICalendar date = system.parseDate("05.01.2024 12:30");
            // One parsed date yields three forms: the user format it was typed in, the system
            // format yyyy-MM-dd HH:mm, and a canonical form that formatDateTime turns back into
            // the user format.
            assertEquals("05.01.2024 12:30", date.getUserConfigFormatted());
            assertEquals("2024-01-05 12:30", date.getSystemConfigFormatted());
            assertEquals("05.01.2024 12:30", system.formatDateTime(date.getCanonicalForm()));
            try {
                // A date written in the system format instead of the user's is refused with 50001.
                system.parseDate("2024-01-05");
                fail();
            } catch (XMLAPIServerAnswerException e) {
                assertEquals(50001, e.getErrorCode());
            }

            UserConfigAccessor userConfig = new UserConfigAccessor(client);
            userConfig.setTexts(Collections.singletonMap(UserConfigAccessor.KEY_LIST_DISPLAY_ROWS, "10"));
            // The extra name stores this element under editor, and the last assertion reads it
            // back with getAll("editor").
            userConfig.setElements(Collections.singletonMap("guiPreferences",
                "<guiPreferences><externalEditorEncoding>UTF-8</externalEditorEncoding></guiPreferences>"), "editor");
            userConfig.setAttributes("languages", Collections.singletonMap("default", "en"));
            userConfig.removeKey(Collections.singletonList(UserConfigAccessor.KEY_TEXT_AREA_WIDTH));
            XmlConfig user = userConfig.getAll();
            assertEquals("10", user.getValue(UserConfigAccessor.KEY_LIST_DISPLAY_ROWS));
            assertEquals("en", user.getAttribute("languages", "default"));
            // After removeKey the value is absent, so getValue returns the null default it was
            // given.
            assertEquals(null, user.getValue(UserConfigAccessor.KEY_TEXT_AREA_WIDTH, null));
            assertEquals("UTF-8", userConfig.getAll("editor").getValue(UserConfigAccessor.KEY_EXTERNAL_EDITOR_ENCODING));
        } finally {
            cms.stop();
        }
    }
}
