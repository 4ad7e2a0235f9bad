/*
 * Checks that a licence is refused when it is missing, unparseable, unsigned, expired or badly
 * dated. One test asks a running ExampleServer for /license and expects a 403 carrying the read
 * error. refusal writes a licence text to a temp file, points a Jetty ContextHandler's init
 * parameter at it, runs LicenseListener.contextInitialized and returns the message of the
 * InvalidLicenseException that assertValidLicense throws. The expiry and date-format checks are
 * reached by calling the private checkExpiration through reflection.
 */
package com.belbelio.libs.licensekey;

import com.belbelio.example.ExampleServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import junit.framework.TestCase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * LicenseListener reads the licence file at context start; assertValidLicense refuses a
 * missing or invalid licence. Only refusals are shown.
 */
public class LicenseTest extends TestCase {

    public void testExampleRefusesMissingLicence() throws Exception {
        ExampleServer server = new ExampleServer();
        try {
            GetMethod get = new GetMethod(server.url("/license"));
            new HttpClient().executeMethod(get);
            assertEquals(403, get.getStatusCode());
            // Only the prefix is fixed; the read error that follows it can vary.
            assertTrue(get.getResponseBodyAsString(),
                    get.getResponseBodyAsString().startsWith("licence refused: Cannot read license file: "));
            // This returns the connection to HttpClient before the server is stopped.
            get.releaseConnection();
        } finally {
            server.stop();
        }
    }

    private static String refusal(String licence) throws Exception {
        File file = File.createTempFile("license", ".xml");
        // deleteOnExit removes the file only when the JVM exits, so each call leaves one file
        // behind until then.
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(licence);
        out.close();
        ContextHandler handler = new ContextHandler();
        handler.setInitParameter(LicenseListener.PARAM_LICENSE_FILE, file.getAbsolutePath());
        ServletContext context = handler.getServletContext();
        // contextInitialized runs before assertValidLicense is asked about the same context.
        new LicenseListener().contextInitialized(new ServletContextEvent(context));
        try {
            LicenseListener.assertValidLicense(context);
            fail("licence accepted");
            // This line is never reached, because fail throws; it only gives the method a return
            // on that path.
            return null;
        } catch (InvalidLicenseException e) {
            return e.getMessage();
        }
    }

    public void testRefusals() throws Exception {
        // Text that is not XML fails at parsing.
        assertTrue(refusal("no xml").startsWith("Cannot parse license file: "));
        String expired = "<root><license><applications/><expirationDate>20000101000000</expirationDate>"
                + "</license><signature>00112233445566778899aabbccddeeff</signature></root>";
        // The expired licence is refused for its signature, so its date is never checked on this
        // path.
        assertEquals("The license has no valid signature.", refusal(expired));
        // Replacing two characters of the signature with zz makes it fail already at reading.
        assertTrue(refusal(expired.replace("<signature>00", "<signature>zz")).startsWith("Cannot read license file: "));

        // the date is checked once the signature holds; here the check itself is called

        Method checkExpiration = LicenseKey.class.getDeclaredMethod("checkExpiration");
        // setAccessible allows the private call, and the method returns the exception rather than
        // throwing it.
        checkExpiration.setAccessible(true);
        LicenseKey key = new LicenseKey(new ByteArrayInputStream(expired.getBytes("UTF-8")));
        assertEquals("The license has already expired.",
                ((InvalidLicenseException) checkExpiration.invoke(key)).getMessage());
        // A date in a different format gives the malformed-date message instead.
        key = new LicenseKey(new ByteArrayInputStream(expired.replace("20000101000000", "2000-01-01").getBytes("UTF-8")));
        assertEquals("The license has an malformatted expiration date",
                ((InvalidLicenseException) checkExpiration.invoke(key)).getMessage());
    }
}
