package com.belbelio.libs.htmlparser;

import java.util.Map;

/**
 * The interface parser callbacks have to implement in order to receive
 * notification about parser events. This interface complements the one used
 * with XML source documents, org.xml.sax.ContentHandler.
 *
 */
public interface Callback {

    /**
     * A tag (start or empty element) is found.
     * @param name tag name (in lower case)
     * @param attributes a map from attribute name to attribute
     * value for indicating the attributes of the tag. Can be <code>null</code>.
     * Attribute names will be in lower case, literal newlines in attribute values
     * will have been replaced by single blanks.
     * @param isEmpty whether the start tag is empty, i.e. "<tag ... />"
     */
    public void handleTag(String name, Map attributes, boolean isEmpty)
            throws CallbackException;

    /**
     * An end tag ("</tag>") is found.
     * @param name tag name (in lower case)
     */
    public void handleEndTag(String name) throws CallbackException;

    /**
     * Plain text is found. Plain text passed consists of either
     * consecutive text found in a source document's tag part,
     * or of a maximum sized portion of pure PCDATA.
     */
    public void handleText(String text) throws CallbackException;

    /**
     * An comment is found.
     * @param comment the comment with the delimiters "<!--" and "-->" stripped
     */
    public void handleComment(String comment) throws CallbackException;

    /**
     * A non-comment declaration is found.
     * @param declaration the declaration with the delimiters "<!" and ">" stripped
     */
    public void handleDeclaration(String declaration) throws CallbackException;

    /**
     * The parser has just finished reading a line whose EOL is the only white space
     * up to the position where a tag started. The parser is guaranteed not to inject
     * any PCDATA into the callback stream, hence the handler can choose to simply
     * discard this event.
     */
    public void handleNewline() throws CallbackException;
    
}
