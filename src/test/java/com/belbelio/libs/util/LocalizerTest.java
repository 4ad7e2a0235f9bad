/*
 * Exercises Localizer through exception messages. setUp sets the resource base name only long
 * enough to create the localizer, then clears it, so lookups without an explicit localizer have
 * nothing to search. Keys are looked up in the exception's package and then in its superclass's.
 * Unknown keys fall back to the key with its arguments unless strict mode is on. Asking for a new
 * locale while no base name is set fails.
 */
package com.belbelio.libs.util;

import java.util.Locale;
import java.util.MissingResourceException;

import com.belbelio.libs.http.InvalidHttpStatusException;
import com.belbelio.libs.http.NoConnectionException;

import junit.framework.TestCase;

public class LocalizerTest extends TestCase {

    /** Localizer keeps one instance per locale for good, so this test uses a locale of its own. */
    private static final Locale LOCALE = new Locale("de", "AT");

    private Localizer _localizer;

    protected void setUp() {
        Localizer.setResourcesBaseName("com.belbelio.libs.util.messages");
        _localizer = Localizer.getLocalizer(LOCALE);
        Localizer.setResourcesBaseName(null);
    }

    public void testExceptionMessagesAreLocalizedByPackageAndSuperclass() throws Exception {
        try {
            new XmlConfig().getValue("db.host");
            fail();
        } catch (ConfigException e) {
            assertEquals("Kein Konfigurationseintrag 'db.host'", e.getLocalizedMessage(_localizer));
            // without a base name nothing can be looked up
            assertEquals("config_entry_not_found[db.host]", e.getLocalizedMessage());
        }
        // http has no such key, so the package of the superclass LocalizableException is tried
        assertEquals("Status 404: Not Found", new InvalidHttpStatusException(
            "invalid_status_code", 404, "Not Found").getLocalizedMessage(_localizer));
        assertEquals("No open connection",
            new NoConnectionException("no_open_connection").getLocalizedMessage(_localizer));
        // For this locale the weekday array starts with Monday at index 0.
        assertEquals("Montag", _localizer.getWeekdays()[0]);
    }

    public void testUnknownKeysLenientAndStrict() {
        ConfigException unknown = new ConfigException("unknown_key", new Object[] { "x" });
        assertEquals("unknown_key[x]", unknown.getLocalizedMessage(_localizer));
        // Strict mode is a static switch, so the finally block must reset it or later tests would
        // get exceptions for missing keys.
        Localizer.setIsStrict(true);
        try {
            unknown.getLocalizedMessage(_localizer);
            fail();
        } catch (MissingResourceException expected) {
        } finally {
            Localizer.setIsStrict(false);
        }
        try {
            Localizer.getLocalizer(new Locale("xx"));
            fail("no base name set");
        } catch (IllegalStateException expected) {
        }
    }
}
