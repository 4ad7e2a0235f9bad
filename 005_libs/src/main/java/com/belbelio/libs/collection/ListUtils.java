/*
 * Static helpers that join a collection into one delimited string and split a string into a list
 * of tokens.
 */
package com.belbelio.libs.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility methods for {@link List} handling.
 */
public abstract class ListUtils {

    public static String join(Collection list, String delimiter) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            // The delimiter is added only once the buffer holds text, so leading elements that
            // print as empty text get none: joining "" and "b" with "," yields "b".
            if (buffer.length() > 0) {
                buffer.append(delimiter); 
            }
            buffer.append(i.next());
        }
        return buffer.toString();
    }
    
    /**
     * Each character of delimiters separates tokens and empty tokens are dropped: "a,,b;c" with
     * ",;" gives [a, b, c].
     */
    public static List split(String text, String delimiters) {
        StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
        List result = new ArrayList();
        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken());
        }
        return result;
    }
}
