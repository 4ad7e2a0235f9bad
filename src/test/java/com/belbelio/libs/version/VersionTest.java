package com.belbelio.libs.version;

import junit.framework.TestCase;

/**
 * The version strings come from version.properties.
 */
public class VersionTest extends TestCase {

    public void testVersionStringsFromTheBundle() {
        // The major version keeps only the first two parts of the version.
        assertEquals("6.7", Version.getMajorVersion());
        // numbers only, as the licence check compares them part by part
        assertEquals("6.7.1", Version.getVersion());
        assertEquals("6.7.1.0 (r1)", Version.getFullVersionWithRevision());
    }
}
