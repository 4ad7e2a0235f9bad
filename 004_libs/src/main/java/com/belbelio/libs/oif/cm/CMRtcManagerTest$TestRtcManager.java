/*
 * Test double for CMRtcManager whose fetchAttributes ignores the query, puts the enclosing test's
 * attribute into the "attributes" cache under its name, sets a flag and returns a list holding
 * just that attribute.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

class TestRtcManager extends CMRtcManager {
    /**
     * Becomes true on the first fetchAttributes call and is never reset here.
     */
    private boolean _fetched = false;

    public TestRtcManager(
        final XMLAPIConfig config, final XMLAPIClient cmClient) {
        super(config, cmClient);
    }

    /** force fetch **/
      List fetchAttributes(Query q) {
        Ehcache attributeCache = CMRtcManagerTest.getCacheManager(CMRtcManagerTest.this).getEhcache("attributes");
        // Keyed by attribute name, so later name lookups in the cache find it.
        attributeCache.put(new Element(CMRtcManagerTest.getTestAttribute(CMRtcManagerTest.this).getName(),
                CMRtcManagerTest.getTestAttribute(CMRtcManagerTest.this)));
        _fetched = true;
        final List result = new ArrayList();
        result.add(CMRtcManagerTest.getTestAttribute(CMRtcManagerTest.this));
        return result;
    }
}
