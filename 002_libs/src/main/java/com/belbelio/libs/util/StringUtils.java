package com.belbelio.libs.util;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.ecs.filter.CharacterFilter;

/**
 * Some Utility functions for formatting chars and strings.
 */
public class StringUtils {

	public static final String KEY_YES = "yes";
	public static final String KEY_NO = "no";
	public static final String KEY_ON = "on";
	public static final String KEY_OFF = "off";
	
	/**
	 * Compact fourteen-digit timestamp, e.g. "20240131235959"; both parse and format use GMT so a
	 * round trip does not shift by the local offset.
	 */
	private static final String FORMAT_ISO_DATE_TIME =
			"yyyyMMddHHmmss";

	/** Private to avoid instances. */
	private StringUtils() {
	}
	
	private static final CharacterFilter encodeFilter;
	static {
	    encodeFilter = new CharacterFilter();
	    // single quotes are left unencoded
	    encodeFilter.removeAttribute("'");	    
	}

	private static final CharacterFilter decodeFilter;
    static {
        decodeFilter = new CharacterFilter();
        // The default mappings are removed first so this filter only maps the numeric entities
        // below back to characters.
        decodeFilter.removeAttribute("\"");
        decodeFilter.removeAttribute("'");
        decodeFilter.removeAttribute("&");
        decodeFilter.removeAttribute("<");
        decodeFilter.removeAttribute(">");

        decodeFilter.addAttribute("&#34;", "\"");
        decodeFilter.addAttribute("&#8217;", "'");
        decodeFilter.addAttribute("&#38;", "&");
        decodeFilter.addAttribute("&#60;", "<");
        decodeFilter.addAttribute("&#62;", ">");
    }	
	
    public static String getEncodedHTMLString(String string) {
    	return encodeFilter.process(string);
    }

    public static String getDecodedHTMLString(String string) {
        // process maps single characters, so the entities are replaced here; "&#38;" goes last so
        // that a decoded "&" does not start another entity
        for (Iterator i = decodeFilter.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            if (!"&#38;".equals(entry.getKey())) {
                string = string.replace((String) entry.getKey(), (String) entry.getValue());
            }
        }
        return string.replace("&#38;", (String) decodeFilter.get("&#38;"));
    }	
	
