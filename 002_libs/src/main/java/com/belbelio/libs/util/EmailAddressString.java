package com.belbelio.libs.util;

import java.util.Locale;

/** A wrapper for a string that represents an email address, allowing
    sorting addresses.
*/
public class EmailAddressString implements Comparable {
    private final String _sortKey;
    private final String _address;

    /** Creates the EmailAddressString. The parameters indicate the
     * address string and the locale.
    */
    public EmailAddressString(String address, Locale locale) {
        String sortKey = null;
        sortKey = "";
        // The last '@' splits local part from domain, so a local part that itself contains '@'
        // stays intact.
        int separatorPos = address.lastIndexOf('@');
        if (separatorPos != -1) {
            sortKey += address.substring(separatorPos);
        }
        sortKey += ' ';
        if (separatorPos != -1) {
            sortKey += address.substring(0, separatorPos);
        } else {
            // Without an '@' the key is a space followed by the whole address, so such entries
            // sort before all addresses with a domain.
            sortKey += address;
        }

        // Lower-casing with the given locale makes the order case-insensitive; the stored address
        // keeps its original case.
        sortKey = sortKey.toLowerCase(locale);
        _address = address;
        _sortKey = sortKey;
    }

    /** Returns the address string */
    public String toString() {
        return _address;
    }

    /** Compares this object with another such object, based on the sort
     * key.
    */
    public int compareTo(Object o) {
        // Throws ClassCastException for any argument that is not an EmailAddressString.
        return _sortKey.compareTo(((EmailAddressString)o).getSortKey());
    }

    /** Returns the string that is used for sorting. */
    protected String getSortKey() {
        return _sortKey;
    }
}
