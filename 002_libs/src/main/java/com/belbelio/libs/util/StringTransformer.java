package com.belbelio.libs.util;

/**
 * Transforms a String into another one.
 */
public interface StringTransformer
{
    /**
     * Transforms the String.
     * @param text the text to consider
     * @return the transformed text
     */
    public String transform( String text );
}
