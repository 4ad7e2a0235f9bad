/*
 * Defers the lookup of a resource-bundle message key until a string is requested. Each get or
 * isAvailable call builds a fresh Localizer for baseName and the chosen locale, so no bundle is
 * held here. A null locale falls back to the JVM default locale throughout. get(List) tries the
 * locales in order and uses the first one whose bundle has the key, while isAvailable(List) checks
 * only the first locale.
 */
package com.belbelio.libs.i18n;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A {@code LocalizedString} that represents a message key plus an optional argument list.
 * The localization is done when the message is retrieved.
 */
public class LocalizedMessage implements LocalizedString, Comparable {

    private String key;
    private String baseName;
    private Object[] arguments;
    /**
     * Only reported by containsMarkup(); it never changes the returned text.
     */
    private boolean containsMarkup;

    public LocalizedMessage(String key, String baseName, Object[] arguments) {
        this(key, baseName, false, arguments);
    }

    public LocalizedMessage(String key, String baseName, boolean containsMarkup,
                            Object[] arguments) {
        this.key = key;
        this.baseName = baseName;
        this.arguments = arguments;
        this.containsMarkup = containsMarkup;
    }

    public LocalizedMessage(String key, String baseName, boolean containsMarkup) {
        this(key, baseName, containsMarkup, null);
    }

    public LocalizedMessage(String key, String baseName) {
        this(key, baseName, null);
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.i18n.LocalizedString#get(java.util.Locale)
     */
    public String get(Locale l) {
        if (l == null) {
            l = Locale.getDefault();
        }
        Localizer localizer = getLocalizer(l);
        // Without arguments the bundle text is returned as-is, so braces and apostrophes in it are
        // not run through MessageFormat.
        if (arguments != null) {
            return localizer.localize(key, arguments);
        }
        return localizer.localize(key);
    }


    /* (non-Javadoc)
     * @see com.belbelio.libs.i18n.LocalizedString#get(java.util.List)
     */
    public String get(List locales) {
        if (locales == null || locales.isEmpty()) {
            // A null or empty list is treated as a list holding only the default locale.
            locales = Arrays.asList(new Locale[] {Locale.getDefault()});
        }
        Iterator i = locales.iterator();
        while (i.hasNext()) {
            Locale l = (Locale) i.next();
            if (isAvailable(l)) {
                return get(l);
            }
        }
        // Reached when no listed locale has the key; the default locale is used, and if it lacks
        // the key too, the key itself comes back. Example: for [fr, de] with "greeting" missing in
        // both, the result is "greeting".
        return get((Locale) null);
    }


    /* (non-Javadoc)
     * @see com.belbelio.libs.i18n.LocalizedString#get(java.util.Locale, java.lang.String)
     */
    public String get(Locale l, String d) {
        if (isAvailable(l)) {
            return get(l);
        } else {
            return d;
        }
    }

    protected Localizer getLocalizer(Locale l) {
        return Localizer.getLocalizer(baseName, (l == null) ? Locale.getDefault() : l);
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.i18n.LocalizedString#isAvailable(java.util.Locale)
     */
    public boolean isAvailable(Locale l) {
        return Localizer.getLocalizer(baseName, (l == null) ? Locale.getDefault() : l)
            .isLocalizable(key);
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.i18n.LocalizedString#isAvailable(java.util.List)
     */
    public boolean isAvailable(List locales) {
        if (locales == null || locales.isEmpty()) {
            return isAvailable((Locale) null);
        }
        // Later locales in the list are ignored here, unlike in get(List).
        return isAvailable((Locale) locales.get(0));
    }


    /* (non-Javadoc)
     * @see com.belbelio.libs.i18n.LocalizedString#containsMarkup()
     */
    public boolean containsMarkup() {
        return containsMarkup;
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.i18n.LocalizedString#isEmpty()
     */
    public boolean isEmpty() {
        // Always false, even when the key exists in no bundle.
        return false;
    }

    public String toString() {
        // The arguments array prints through its default toString, which shows its type and hash
        // code rather than its elements.
        return "LocalizedMessage[key=" + key
            + ", baseName=" + baseName
            + ", arguments=" + arguments
            + ", containsMarkup=" + containsMarkup
            + "]";
    }

    /**
     * Compares this String with the specified String.  This compares the keys.
     * @throws ClassCastException if the specified object is not a <code>LocalizedMessage</code>.
     */
    public int compareTo(Object o) {
        // Only keys are compared; baseName and arguments are ignored, and a null key throws
        // NullPointerException.
        return this.key.compareTo(((LocalizedMessage) o).key);
    }
}
