/*
 * Refers to a message by key and bundle base name and resolves its text through the Localizer for
 * that base name on each call, optionally passing format arguments. Ordering is by base name, then
 * by key.
 */
package com.belbelio.libs.i18n;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A String which identifies a localized string with a {@link
 * Localizer Localizer's} key.
 * 
 * <code>LocalizedMessage</code>s are immutable.
 * 
 * @see Localizer
 */
public class LocalizedMessage implements LocalizedString, Comparable {

    private String _key;

    private String _baseName;

    private Object[] _arguments;

    private boolean _containsMarkup;

    public LocalizedMessage(String key, String baseName, Object[] arguments) {

        this(key, baseName, false, arguments);

    }

    /**
     * @param containsMarkup to escape or not to escape
     */
    public LocalizedMessage(String key, String baseName,
                            boolean containsMarkup, Object[] arguments) {
                                
        _key = key;
        _baseName = baseName;
        _arguments = arguments;
        _containsMarkup = containsMarkup;
    }

    public LocalizedMessage(String key, String baseName, boolean containsMarkup) {
        this(key, baseName, containsMarkup, null);
    }

    /**
     * Resolves to the Object[] constructor with null arguments, so markup is off and no arguments
     * are passed.
     */
    public LocalizedMessage(String key, String baseName) {
        this(key, baseName, null);
    }

    /**
     * With arguments the localizer's formatting variant is used, otherwise the plain lookup.
     */
    public String get(Locale locale) {
        Localizer localizer = getLocalizer(locale);
        if (_arguments != null) {
            return localizer.localize(_key, _arguments);
        }
        else {
            return localizer.localize(_key);
        }
    }

    /**
     * Returns the text for the first listed locale whose localizer can localize the key; if none
     * can, the bare key comes back, for example title rather than a translated text.
     */
    public String get(List locales) {
        for (Iterator i = locales.iterator(); i.hasNext(); ) {
            Locale locale = (Locale) i.next();
            if (isAvailable(locale)) {
                return get(locale);
            }
        }
        return _key;
    }
    
    protected Localizer getLocalizer(Locale locale) {
        return Localizer.getLocalizer(_baseName, locale);
    }

    /**
     * Looks the localizer up directly rather than through getLocalizer, so an override of that
     * method changes get(Locale) but not this check or the locale choice in get(List).
     */
    public boolean isAvailable(Locale locale) {
        return Localizer.getLocalizer(_baseName, locale).isLocalizable(_key);
    }

    public boolean isAvailable(List locales) {
        for (Iterator i = locales.iterator(); i.hasNext(); ) {
            if (isAvailable((Locale) i.next())) {
                return true;
            }
        }
        return false;
    }

    public boolean containsMarkup() {
        return _containsMarkup;
    }

    /**
     * Joins base name and key, for example messages.title for base name messages and key title.
     */
    public String toString() {
        return _baseName + "." + _key;
    }

    public int compareTo(Object o) {
        int base = _baseName.compareTo(((LocalizedMessage) o)._baseName);
        return base == 0
                ? _key.compareTo(((LocalizedMessage) o)._key) 
                : base;
    }

    public boolean isEmpty() {
        return false;
    }
}
