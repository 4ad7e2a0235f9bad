package com.belbelio.libs.i18n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a simple localization facility based on {@code ResourceBundle}.
 */
public class Localizer {

    private static Log _log = LogFactory.getLog(Localizer.class);
    private ResourceBundle bundle;
    private Locale locale;

    private Localizer(String baseName, Locale locale) {
        try {
            // If the bundle is missing, it stays null; the lookups then fall back to the key.
            this.bundle = ResourceBundle.getBundle(baseName, locale);
        } catch (MissingResourceException e) {
            _log.fatal("Missing ressources '" + baseName + "'"
                + " for '" + locale.getLanguage() + "'");
        }
        this.locale = locale;
    }

    /**
     * Creates a new localizer for the given baseName and locale.
     */
    public static Localizer getLocalizer(String baseName, Locale locale) {
        // No caching here; every call runs a bundle lookup.
        return new Localizer(baseName, locale);
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isLocalizable(String key) {
        try {
            // getString throws instead of returning null for a missing key; a value that is not a
            // string throws ClassCastException, which is not caught.
            return this.bundle != null && this.bundle.getString(key) != null;
        } catch (MissingResourceException e) {
            return false;
        }
    }

    /**
     * Returns the value for local corresponding to the given key, if available.
     * If not available the key itself is returned.
     * @return the localized String
     */
    public String localize(String key) {
        if (this.bundle != null) {
            try {
                return this.bundle.getString(key);
            } catch (MissingResourceException e) {
                _log.warn("Missing localization '" + locale.getLanguage() + "' of '" + key + "'");
            }
        }
        // The key itself is returned, so a missing text shows the key instead of failing.
        return key;
    }

    public String localize(String key, Object[] args) {
        // The key text used as a fallback is also parsed as a pattern, so braces in it are
        // formatted.
        return new MessageFormat(this.localize(key), locale).format(this.localizeArgs(args));
    }

    /**
     * Localizes the given objects and returns a new object array containing only
     * objects which simply can be used as argument for a MessageFormat instance.
     */
    Object[] localizeArgs(Object[] args) {
        return localizeArgs(args, locale);
    }

    static Object[] localizeArgs(Object[] args, Locale locale) {
        // A null array throws NullPointerException; the caller's array is never changed.
        Object[] newArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a instanceof LocalizedString) {
                newArgs[i] = ((LocalizedString) a).get(locale);
            } else {
                newArgs[i] = args[i];
            }
        }
        return newArgs;
    }

    public List localize(List keys) {
        if (this.bundle == null) {
            // With no bundle, the keys come back unchanged in a new list.
            return new ArrayList(keys);
        }
        List results = new ArrayList(keys.size());
        for (Iterator i = keys.iterator(); i.hasNext();) {
            results.add(this.localize((String) i.next()));
        }
        return results;
    }
}
