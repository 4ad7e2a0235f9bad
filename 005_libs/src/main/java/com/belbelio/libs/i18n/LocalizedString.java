package com.belbelio.libs.i18n;

import java.util.List;
import java.util.Locale;

/**
 * A String which is localizable.
 * 
 * @see Localizer
 * @see LocalizedMessage
 * @see LocalizedText
 * @see FixedLocalizedString
 * @see ClippedString
 */
public interface LocalizedString {
    /**
     * Shared mutable instance; calling set or setDefault on it through a cast would change it for
     * every user.
     */
    public static final LocalizedString EMPTY_STRING = new LocalizedText("");

    /**
     * Returns the localized string for the given <code>locale</code>.
     */
    String get(Locale locale);

    /**
     * Returns the first localized string for one of the given
     * <code>locales</code>.
     */
    String get(List locales);

    /**
     * Returns whether there is a text available in the given <code>locale</code>.
     */
    boolean isAvailable(Locale locale);

    /**
     * Returns whether there is a text available in one of the given
     * <code>locales</code>.
     */
    boolean isAvailable(List locales);

    /**
     * This method is a hint whether the string needs to be escaped when
     * rendering in HTML.
     */
    boolean containsMarkup();
    
    /**
     * Returns whether this LocalizedString is empty.
     */
    boolean isEmpty();

}
