package com.belbelio.libs.oif.search;

import org.xml.sax.SAXException;

/**
 * Signals that an invalid query was tried to be parsed.
 */
public class ParseException extends Exception {

    ParseException(SAXException e) {
        super("Invalid XML");
        // The cause is set here because the superclass constructor used takes only a message.
        initCause(e);
    }

    public ParseException(String message, String buffer, int position) {
        super(message + " at '" + buffer + "' position " + position);
    }

}
