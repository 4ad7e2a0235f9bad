package com.belbelio.libs.jif.cm;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.jif.um.UMUserAccessor;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.stubs.cms.CmsServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import junit.framework.TestCase;

/** J4: user proxies and objects on the CMS stand-in. */
public class CMAccessorsTest extends TestCase {

    private CmsServer _cms;
    private XMLAPIClient _client;

    protected void setUp() throws Exception {
        _cms = new CmsServer();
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
        users.existsUser("editor");
        users.authenticate("editor", "editor-pw");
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
        assertEquals(Collections.singletonList("2003"),
            objects.getWhere(Collections.singletonMap(CMObjectAccessor.KEY_PARENT, "2002")));
        assertEquals("Logo", objects.get("/images/logo", CMObjectAccessor.KEY_TITLE));
        assertEquals(java.util.Arrays.asList(new String[] {"png", "jpg"}),
            new CMObjClassAccessor(_client).get("image", CMObjClassAccessor.KEY_CONTENT_TYPES));

        String id = objects.create("/images", "banner", "image");
        assertEquals("/images/banner", objects.get(id, CMObjectAccessor.KEY_PATH));
        Map settings = new HashMap();
        settings.put(CMObjectAccessor.KEY_TITLE, "Banner");
        objects.set(id, settings);
        assertEquals("Banner", objects.get("/images/banner", CMObjectAccessor.KEY_TITLE));
        assertEquals(Boolean.TRUE, objects.get("2002", CMObjectAccessor.KEY_HAS_CHILDREN));

        objects.delete(id);
        try {
            objects.get(id, CMObjectAccessor.KEY_TITLE);
            fail();
        } catch (XMLAPIServerAnswerException e) {
            assertTrue(e.hasErrorCode(60001));
            assertFalse(e.hasErrorCode(60009));
        }
    }
}
