/*
 * Holds a text per locale in a map created on first use plus a default text, with optional
 * MessageFormat arguments and a markup hint. get picks the exact locale's text, falls back to the
 * default, and formats it when arguments exist. parseXml and buildXml read and write the texts as
 * sibling elements that differ only by a lang attribute, the one without it carrying the default.
 */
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
 * A {@link LocalizedString} which stores the strings and their locales inside
 * itself.
 */
public class LocalizedText implements LocalizedString {

    public static final LocalizedString DUMMY = new LocalizedText("dummy");

    private static final String LANG = "lang";

    // created lazily
    private Map _textByLocale;

    private boolean _containsMarkup;

    private String _defaultText;

    private Object[] _arguments;
    
    /**
     * Keys are language strings turned into locales, for example "de" becomes new Locale("de"); no
     * default text is set.
     */
    public LocalizedText(Map values) {
        this(null, false, null);
        for (Iterator i = values.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            set(new Locale((String) e.getKey()), (String) e.getValue());
        }
    }

    public LocalizedText(String defaultText) {
        this(defaultText, false, null);        
    }
    
    public LocalizedText(String defaultText, Object[] arguments) {
        this(defaultText, false, arguments);
    }
    
    public LocalizedText(String defaultText, boolean containsMarkup) {
        this(defaultText, containsMarkup, null);
    }

    public LocalizedText(String defaultText, boolean containsMarkup, Object[] arguments) {
        _textByLocale = null;
        _containsMarkup = containsMarkup;
        _defaultText = defaultText;
        _arguments = arguments;
    }
    
    /**
     * A LocalizedText source is copied into its own map but shares the argument array. Any other
     * implementation is probed across every locale the JVM reports, keeping those it says are
     * available, with no default and no arguments. A null source gives an empty text.
     */
    public LocalizedText(LocalizedString source) {
        if (source != null) {
            if (source instanceof LocalizedText) {
                LocalizedText sourceText = (LocalizedText) source;
                _containsMarkup = sourceText._containsMarkup;
                _defaultText = sourceText._defaultText;
                if (sourceText._textByLocale != null) {
                    _textByLocale = new HashMap(sourceText._textByLocale);
                }
                _arguments = sourceText._arguments;
            } else {
                Locale[] locales = Locale.getAvailableLocales();
                _containsMarkup = source.containsMarkup();
                _textByLocale = new HashMap();
                for (int i = 0; i < locales.length; i++) 
                    if (source.isAvailable(locales[i])) {
                        _textByLocale.put(locales[i], source.get(locales[i]));
                    }
                _arguments = null;
            }
        }
    }
    
    public LocalizedText() {
        this(null, false);
    }

    public LocalizedText(boolean containsMarkup) {
        this(null, containsMarkup);
    }

    /**
     * Only locale entries count, so a text with just a default is available in no locale.
     */
    public boolean isAvailable(Locale locale) {
        return _textByLocale != null && _textByLocale.containsKey(locale);
    }

    public boolean isAvailable(List locales) {
        for (Iterator i = locales.iterator(); i.hasNext(); ) {
            if (isAvailable((Locale) i.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the exact locale's entry, else the default; with arguments the chosen text is a
     * MessageFormat pattern, so in "{0} files" the {0} is replaced by the first argument as
     * localized for that locale.
     */
    public String get(Locale locale) {
        String result = null;
        if (_textByLocale != null && locale != null) {
            result = (String) _textByLocale.get(locale);
        }
        if (result == null) {
            result = _defaultText;
        }
        if (result != null && _arguments != null) {
            return new MessageFormat(result, locale).format(Localizer.localizeArgs(_arguments, locale));
        } else {
            return result;
        }
    }

    /**
     * Matching is by Locale equality, so Locale("de", "DE") does not find text stored under
     * Locale("de"); with no match the default is used.
     */
    public String get(List locales) {
        return get(getLocale(locales));
    }

    private Locale getLocale(List locales) {
        if (_textByLocale == null) {
            return null;
        }
        for (Iterator i = locales.iterator(); i.hasNext(); ) {
            Locale locale = (Locale) i.next();
            if (_textByLocale.containsKey(locale)) {
                return locale;
            }
        }
        return null;
    }

    public void setDefault(String text) {
        _defaultText = text;
    }
    
    /**
     * Null locales are refused because buildXml keeps the default text under the null key while it
     * writes.
     */
    public void set(Locale locale, String text) {
        if (locale == null) {
            throw new NullPointerException();
        }
        if (_textByLocale == null) {
            _textByLocale = new HashMap();
        }
        _textByLocale.put(locale, text);
    }

    /**
     * Entries count even if their text is empty. With only a default "x", isEmpty(false) is false
     * and isEmpty(true) is true.
     */
    public boolean isEmpty(boolean ignoreDefault) {
        return (_textByLocale == null || _textByLocale.size() == 0)
                && (ignoreDefault
                        || _defaultText == null
                        || _defaultText.length() == 0);
    }

    public boolean isEmpty() {
        return isEmpty(false);
    }

    /**
     * Starts at element if its name matches, otherwise at its next element sibling, and consumes
     * consecutive siblings with that name; returns the last one consumed, or element when none
     * matched, so the caller continues after it. For <t lang="de">A</t><t>B</t> with name t, de
     * gets A and the default becomes B.
     */
    public Element parseXml(Element element, String name) {
        Element previous = element;
        for (element = name.equals(element.getNodeName()) ? element : XmlUtil.getNextElementSibling(element);
                element != null && name.equals(element.getNodeName());
                element = XmlUtil.getNextElementSibling(element)) {
            String lang = element.getAttribute(LANG);
            String text = XmlUtil.getText(element);
            // DOM gives an empty string for a missing attribute, hence the length check; the last
            // element without lang wins as default.
            if (lang != null && lang.length() > 0) {
                Locale locale = new Locale(lang);
                set(locale, text);
            } else {
                _defaultText = text;
            }
            previous = element;
        }
        return previous;
    }

    /**
     * Creates one element per text in map order. The default is put under the null key so the same
     * loop writes it without a lang attribute, then removed again; only the language is written,
     * so country and variant are lost on a round trip.
     */
    public void buildXml(Node parent, String name) {
        Document doc = parent.getOwnerDocument();
        if (_textByLocale == null) {
            _textByLocale = new HashMap(2);
        }
        if (_defaultText != null) {
            _textByLocale.put(null, _defaultText);
        }
        for (Iterator keys = _textByLocale.keySet().iterator(); keys.hasNext();) {
            Locale locale = (Locale) keys.next();
            String lang = (locale == null ? null : locale.getLanguage());
            String text = (String) _textByLocale.get(locale);
            Element element = doc.createElement(name);
            if (lang != null) {
                element.setAttribute(LANG, lang);
            }
            assert text != null;
            element.appendChild(doc.createTextNode(text));
            parent.appendChild(element);
        }
        _textByLocale.remove(null);
    }

    public boolean containsMarkup() {
        return _containsMarkup;
    }

    public String toString() {
        return "LocalizedText[default = " + _defaultText
                + ", textByLocale = " + _textByLocale
                + ", containsMarkup = " + _containsMarkup + "]";
    }

    /**
     * Passes null through instead of creating an empty text.
     */
    public static LocalizedText valueOf(String defaultText) {
        if (defaultText == null) {
            return null;
        } else {
            return new LocalizedText(defaultText);
        }
    }
}
