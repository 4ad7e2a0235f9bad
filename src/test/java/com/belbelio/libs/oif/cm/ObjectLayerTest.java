package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.stubs.cms.CmsServer;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Arrays;

import junit.framework.TestCase;

/** J6: the object layer on the CMS stand-in. */
public class ObjectLayerTest extends TestCase {

    private CmsServer _cms;
    private CMObjectManager _objects;

    protected void setUp() throws Exception {
        _cms = new CmsServer();
        _cms.start(0);
        XMLAPIClient client = new XMLAPIClient("localhost", _cms.getPort());
        client.setLogin("root");
        client.setPassword("secret");
        client.setSession("s1");
        PermissionFactory permissions = new PermissionFactory(client);
        CMUserManager users = new CMUserManager(client, permissions, false);
        CMUserManager liveUsers = new CMUserManager(client, permissions, true);
        CMRtcManager rtc = new CMRtcManager(client, Arrays.asList(new Locale[] {Locale.ENGLISH}), users, permissions);
        _objects = new CMObjectManager(client, rtc, users, liveUsers);
    }

    protected void tearDown() {
        _cms.stop();
    }

    public void testTree() throws Exception {
        CMObject root = _objects.fetchObjectHandleByPath("/").fetchObject(true);
        System.out.println(root);
        List children = _objects.fetchChildren(root, false);
        for (Iterator i = children.iterator(); i.hasNext();) {
            CMObjectHandle h = (CMObjectHandle) i.next();
            CMObject o = h.fetchObject(true);
            System.out.println(o.getPath() + " " + o.getEditedTitle());
        }
    }
}
