package com.belbelio.libs.i18n;

import java.util.List;
import java.util.Locale;

/**
 * This interface declares method to store localized string and retrieve them according
 * to a set of given {@code Locale}s.
 */
public interface LocalizedString {

    /**
     * An empty <code>LocalizedString</code>.
     */
    public static final LocalizedString EMPTY_STRING = new LocalizedText("");

    /**
     * Returns this <code>LocalizedString</code> in the given locale. The
     * returned string is not the real string of a locale but may defined
     * to be a fallback value, if the requested locale is not contained
     * in this container. Giving {@code null} as the <code>Locale</code>
     * may return the default string or any other fallback string defined
     * be this <code>LocalizedString</code>.
     *
     * @param l The locale in which the <code>LocalizedString</code> is to be returned.
     * @return the value of this tuple in the requested locale or the default
     *         string for given <code>Locale</code>.
     */
    public String get(Locale l);

    /**
     * Returns the first string that matches one of the provided {@code locales},
     * according to their order.
     *
     * @param locales the list of {@link Locale}s where the order is a priority list
     * @return the value of one of the provided locales or a fallback value
     */
    public String get(List locales);


    /**
     * Returns this <code>LocalizedString</code> in the given locale. The
     * arguments behave nearly the same as {@code get(Locale l)}, but the given
     * default value {@code d} is returned if there is no matching string
     * for the given nor the <code>LocalizedString</code>'s default locale.
     *
     * @param l The locale in which the <code>LocalizedString</code> is to be returned.
     * @param d The default value returned if no matching string is found
     * @return the value of this tuple in the requested locale or the default
     *         value given to this method.
     */
    public String get(Locale l, String d);

    /**
     * Returns <code>true</code> if this object contains a string for the given
     * locale. Otherwise it returns <code>false</code>.
     */
    public boolean isAvailable(Locale l);

    /**
     * Returns <code>true</code> if this object contains a string for the given
     * first matching locale. Otherwise it returns <code>false</code>.
     */
    public boolean isAvailable(List locales);

    /**
     * Returns <code>true</code> if this <code>LocalizedString</code> contains markup
     * in any of its localized strings, <code>false</code> else.
     */
    public boolean containsMarkup();

    /**
     * Returns <code>true</code> if this <code>LocalizedString</code> does not contain
     * any strings, <code>false</code> else.
     */
    public boolean isEmpty();
}
