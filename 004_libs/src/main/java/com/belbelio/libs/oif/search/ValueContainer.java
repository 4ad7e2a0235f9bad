package com.belbelio.libs.oif.search;

/**
 * Gives the values that a {@link ValueReplacer} puts in for the placeholders of a query.
 */
public interface ValueContainer {

    /**
     * @param key the variable description between <code>${</code> and <code>}</code>
     * @return the value, or null if the container has none for the key
     */
    Object getValue(String key) throws ParseException;

}
