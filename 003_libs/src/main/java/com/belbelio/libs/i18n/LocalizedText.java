package com.belbelio.libs.i18n;

import com.belbelio.libs.xml.XmlUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A modifiable container for strings in multiple languages.
 */
public class LocalizedText implements LocalizedString {

    /**
     * A shared mutable instance; calling set on it changes it for every user.
     */
    public static final LocalizedString DUMMY = new LocalizedText("dummy");

    private static final String LANG = "lang";
    /**
     * Created lazily, so null means no locale entries; every read checks for null.
     */
    private HashMap textByLocale;
    private boolean containsMarkup;
    private String defaultText;
    private Object[] arguments;

    public LocalizedText(Map values) {
        // Passing null makes set store no default text, so get falls back to null.
        this(null, false, null);
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            set(new Locale((String) e.getKey()), (String) e.getValue());
        }
    }

    /**
     * Creates a new <code>LocalizedText</code> with the given default string.
     */
    public LocalizedText(String defaultText) {
        this(defaultText, false, null);
    }

    /**
     * Creates a new <code>LocalizedText</code> with the given default message and
     * the given arguments.
     */
    public LocalizedText(String defaultText, Object[] arguments) {
        this(defaultText, false, arguments);
    }


    /**
     * Creates a new <code>LocalizedText</code> with the given default string, and the
     * knowledge wether the string contains markup.
     */
    public LocalizedText(String defaultText, boolean containsMarkup) {
        this(defaultText, containsMarkup, null);
    }

    public LocalizedText(String defaultText, boolean containsMarkup, Object[] arguments) {
        this.textByLocale = null;
        this.containsMarkup = containsMarkup;
        set(defaultText);
        this.arguments = arguments;
    }


    /**
     * Creates a new <code>LocalizedText</code> with the same contents as the given
     * <code>LocalizedString</code>. This is a conversion method.
     */
    public LocalizedText(LocalizedString source) {
        if (source != null) {
            if (source instanceof LocalizedText) {
                LocalizedText sourceText = (LocalizedText) source;
                this.containsMarkup = sourceText.containsMarkup;
                this.defaultText = sourceText.defaultText;
                if (sourceText.textByLocale != null) {
                    this.textByLocale = new HashMap(sourceText.textByLocale);
                }
                // The argument array is shared with the source, not copied.
                this.arguments = sourceText.arguments;
            } else {
                // Only locales the JVM lists are probed, so a string for another locale is lost;
                // no default text is copied.
                Locale[] locales = Locale.getAvailableLocales();
                this.containsMarkup = source.containsMarkup();
                this.textByLocale = new HashMap();
                for (int i = 0; i < locales.length; i++) {
                    if (source.isAvailable(locales[i])) {
                        this.textByLocale.put(locales[i], source.get(locales[i]));
                    }
                }
                // Arguments are dropped because source.get has already formatted them.
                this.arguments = null;
            }
        }
    }

    /**
     * Creates a new <code>LocalizedText</code> without markup.
     */
    public LocalizedText() {
        this(null, false);
    }


    /**
     * Creates a new <code>LocalizedText</code> with the knowledge wether the string
     * contains markup.
     */
    public LocalizedText(boolean containsMarkup) {
        this(null, containsMarkup);
    }

    /**
     * Returns <code>true</code> if this object contains a string for the given
     * locale. Otherwise it returns <code>false</code>.
     */
    public boolean isAvailable(Locale locale) {
        return this.textByLocale != null
            && this.textByLocale.containsKey(locale);
    }

    public boolean isAvailable(List locales) {
        if (locales != null) {
            for (Iterator i = locales.iterator(); i.hasNext();) {
                // True if any listed locale has text; the default text does not count.
                if (this.isAvailable((Locale) i.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns this <code>LocalizedText</code> in the given locale. If no string
     * is available in this locale, the default string is returned.
     *
     * @param locale The locale in which the <code>LocalizedText</code> is to
     * be returned.
     * @return the value of this tuple in the requested locale; is <code>null</code> if
     *      neither a value for the requested locale nor a default string is defined.
     */
    public String get(Locale locale) {
        String result = this.defaultText;
        if (locale != null && this.textByLocale != null) {
            // A locale with no entry falls back to the default, not to a more general locale.
            result = (String) this.textByLocale.get(locale);
            if (result == null) {
                result = this.defaultText;
            }
        }
        if (result != null && arguments != null) {
            // With arguments the text is formatted as a MessageFormat pattern; LocalizedString
            // arguments are resolved in the same locale.
            result = new MessageFormat(result, locale).format(Localizer.localizeArgs(arguments, locale));
        }
        return result;
    }

    public String get(List locales) {
        String result;
        Locale locale = locales != null && !locales.isEmpty() ? (Locale) locales.get(0) : null;
        // As in get(Locale), arguments are applied in the locale whose text was found.
        if (this.textByLocale != null && locales != null) {
            result = null;
            for (Iterator i = locales.iterator(); i.hasNext()
                && result == null;) {
                Object key = i.next();
                result = (String) this.textByLocale.get(key);
                if (result != null) {
                    locale = (Locale) key;
                }
            }
            if (result == null) {
                result = this.defaultText;
            }
        } else {
            result = this.defaultText;
        }
        if (result != null && arguments != null) {
            result = new MessageFormat(result, locale).format(Localizer.localizeArgs(arguments, locale));
        }
        return result;
    }

    public String get(Locale l, String d) {
        String result = get(l);
        // Null only when there is neither a locale entry nor a default text.
        if (result == null) {
            result = d;
        }
        return result;
    }

    /**
     * Store a localized string for the given locale.
     *
     * @param locale the locale for which the string is to be stored.
     * @param text the text to store.
     * @throws NullPointerException if the locale is <code>null</code>.
     */
    public void set(Locale locale, String text) {
        if (locale == null) {
            throw new NullPointerException();
        }
        if (this.textByLocale == null) {
            this.textByLocale = new HashMap();
        }
        if (text == null) {
            // Null removes the entry, so the map never holds null values and a null get means
            // missing.
            this.textByLocale.remove(locale);
        } else {
            this.textByLocale.put(locale, text);
        }
    }

    /**
     * Stores the default text of this <code>LocalizedText</code>.
     */
    public void set(String text) {
        this.defaultText = text;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        // Empty if there are no locale entries and the default is null or "".
        return (this.textByLocale == null || this.textByLocale.size() == 0)
                && (this.defaultText == null || this.defaultText.length() == 0);
    }

    public Element parseXml(Element element, String name) {
        Element previous = element;
        // Starts at the given element if its name matches, otherwise at its next sibling.
        element = name.equals(element.getNodeName()) ? element : XmlUtil.getNextElementSibling(element);
        while (element != null && name.equals(element.getNodeName())) {
            String lang = element.getAttribute(LANG);
            String text = XmlUtil.getText(element);
            // A missing or empty lang attribute makes the element the default text; a later one
            // replaces an earlier one.
            if (lang != null && lang.length() > 0) {
                Locale locale = new Locale(lang);
                this.set(locale, text);
            } else {
                this.set(text);
            }
            previous = element;
            element = XmlUtil.getNextElementSibling(element);
        }
        // Returns the last matching element read, or the input element if none matched, so the
        // caller can continue after it.
        return previous;
    }

    public void buildXml(Node parent, String name) {
        Document doc = parent.getOwnerDocument();
        if (this.textByLocale == null) {
            // Created so the default text can go into the map during the loop.
            this.textByLocale = new HashMap(2);
        }
        // the default text is written temporarily under the null key, without a lang attribute
        if (this.defaultText != null) {
            this.textByLocale.put(null, this.defaultText);
        }
        for (Iterator keys = this.textByLocale.keySet().iterator(); keys.hasNext();) {
            Locale locale = (Locale) keys.next();
            String lang = locale == null ? null : locale.getLanguage();
            String text = (String) this.textByLocale.get(locale);
            Element element = doc.createElement(name);
            if (lang != null) {
                element.setAttribute(LANG, lang);
            }
            // Holds because set never stores null and the default is added only when non-null.
            assert text != null;
            element.appendChild(doc.createTextNode(text));
            parent.appendChild(element);
        }
        // Removes the temporary null entry; if an exception occurs above, it stays and later reads
        // see it.
        this.textByLocale.remove(null);
    }

    /* (non-Javadoc)
     * @see com.belbelio.libs.i18n.LocalizedString#containsMarkup()
     */
    public boolean containsMarkup() {
        return containsMarkup;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "LocalizedText[default = " + defaultText + ", textByLocale = "
            + textByLocale + ", containsMarkup = " + containsMarkup + "]";
    }

    /**
     * Constructs a <code>LocalizedText</code> holding the given text as the
     * default value.
     *
     * @param defaultText the text stored into the LocalizedText.
     * @return a <code>LocalizedText</code> holding the text for the default locale.
     */
    public static LocalizedText valueOf(String defaultText) {
        if (defaultText == null) {
            // Returns null, not an empty text, for null input.
            return null;
        } else {
            return new LocalizedText(defaultText);
        }
    }
}
