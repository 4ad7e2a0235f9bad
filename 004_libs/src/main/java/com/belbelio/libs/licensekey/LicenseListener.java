/*
 * Reads a license file when the web application starts, stores the resulting LicenseKey in the
 * servlet context, and removes it again when the application stops. The file name comes from the
 * "licenseFile" init parameter or, failing that, from a context attribute named after this class.
 * Startup logs the version, plus any applications a subclass lists through getApplications. It
 * then validates the key, but a failed validation is only logged. A missing, unreadable or
 * unparsable file still yields a stored LicenseKey, built around an InvalidLicenseException. The
 * static accessors give other code the stored key under the LicenseKey class name.
 */
package com.belbelio.libs.licensekey;

import com.belbelio.libs.version.Version;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseListener implements ServletContextListener {
    public static final String PARAM_LICENSE_FILE = "licenseFile";
    private static final String CONTEXT_KEY_LICENSE = LicenseKey.class.getName();
    private static final Log _log = LogFactory.getLog(LicenseListener.class);

    public final void contextInitialized(ServletContextEvent event) {
        String[] applications = getApplications();
        // getApplications returns null unless overridden, and that null picks the plain log line
        // here and the no-argument validate below.
        if (applications == null) {
            _log.info("Version: " + Version.getFullVersionWithRevision());
        } else {
            _log.info("Applications: " + Arrays.asList(applications) + " " + Version.getFullVersionWithRevision());
        }
        ServletContext context = event.getServletContext();
        initLicense(context, applications);
    }

    public final void contextDestroyed(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        setLicense(context, null);
    }

    protected void initLicense(ServletContext context, String[] applications) {
        String fileName = context.getInitParameter(PARAM_LICENSE_FILE);
        if (fileName == null) {
            // fall back to a context attribute named after this class
            fileName = (String) context.getAttribute(LicenseListener.class.getName());
        }

        LicenseKey license = createLicense(context, fileName);
        try {
            _log.info("License: " + license.getSerial());
        } catch (IOException e) {
            _log.warn("License: cannot compute serial");
        }
        // The key is stored before validation, so getLicense returns it even when the validation
        // below fails.
        setLicense(context, license);
        // validate, against the applications if given
        try {
            if (applications == null) {
                license.validate();
            } else {
                license.validate(applications, Version.getVersion());
            }
        } catch (InvalidLicenseException e) {
            // Validation failures are only logged, so the application keeps starting with an
            // invalid license in place.
            _log.error(e.getMessage());
        }
    }

    protected String[] getApplications() {
        return null;
    }

    // STATIC ACCESSORS

    public static void assertValidLicense(ServletContext context) throws InvalidLicenseException {
        // Before contextInitialized or after contextDestroyed no attribute is set, so getLicense
        // returns null and this call throws NullPointerException.
        getLicense(context).validate();
    }

    private static LicenseKey createLicense(ServletContext context, String fileName) {
        LicenseKey license;
        // Only when neither the init parameter nor the fallback attribute was set.
        if (fileName == null) {
            license = new LicenseKey(new InvalidLicenseException("Missing context parameter: " + PARAM_LICENSE_FILE));
        } else {
            File licenseFile = getLicenseFile(context, fileName);
            license = createLicense(licenseFile);
        }
        return license;
    }

    private static File getLicenseFile(ServletContext context, String fileName) {
        File licenseFile;
        {
            // first: try as is
            File file = new File(fileName);
            // The name is tried first as given, absolute or relative to the working directory.
            // Only if no such file exists is it resolved against the web application's real root
            // path, whose existence is not checked here.
            if (file.exists()) {
                licenseFile = file;
            } else {
                // second: try context-dependent
                licenseFile = new File(context.getRealPath("/"), fileName);
            }
        }
        return licenseFile;
    }

    /**
     * Read failures (a signature that is not hex among them) and parse failures are turned into an
     * invalid LicenseKey whose message names the file.
     */
    private static LicenseKey createLicense(File licenseFile) {
        LicenseKey license;
        try {
            license = new LicenseKey(licenseFile);
        } catch (IOException | IllegalArgumentException e) {
            license = new LicenseKey(
                    new InvalidLicenseException("Cannot read license file: " + licenseFile, e));
        } catch (com.belbelio.libs.xml.ParseException e) {
            license = new LicenseKey(
                    new InvalidLicenseException("Cannot parse license file: " + licenseFile, e));
        }
        return license;
    }

    /**
     * A null license removes the attribute, which is how contextDestroyed clears it.
     */
    private static void setLicense(ServletContext context, LicenseKey license) {
        if (license == null) {
            context.removeAttribute(CONTEXT_KEY_LICENSE);
        } else {
            context.setAttribute(CONTEXT_KEY_LICENSE, license);
        }

    }

    public static LicenseKey getLicense(ServletContext context) {
        return (LicenseKey) context.getAttribute(CONTEXT_KEY_LICENSE);
    }

}
