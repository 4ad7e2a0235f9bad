/*
 * Reads the version parts from the com.belbelio.libs.version.version resource bundle once, when
 * the class loads, and assembles them into fixed strings that the static getters return. If the
 * bundle or any key is missing, class initialization fails.
 */
package com.belbelio.libs.version;

import java.util.ResourceBundle;

public class Version {

    private static final String _majorVersion1;

    private static final String _majorVersion;

    private static final String _fullVersionWithRevision;

    private static final String _fullVersion;

    private static final String _version;

    static {
        ResourceBundle bundle = ResourceBundle.getBundle("com.belbelio.libs.version.version");
        _majorVersion1 = bundle.getString("MAJOR_VERSION1");
        _majorVersion = new StringBuffer()
                .append(_majorVersion1)
                .append(".")
                .append(bundle.getString("MAJOR_VERSION2"))
                .toString();
        String minor = bundle.getString("MINOR_VERSION");
        String patchLevel = bundle.getString("PATCH_LEVEL");
        String inofficialSuffix = bundle.getString("INOFFICIAL_SUFFIX");
        String revision = bundle.getString("REVISION");
        // Numbers only, e.g. "2.0.4", as LicenseKey compares the version part by part.
        _version = _majorVersion + "." + minor;
        // The patch level and suffix are appended without separators. For example, MAJOR_VERSION1
        // 2, MAJOR_VERSION2 0, MINOR_VERSION 4, PATCH_LEVEL p1 and INOFFICIAL_SUFFIX -beta give
        // 2.0.4p1-beta.
        _fullVersion = new StringBuffer()
                .append(_majorVersion)
                .append(".")
                .append(minor)
                .append(patchLevel)
                .append(inofficialSuffix)
                .toString();
        // With REVISION 812, the example above becomes 2.0.4p1-beta (r812).
        _fullVersionWithRevision = new StringBuffer()
                .append(_fullVersion)
                .append(" (r")
                .append(revision)
                .append(")")
                .toString();
    }

    /**
     * All values are static, so the class is never instantiated.
     */
    private Version() {
    }

    public static String getVersion() {
        return _version;
    }

    public static String getFullVersion() {
        return _fullVersion;
    }

    public static String getFullVersionWithRevision() {
        return _fullVersionWithRevision;
    }

    public static String getMajorVersion1() {
        return _majorVersion1;
    }

    public static String getMajorVersion() {
        return _majorVersion;
    }

}
