/*
 * Checked exception for XML that cannot be parsed or lacks some expected content.
 */
package com.belbelio.libs.xml;

public class ParseException extends Exception {

    private static final long serialVersionUID = -5068610290254486542L;

    public ParseException(String message) {
        super(message);
    }

}
