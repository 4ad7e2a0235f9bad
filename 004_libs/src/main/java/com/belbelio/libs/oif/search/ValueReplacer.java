package com.belbelio.libs.oif.search;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Replaces placeholders within strings with values.
 * Syntax for a placeholder is:
 * <code>${<i>variableDescription</i>}</code>
 * The variable description is a data specific representation of the
 * desired value.
 * Special characters (&lt;, &amp;, &gt;) are expanded by default,
 * addEntity(char, String) can be used to change / add this behavior.
 *
 */
class ValueReplacer {

    public static final String VAR_START = "${";
    public static final String VAR_END = "}";
    public static final char ESCAPE = '\\';

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by all replacers, so
     * printDate synchronizes on it.
     */
    private static final SimpleDateFormat _format = new SimpleDateFormat("yyyyMMddHHmmss");

    static {
      // Dates print in UTC; for example, midnight UTC on New Year's Day of 2000 becomes
      // "20000101000000".
      _format.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    private final ValueContainer _values;
    private final Map _entities;

    /**
     * Creates a ValueReplacer which returns values provided in the given container.
     * The created ValueReplacer uses the following default entities: &lt;, &amp; and &gt;.
     * @param values the container from which to get the values for replacing
     */
    ValueReplacer(ValueContainer values) {
        _values = values;
        _entities = new HashMap();
        addEntity('&', "&amp;");
        addEntity('<', "&lt;");
        addEntity('>', "&gt;");
    }

    /**
     * Adds a new special character to be expand / changes an existing one.
     * @param c character to be expanded
     * @param rep String representation for character in query
     */
    protected final void addEntity(char c, String rep) {
        // A later call for the same character overwrites the earlier representation.
        _entities.put(new Character(c), rep);
    }

    /**
     * Expands characters to their representation.
     * @param value String to be prepared
     * @return prepared String
     */
    protected final String quoteString(String value) {
        StringBuffer buffer = new StringBuffer(value);
        for (int i = 0; i < buffer.length(); i++) {
            String rep = (String) _entities.get(new Character(buffer.charAt(i)));
            if (rep != null) {
                buffer.replace(i, i + 1, rep);
                // continue right after the inserted representation
                i += rep.length() - 1;
            }
        }
        return buffer.toString();
    }

    /**
     * Returns a string representation for a Date.
     * @param value Date to prepare
     * @return String representation for UTC time of date
     */
    protected final String printDate(Date value) {
        synchronized (_format) {
            return _format.format(value);
        }
    }

    /**
     * Returns a string representation for an array.
     * @param value array to prepare
     * @return String representation of the array
     */
    protected String printArray(Object[] value) {
        StringBuffer replacement = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            replacement.append("<listitem>");
            // Items are formatted recursively, so nested arrays and Dates inside arrays work; a
            // null item throws a NullPointerException.
            replacement.append(getReplacement(value[i]));
            replacement.append("</listitem>");
        }
        return replacement.toString();
    }

    /**
     * Returns a string representation for a value. The string representation for
     * dates is UTC time, strings are quoted.
     * @param value value for which a representation is requested
     * @return String representation of the value
     */
    protected String getReplacement(Object value) {
        if (value instanceof String) {
            return quoteString((String) value);
        } else if (value instanceof Date) {
            return printDate((Date) value);
        } else if (value instanceof Object[]) {
            return printArray((Object[]) value);
        } else {
            // A null value never gets here from parse, which rejects null beforehand.
            throw new IllegalArgumentException(
                "Unsupported value type " + value.getClass().getName()
            );
        }
    }

    /**
     * Replaces all placeholders (as defined above) with their replacement.
     * Placeholders' meaning is described by their data specific meaning
     * (e.g. <code>${formFieldId}</code> or <code>${lit:Test}</code>).
     * To escape the meaning use backslash (e.g. <code>\${literal}</code>).
     * @param source the parsed String
     * @return the parsed String with replaced placeholders
     * @throws ParseException on errors within the parsing process (unable to find
     * variable description for placeholder, the placeholder is not closed)
     */
    String parse(String source) throws ParseException {
        StringBuffer buffer = new StringBuffer(source);

        int s = 0;
        while ((s = buffer.indexOf(VAR_START, s)) >= 0) {
            // we found ${
            if (s > 0 && buffer.charAt(s - 1) == ESCAPE) {
                // we have \${
                s++;
                continue;
            }

            int e = buffer.indexOf(VAR_END, s);
            while (e >= 0) {
                // we found }
                if (buffer.charAt(e - 1) == ESCAPE) {
                    // we have \}
                    // search next }
                    e = buffer.indexOf(VAR_END, e + 1);
                    continue;
                }
                // The key is the raw text between the braces; an escaped "\}" inside it keeps its
                // backslash.
                String key = buffer.substring(s + VAR_START.length(), e);
                Object value = _values.getValue(key);
                if (value == null) {
                    throw new ParseException(
                        "Unknown variable '" + key + "'",
                        buffer.toString(), s
                    );
                }
                String rep = getReplacement(value);
                buffer.replace(s, e + VAR_END.length(), rep);
                // Scanning resumes after the inserted text, so placeholders produced by a
                // replacement value are never expanded.
                s += rep.length();
                break;
            }
            if (e < 0) {
                throw new ParseException(
                    "Missing " + VAR_END + " for " + VAR_START,
                    buffer.toString(), s
                );
            }
        }
        return buffer.toString();
    }
}
