/*
 * Static, stateless string helpers for pages: HTML escaping, checking names against a restricted
 * character set and escaping them into it, building URIs with encoded query parameters, path info
 * and anchors, and shortening values for display. getRawContextUri and addToUri both pass their
 * buffer to addParametersToUri, which appends the query string. The display helpers share
 * UNDEFINED and ELLIPSIS, so a null value always shows as a single space and a shortened one ends
 * in " ...".
 */
package com.belbelio.libs.page;

import com.belbelio.libs.codec.UrlCodec;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Utilities for converting strings from and to HTML and from and to names that
 * contain only a restricted set of characters.
 */
public class Util {

	public static final String UNDEFINED = " ";
	private static final String ELLIPSIS = " ...";
	/**
	 * Marks an escape sequence in makeSafeName; a literal underscore is itself wrapped, so "_"
	 * becomes "___".
	 */
	private static final char ESCAPE = '_';

	/**
	 * Encodes special HTML character in <code>s</code> and returns the encoded
	 * string.
	 */
	public static String encodeAsHtml(String s) {
		StringBuffer sb = new StringBuffer();
		int l = s.length();
		for (int i = 0; i < l; i++) {
			char c = s.charAt(i);
			// Only these four characters are replaced; apostrophes and all other characters are
			// copied unchanged.
			switch (c) {
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
					break;
				case '"' :
					sb.append("&quot;");
					break;
				case '&' :
					sb.append("&amp;");
					break;
				default :
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns true if <code>c</code> is an allowed character in a name of an
	 * HTML web adress.
	 */
	private static boolean isValidChar(char c) {
		// Accepts only ASCII letters, digits, '-' and '_'.
		return (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_') && c != '.';
	}

	/**
	 * Checks if <code>name</code> can be used for naming submit buttons and
	 * throws an {@link IllegalArgumentException} in an error case.
	 */
	public static void checkName(String name) throws IllegalArgumentException {
		int length = name.length();
		for (int i = 0; i < length; i++) {
			char c = name.charAt(i);
			if (!isValidChar(c)) {
				throw new IllegalArgumentException("The name contains an illegal "
					+ "character: " + name);
			}
		}
	}
   
	/**
	 * Creates a valid name for an HTML web adress with the same semantics as
	 * <code>originalName</code>.
	 */
	public static String makeSafeName(String originalName) {
		StringBuffer sb = new StringBuffer(originalName.length());
		for (int i = 0; i < originalName.length(); i++) {
			char c = originalName.charAt(i);
			// Checked before isValidChar, although '_' is valid, so underscores in the input are
			// wrapped rather than copied.
			if (c == ESCAPE) {
				sb.append(ESCAPE);
				sb.append(c);
				sb.append(ESCAPE);
                           

			} else if (isValidChar(c)) {
				sb.append(c);
			} else {
				sb.append(ESCAPE);
				// The character code in lowercase hex, unpadded; for example '.' becomes "_2e_"
				// and a space becomes "_20_".
				sb.append(Integer.toHexString(c));
				sb.append(ESCAPE);
			}
		}
                
		return sb.toString();
	}

	public static URI getRawContextUri(RequestContext context, String path) {
		return getRawContextUri(context, path, null);
	}

	public static URI getRawContextUri(RequestContext context, String path, Map parameters) {
		HttpServletRequest request = context.getRequest();
		StringBuffer sb = new StringBuffer();
		sb.append(request.getContextPath());
		sb.append(path);
		// The path and context path are not encoded, so URI.create throws IllegalArgumentException
		// if they contain characters invalid in a URI.
		addParametersToUri(sb, parameters);
		return URI.create(sb.toString());
	}

	protected static void addParametersToUri(StringBuffer sb, Map parameters) {
    if(parameters != null) {
     // A '?' already in the buffer means a query exists, so the first pair is joined with '&'
     // instead.
     boolean showQuestionmark = (sb.indexOf("?") == -1);
        for (Iterator i = parameters.keySet().iterator(); i.hasNext();) {
          String key = (String) i.next();
          
          if (showQuestionmark) {
              showQuestionmark = false;
            sb.append('?');
          } else {
            sb.append('&');
          }
          String[] val;
          // Each value must be a String or a String[]; any other type throws ClassCastException.
          // Keys and values are URL-encoded, so a space, '&' or '#' stays inside its value.
          if(parameters.get(key) instanceof String ) {
             val = new String[] {(String)parameters.get(key)};
          }else {
             val = (String[])parameters.get(key);
          }
          
          // Array values repeat the key; {"a": ["1", "2"]} appended to "/p" yields "/p?a=1&a=2".
          for (int v = 0; v < val.length; v++) {
             if(v > 0) {
               sb.append('&');
             }            
             sb.append(UrlCodec.encode(key));
             sb.append('=');
             sb.append(UrlCodec.encode(val[v]));
          }
        }
      }
  }

	static void addPathInfoToUri(StringBuffer sb, String pathInfo) {
    if (pathInfo != null) {
      sb.append(pathInfo);
      }
  }

	/**
	 * Parts are appended in URI order: path info, then query, then fragment. The anchor is
	 * appended without encoding.
	 */
	public static URI addToUri(String uri, String pathInfo, Map parameters, String anchor) {
    StringBuffer sb = new StringBuffer(uri);
    addPathInfoToUri(sb, pathInfo);
    addParametersToUri(sb, parameters);
    if (anchor != null) {
      sb.append("#");
      sb.append(anchor);
      }
		return URI.create(sb.toString());
	}
    
	
	public static String computeHtmlDisplayValue(String nativeValue, int maxLength) {
        if (nativeValue == null) {
            return UNDEFINED;
        }
        // With maxLength 10 this is 6; output is cut once a 7th visible character is written,
        // giving 7 characters plus " ...".
        int maxLengthWithoutEllipsis = maxLength - ELLIPSIS.length();
        StringBuffer sb = new StringBuffer();
        boolean insideTag = false;
        int tagStart = -1;
        int tagNameEnd = -1; // also end of tag name if tag has no attributes
        int l = nativeValue.length();
        int resultLength = 0;
        for (int i = 0; i < l; i++) {
            char ch = nativeValue.charAt(i);
            if (ch == '<') {
                insideTag = true;
                tagStart = i;
                tagNameEnd = -1;
            }
            else if (insideTag && (tagNameEnd == -1) && (Character.isWhitespace(ch) || (ch == '/'))) {
                tagNameEnd = i;
            }
            else if (ch == '>') {
                if (insideTag) {
                    if (tagNameEnd == -1) {
                        tagNameEnd = i;
                    }
                    String tag = nativeValue.substring(tagStart + 1, tagNameEnd);
                    if ("br".equalsIgnoreCase(tag)) {
                        // Newlines from br tags are not counted in resultLength, and the text is
                        // not HTML-encoded.
                        sb.append("\n");
                    }
                }
                insideTag = false;
            }
            else {
                if (!insideTag) {
                    sb.append(ch);
                    resultLength++;
                }
                if (resultLength > maxLengthWithoutEllipsis) {
                    sb.append(ELLIPSIS);
                    break;
                }
            }

        }
        return sb.toString();
	}
	
	
	public static String computeTextDisplayValue(String nativeValue, int maxLength) {
	    if (nativeValue == null) {
	        return UNDEFINED;
	    }
	    // For non-null input maxLength must be at least 4; otherwise the end index below is
	    // negative and substring throws.
	    int maxLengthWithoutEllipsis = maxLength - ELLIPSIS.length();
	    
	    if (nativeValue.length() > maxLengthWithoutEllipsis) {
	        // For maxLength 10, "abcdefghijk" (11 chars) becomes "abcdef ..." (exactly 10).
	        nativeValue =
	            nativeValue.substring(0, maxLengthWithoutEllipsis) + ELLIPSIS;
	    }
	   
	    // Encoding runs after truncation, so an entity is never split, but the encoded result can
	    // be longer than maxLength.
	    return Util.encodeAsHtml(nativeValue);
	}
    
	public static String computeListDisplayValue(List displayValues) {
        StringBuffer buffer = new StringBuffer();
        if (!displayValues.isEmpty()) {
            for (Iterator i = displayValues.iterator(); i.hasNext();) {
                // Each element must be a String, or the cast throws ClassCastException. Values are
                // joined as given, without HTML encoding, and an empty list yields "".
                String value = (String)i.next();
                buffer.append(value);
                if (i.hasNext()) {
                    buffer.append("<br />");
                }
            }
        }
        return buffer.toString();
    }
}
