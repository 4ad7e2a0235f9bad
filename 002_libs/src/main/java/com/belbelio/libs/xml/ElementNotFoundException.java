/*
 * Checked parse failure that XmlUtil throws when a required child element is absent.
 */
package com.belbelio.libs.xml;

public class ElementNotFoundException extends ParseException {

    private static final long serialVersionUID = 8265685114128580612L;

    public ElementNotFoundException(String message) {
        super(message);
    }

}
