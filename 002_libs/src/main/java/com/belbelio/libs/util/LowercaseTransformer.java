package com.belbelio.libs.util;

public class LowercaseTransformer implements StringTransformer
{
    /**
     * Transforms the String.
     * @param text the text to consider
     * @return the transformed text
     */
    public String transform( String text )
    {
        // Lowercasing follows the default locale.
        return text == null ? null : text.toLowerCase();
    }
}
