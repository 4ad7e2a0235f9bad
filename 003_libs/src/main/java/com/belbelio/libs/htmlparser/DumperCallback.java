/*
 * Writes each parser event back out as markup text to the given Writer, rebuilding tags, end tags,
 * comments and declarations around the names and bodies it receives. Each handler wraps any
 * IOException from the Writer in a CallbackException built from the exception's text alone, so no
 * document path or line number is attached. Nothing here flushes or closes the writer; whoever
 * owns it must do that.
 */
package com.belbelio.libs.htmlparser;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * Outputs every parser event to a Writer in a way that produces output
 * ideally identical to the parsed file. This is normally helpful only
 * for debugging purposes.
 *
 */
public class DumperCallback implements Callback {

    /**
     * Platform line separator, read once and written for each newline event.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    //-- instance variables -----------------------

    protected Writer out;

    //-- constructors -----------------------------

    public DumperCallback (Writer writer) {
        out = writer;
    }

    //-- methods ----------------------------------

    public void handleTag(String name, Map attributes, boolean isEmpty)
            throws CallbackException
    {
        try {
            out.write("<" + name);
            if (attributes != null) {
                // Attributes come out in the map's own key order.
                Iterator keys = attributes.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Values are written exactly as received, with no quotes or escaping added; a
                    // null value leaves a bare attribute name.
                    String value = (String) attributes.get(key);
                    out.write(" " + key);
                    if (value != null) {
                        out.write("=" + value);
                    }
                }
            }
            // Empty elements get a space before the slash, so name br gives "<br />".
            out.write(isEmpty ? " />" : ">");
        } catch (IOException e) {
            throw new CallbackException(e.toString());
        }
    }
                

    public void handleEndTag(String name) throws CallbackException {
        try {
            out.write("</" + name + ">");
        } catch (IOException e) {
            throw new CallbackException(e.toString());
        }
    }

    
    public void handleText(String text) throws CallbackException {
        try {
            // Text is written verbatim, without escaping.
            out.write(text);
        } catch (IOException e) {
            throw new CallbackException(e.toString());
        }
    }
    

    public void handleComment(String comment) throws CallbackException {
        try {
            out.write("<!--" + comment + "-->");
        } catch (IOException e) {
            throw new CallbackException(e.toString());
        }
    }


    public void handleDeclaration(String declaration)
            throws CallbackException
    {
        try {
            out.write("<!" + declaration + ">");
        } catch (IOException e) {
            throw new CallbackException(e.toString());
        }
    }


    public void handleNewline() throws CallbackException {
        try {
            out.write(NEWLINE);
        } catch (IOException e) {
            throw new CallbackException(e.toString());
        }
    }

}