	public static Date parseISODateTimeString(String string) throws ParseException {
		// A new formatter per call because SimpleDateFormat is not thread-safe and cannot be
		// shared in a static field.
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_ISO_DATE_TIME);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		return formatter.parse(string);
	}

	public static String getISODateTimeStringFromDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_ISO_DATE_TIME);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(date);
	}
	
    public static Calendar getCalendarFromISODateTimeString(String string)
        throws ParseException
    {
        // The Calendar uses the default time zone, while the parsed instant was read as GMT.
        Calendar calendar = Calendar.getInstance();        
    	calendar.setTime(parseISODateTimeString(string));
         
        return calendar;
    }
    
    public static String getISODateTimeStringFromCalendar(Calendar calendar) {
    	return getISODateTimeStringFromDate(calendar.getTime());
    }	
	
    public static Boolean makeBoolean(String stringValue) {
    	if (stringValue != null) {
    		if (stringValue.equalsIgnoreCase(KEY_NO)
				|| stringValue.equalsIgnoreCase(KEY_OFF))
    			return Boolean.FALSE;
    		if (stringValue.equalsIgnoreCase(KEY_YES)
    		    || stringValue.equalsIgnoreCase(KEY_ON))
    		    	return Boolean.TRUE;
    	}
    	// Anything other than yes/no/on/off falls back to Boolean parsing: only "true" in any case
    	// gives TRUE, and null gives FALSE.
    	return new Boolean(stringValue);
    }
   
    public static String getPathBaseName(String path) {
        File file = new File(path);
        String name = file.getName();
        // Only the last dot counts, so "a.tar.gz" gives base name "a.tar"; a leading dot as in
        // ".profile" gives an empty base name.
        int idx = name.lastIndexOf(".");
        if (idx > -1) {
            return name.substring(0, idx);
        }
        return name;
    }

    public static String getPathExtension(String path) {
        File file = new File(path);
        String name = file.getName();
        int idx = name.lastIndexOf(".");
        if (idx > -1) {
            // A trailing dot and a name with no dot both give "", never null.
            if (idx + 1 < name.length()) {
                return name.substring(idx + 1);
            }
            return "";
        }
        return "";
    }
    
	public static List split(String line, String search) {
		// Every character in search is a separate delimiter and empty tokens are dropped, so
		// split("a,,b", ",") gives [a, b].
		StringTokenizer tokenizer = new StringTokenizer(line, search);
		List tokens = new ArrayList();
		while (tokenizer.hasMoreTokens()) {
			tokens.add(tokenizer.nextToken());
		}
		return tokens;
	}

	public static String replaceAll(String content, String search,
			String replaceBy) {
		if (content != null && search != null && replaceBy != null) {
			int idx = content.indexOf(search);
			if (idx == -1) {
				return content;
			}
			// The search resumes after the inserted text, so a replacement containing the search
			// string is not replaced again; each match adds one recursion level.
			String subString = content.substring(idx + search.length());
			StringBuffer buffer = new StringBuffer();
			buffer.append(content.substring(0, idx));
			buffer.append(replaceBy);
			buffer.append(replaceAll(subString, search, replaceBy));
			return buffer.toString();
		}
		return content;
	}
	
    public static int count(String s, char c) {
        final int size = s.length();
        int result = 0;
        for (int i = 0; i < size; ++i) {
            if (s.charAt(i) == c) {
                ++result;
            }
        }
        assert result >= 0;
        return result;
    }    

    /**
     * Escape characters for text appearing in as a string value in source
     * code, such as in a Java or JavaScript string literal.
     * 
     * <P>
     * Escaping characters for use in a Java string is not quite as simple as
     * escaping characters for HTML. For example, Java strings don't accept
     * newline characters - a newline is represented using a backslash : '\n'.
     * 
     * @param aText
     *            String to escape for use as a string value in source code.
     */
    public static String escape(final String aText) {
        if (aText == null) {
            return null;
        }
        final StringBuffer result = new StringBuffer(aText.length());
        final char[] characters = aText.toCharArray();
        for (int i = 0; i < characters.length; ++i) {
            char c = characters[i];
            switch (c) {
            case '\n':
                result.append("\\n");
                break;
            case '\r':
                result.append("\\r");
                break;
            case '\t':
                result.append("\\t");
                break;
            case '"':
            case '\'':
            // Quote and backslash get a backslash prefix and then fall through to the default
            // branch, which appends the character itself.
            case '\\':
                result.append('\\');
            default:
                // Remaining control characters become "\x" with two hex digits, e.g. 0x1B becomes
                // "\x1b".
                if (c >= 0 && c < ' ') {
                    result.append("\\x" + (c >> 4)
                            + Integer.toHexString(c & 0xF));
                } else {
                    result.append(c);
                }
                break;
            }
        }
        return result.toString();
    }
    
    /**
     * guess the date format from the value pattern
     * todo: parse delimiters and check if format is allowed
     * @param value value to guess date format
     */
    public static DateFormat guessDateFormat(final String value) {
        final StringBuffer format = new StringBuffer();
        // The first separator found decides the pattern: "-" before "." before "/", and no
        // separator means "yyyyMMdd".
        if (value.indexOf('-') >= 0) {
            format.append("yy-MM-dd");
        } else if (value.indexOf('.') >= 0) {
            format.append("dd.MM.yy");
        } else if (value.indexOf('/') >= 0) {
            format.append("MM/dd/yy");
        } else {
            format.append("yyyyMMdd");
        }
        if (value.indexOf(' ') >= 0) {
            format.append(' ');
        }
        final int time = value.indexOf(':');
        if (time >= 0) {
            // An M or m after the first colon is taken as an AM/PM marker and adds the "a" field.
            final boolean marker = value.indexOf('M', time) >= 0 || value.indexOf('m', time) >= 0;
            format.append(marker ? "h:mm" : "H:mm");
            if (marker) {
                format.append("a");
            }
        }
        // todo how to deal with wrong format, for example 11.09.1999
        return new SimpleDateFormat(format.toString());
    }
    
    /**
     * Replaces <, >, & and " with &lt;, &gt;, &amp; and &quot; so that
     * the output will be shown correctly in an html page.
     */
    public static String encodeAsHtml(String s) {
        return(encodeXmlEntities(s));
    }
    
    /**
     * Encodes raw Java input in XML policy. Encodes &lt;, &gt;, &amp; and &quot;.
     * 
     * @param s input
     */
    public static String encodeXmlEntities(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0, l = s.length(); i < l; ++i) {
            final char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;"); break;
            case '>':
                sb.append("&gt;"); break;
            case '&':
                sb.append("&amp;"); break;
            case '"':
                sb.append("&quot;"); break;
            default:
                sb.append(c); break;
            }
        }
        return (sb.toString());
    }
    
   /**
    * clip a string at the given maximum length by removing
    * the middle part and keeping the balance
    * @param value string to be clipped
    * @param maxLength intended maximum length
    * @return the clipped string
    */
   public static String getClippedString(final String value, final int maxLength) {
       final String ellipsis = "\u2026";
       if (maxLength < ellipsis.length()) {
           throw new IllegalArgumentException(
               new StringBuffer()
                   .append("max length must at least be: ")
                   .append(ellipsis.length()).toString());
       }
       if (value.length() <= maxLength) {
           return value;
       }
       // The ellipsis takes one character, so for length 10 and maxLength 5 remove is 6 and
       // keepLeft 2, giving 2 + 1 + 2 = 5 characters.
       final int remove = value.length() - maxLength + ellipsis.length();
       // The odd extra character, if any, is kept on the right side.
       final int keepLeft = (value.length() - remove) / 2;
       return new StringBuffer()
           .append(value.substring(0, keepLeft))
           .append(ellipsis)
           .append(value.substring(keepLeft + remove))
           .toString();
   }
   
   /**
    * surrounds the text with double quote characters
    * @param text the text to quote
    * @return the quoted string
    */
   public static String quote(String text) {
       return text == null ? null : new StringBuffer().append("\"").append(text).append("\"").toString();
   }

   /**
    * removes double and single quote characters from the 
    * given string
    * @param text string from which quotes are removed
    * @return the unquoted string
    */
   public static String unquote(String text) {
       if (text == null)
           return null;
       else if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
           return text.substring(1, text.length() - 1);
       else if (text.length() > 1 && text.startsWith("'") && text.endsWith("'"))
           return text.substring(1, text.length() - 1);
       else
           return text;
   }
}
