package com.belbelio.libs.jif;

import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.stubs.cms.CmsServer;

import java.util.Arrays;

import junit.framework.TestCase;

/** J4: system and user config read from the CMS stand-in. */
public class ConfigAccessorTest extends TestCase {

    public void testSystemAndUserConfig() throws Exception {
        CmsServer cms = new CmsServer();
        cms.start(0);
        try {
            XMLAPIClient client = new XMLAPIClient("localhost", cms.getPort());
            client.setLogin("root");
            client.setPassword("secret");
            SystemConfigAccessor system = new SystemConfigAccessor(client);

            XmlConfig mimeTypes = system.getElements(SystemConfigAccessor.KEY_MIME_TYPES);
            assertEquals("image/png", mimeTypes.getValue("png"));
            assertEquals(Arrays.asList(new String[] {"index", "1"}), system.getTexts(Arrays.asList(
                new String[] {SystemConfigAccessor.KEY_INDEX_FILENAME, SystemConfigAccessor.KEY_SES_IS_ACTIVE})));
            try {
                system.getTexts("content.noSuchKey");
                fail();
            } catch (XMLAPIServerAnswerException e) {
                assertEquals(60009, e.getErrorCode());
            }

            XmlConfig user = new UserConfigAccessor(client).getAll();
            assertEquals("50", user.getValue(UserConfigAccessor.KEY_LIST_DISPLAY_ROWS));
        } finally {
            cms.stop();
        }
    }
}
