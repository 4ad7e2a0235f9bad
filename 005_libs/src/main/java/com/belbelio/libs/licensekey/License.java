package com.belbelio.libs.licensekey;

import java.util.Date;

/**
 * Ermöglicht die Prüfung, ob eine bestimmte Anwendung auf einem bestimmten Rechner mit
 * einem bestimmten Schlüssel ausgeführt werden darf.
 */
public class License {

    private InvalidLicenseException _exception;
    private LicenseKey _key;

    /**
     * Every validate call throws this exception.
     */
    License(InvalidLicenseException exception) {
        _exception = exception;
    }

    /**
     * Erzeugt eine Instanz für den übergebenen Schlüssel.
     */
    public License(LicenseKey key) {
        // An invalid key is still kept, so getId answers while validate throws the reason.
        if (!key.isValid()) {
            _exception = new InvalidLicenseException(key.getInvalidityReason());
        }
        this._key = key;
    }

    /**
     * Liefert die Id des Schlüssels.
     */
    public String getId() {
        return _key.getId();
    }

    /**
     * Prüft, ob dieser Schlüssel zur Ausführung überhaupt verwendet werden darf.
     */
    public final void validate() throws InvalidLicenseException {
        // Expiry is checked only while no failure is stored. Once set, the same exception is
        // rethrown on every call. A null date never expires.
        if (_exception == null) {
            Date expirationDate = _key.getExpirationDate();
            if (expirationDate != null && new Date().after(expirationDate)) {
                _exception = new InvalidLicenseException(
                    "The license has expired on " + expirationDate + ".");
            }
        }
        if (_exception != null) {
            throw _exception;
        }
    }

    /**
     * Prüft, ob der Schlüssel zur Ausführung der übergebenen Anwendung auf diesem Rechner benutzt
     * werden darf.
     */
    public final void validate(final String appName, final String appVersion)
        throws InvalidLicenseException {
        if (appName == null) {
            throw new IllegalArgumentException("No application name passed.");
        }
        // General validity comes before the application, version and core checks.
        validate();
        if (!_key.isAppLicensed(appName)) {
            throw new InvalidLicenseException(
                "The license is not valid for the application '" + appName + "'.");
        }
        if (appVersion != null && !isVersionValid(_key.getVersion(), appVersion)) {
            throw new InvalidLicenseException(
                "The license is not valid for version " + appVersion + ".");
        }
        Integer maxCores = _key.getMaxCores(appName);
        int availableCores = Runtime.getRuntime().availableProcessors();
        // Equal counts pass; an application without a core limit is rejected.
        if (maxCores == null || availableCores > maxCores) {
            throw new InvalidLicenseException(
                "This machine has " + availableCores + " cores but only " + maxCores +
                " cores are licensed");
        }
    }

    /**
     * Matches an equal version or a prefix followed by a non-digit: "1.2" allows "1.2.3" but not
     * "1.20". A null licensed version allows none.
     */
    private boolean isVersionValid(final String licensedVersion, final String appVersion) {
        return (licensedVersion != null &&
                (appVersion.equals(licensedVersion) ||
                 appVersion.startsWith(licensedVersion) &&
                 !Character.isDigit(appVersion.charAt(licensedVersion.length()))));
    }

}
