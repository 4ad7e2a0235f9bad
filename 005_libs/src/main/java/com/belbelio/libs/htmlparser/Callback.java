package com.belbelio.libs.htmlparser;

import java.io.IOException;
import java.util.Map;

/**
 * Callback to be implemented to process the tags found in the html document.
 */
public interface Callback {
    /**
     * handleTag() is called for a node such as <tag attr="xyz">
     *
     * @param tag   The name of the element in lower case (tag name).
     * @param attrs A Map with attribute names and values.
     * @param empty True if the tag is unclosed, in XHTML <a/>.
     * @throws java.io.IOException
     */
    void handleTag(String tag, Map attrs, boolean empty)
    throws IOException;

    /**
     * handleEndTag() is called for a closing tag, e.g. </tag>
     *
     * @param tag   The name of the element in lower case (tag name).
     * @throws java.io.IOException
     */
    void handleEndTag(String tag) throws IOException;

    /**
     * handleText() is called for text between (opening or closing) tags.
     *
     * @param text  The unparsed text.
     * @throws java.io.IOException
     */
    void handleText(String text) throws IOException;

    /**
     * handleComment() is called for a comment tag, <!--...-->
     *
     * @param text  The content of the comment (w/o the <! > brackets).
     * @throws java.io.IOException
     */
    void handleComment(String text) throws IOException;

    /**
     * handleDeclaration() is called for other nodes of the type <!...>
     *
     * @param text  The content of the declaration (w/o the <! > brackets).
     * @throws java.io.IOException
     */
    void handleDeclaration(String text) throws IOException;

    /**
     * handleNewLine() if the parser meets a non-escaped newline.
     *
     * @throws java.io.IOException
     */
    void handleNewline() throws IOException;
}
