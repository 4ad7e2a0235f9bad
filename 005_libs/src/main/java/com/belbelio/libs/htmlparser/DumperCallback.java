package com.belbelio.libs.htmlparser;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * A Callback that dumps the parsed html document back to the
 * given stream.
 */
public class DumperCallback implements Callback {


    /** the system dependent newline character(s) */
    private static final String NEWLINE =
            System.getProperty("line.separator");

    /**
     * stream to dump the document to
     */
    protected Writer out;

    public DumperCallback(Writer w) {
        out = w;
    }

    /**
     * handleTag() is called for a node such as <tag attr="xyz">
     *
     * @param tag   The name of the element in lower case (tag name).
     * @param attrs A Map with attribute names and values.
     * @param empty True if the tag is unclosed, in XHTML <a/>.
     * @throws java.io.IOException if writing to <code>out</code> fails
     */
    public void handleTag(String tag, Map attrs, boolean empty)
    throws IOException {

        // Neither tag names nor attribute values are escaped or quoted here; values are written
        // exactly as received from the parser.
        out.write("<" + tag);
        if (attrs != null) {
            // Attribute order follows the map's iteration order, so it need not match the source
            // document.
            for (Iterator it = attrs.keySet().iterator(); it.hasNext() ;) {
                String name = (String) it.next();
                String value = (String) attrs.get(name);

                // write attribute name
                out.write(" " + name);

                // write attribute value - if it is set
                if (value != null) {
                    out.write("=" + value);
                }
            }
        }
        // An empty tag is written as " />", regardless of the spacing in the source.
        out.write(empty ? " />" : ">");
    }

    /**
     * handleEndTag() is called for a closing tag, e.g. </tag>
     *
     * @param tag   The name of the element in lower case (tag name).
     * @throws java.io.IOException if writing to <code>out</code> fails
     */
    public void handleEndTag(String tag) throws IOException {
        out.write("</" + tag + ">");
    }

    /**
     * handleText() is called for text between (opening or closing) tags.
     *
     * @param text  The unparsed text.
     * @throws java.io.IOException if writing to <code>out</code> fails
     */
    public void handleText(String text) throws IOException {
        out.write(text);
    }

    /**
     * handleComment() is called for a comment tag, <!--...-->
     *
     * @param text  The content of the comment (w/o the <! > brackets).
     * @throws java.io.IOException if writing to <code>out</code> fails
     */
    public void handleComment(String text) throws IOException {
        out.write("<!--" + text + "-->");
    }

    /**
     * handleDeclaration() is called for other nodes of the type <!...>
     *
     * @param text  The content of the declaration (w/o the <! > brackets).
     * @throws java.io.IOException if writing to <code>out</code> fails
     */
    public void handleDeclaration(String text) throws IOException {
        out.write("<!" + text + ">");
    }

    /**
     * handleNewLine() if the parser meets a non-escaped newline.
     *
     * @throws java.io.IOException if writing to <code>out</code> fails
     */
    public void handleNewline() throws IOException {
        // Every newline becomes the platform line separator, so the output can differ in line
        // endings from the input.
        out.write(NEWLINE);
    }
}
