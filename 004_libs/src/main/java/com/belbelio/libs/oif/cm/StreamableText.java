package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;

import java.io.IOException;
import java.io.Reader;

/**
 * Represents an attribute whose textual value can be accessed via Java streams.
 */
public interface StreamableText extends Streamable {

    /**
     * Gives an appropriate object for reading the attribute.
     */
    Reader downloadValue() throws IOException, OifException;

    /**
     * @see #downloadValue
     * @param is the reader supplying the value to upload
     */
    void uploadValue(Reader is) throws IOException, OifException;

}
