/*
 * Static helpers for reading, querying and building W3C DOM trees. Parsing goes through
 * parse(InputSource), which builds a non-validating DocumentBuilder and turns every failure other
 * than I/O into ParseException. Writing goes through the private write method, which serializes as
 * UTF-8 without an XML declaration and indents only for pretty output. The query helpers walk
 * child and sibling lists, pick out element nodes, and gather text through getText and makeText;
 * the "Existing" variants throw where the plain ones return null. The builders append elements
 * with optional text under a parent, and parseList walks runs of same-named siblings through an
 * ElementParser callback.
 */
package com.belbelio.libs.xml;

import com.belbelio.libs.util.MissingDefaultImplementationError;
import com.belbelio.libs.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

////////////////////////////////////////////////////////////////////////////
/**
 * XML support code.
 */
///
public class XmlUtil {

    /**
     * Callback that parseList uses to turn one entry element into a value; when it returns null,
     * parseList skips that entry.
     */
    public interface ElementParser {
        Object parse(Element element) throws ParseException;
    }

    /**
     * The class has only static members, so no instances are created.
     */
    private XmlUtil() {}

    ////////////////////////////////////////////////////////////////////////////
    //    Static methods
    ////////////////////////////////////////////////////////////////////////////
    public static Document parse(File file)
        throws IOException, ParseException
    {
        // parse(InputStream) closes this stream once parsing ends, whether or not it succeeds.
        return parse(new FileInputStream(file));
    }

    public static void write(Document document, OutputStream out)
        throws IOException
    {
        // Compact output: the same settings as pretty(Document), but without indentation.
        write(document, out, false);
    }

    private static void write(Document document, OutputStream out,
                              boolean pretty)
        throws IOException
    {
        try {
            // A new Transformer is created on every call, so no transformer state is shared
            // between calls.
            Transformer transformer =
                TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperty( OutputKeys.METHOD, "xml" );
            transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
            // The output begins directly with the root element, with no <?xml ...?> header.
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
            transformer.setOutputProperty( OutputKeys.INDENT, pretty ? "yes" : "no" );

            transformer.transform( new DOMSource( document ),
                                   new StreamResult( out ) );
        } catch (TransformerConfigurationException e) {
            // TransformerConfigurationException is a subclass of TransformerException, so this
            // catch must come before the next one.
            throw new MissingDefaultImplementationError("Misconfigured transformer", e);
        } catch (TransformerException e) {
            // Only the text from toString is kept; the original exception is not attached as a
            // cause.
            throw new IOException(e.toString());
        }
    }

    public static Document parse(InputStream in)
        throws IOException, ParseException
    {
        try {
            // The finally block closes the caller's stream even when parsing throws, so the stream
            // cannot be used after this call.
            return parse(new InputSource(in));
        } finally {
            in.close();
        }
    }

    public static Document parse(InputSource in)
        throws IOException, ParseException
    {
        try {
            DocumentBuilderFactory builderFactory =
                DocumentBuilderFactory.newInstance();
            // Any DTD that is present is not used to validate the document.
            builderFactory.setValidating(false);
            // external entities are not resolved
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            return builder.parse(in);
        } catch (IOException e) {
            // IOException must be caught before Exception, so read failures reach callers
            // unchanged and stay separate from malformed content.
            throw e;
        } catch (Exception e) {
            // Every other failure, including a factory that rejects a feature and SAX syntax
            // errors, becomes ParseException with only the message kept.
            throw new ParseException("Cannot parse XML document: " + e.getMessage());
        }
    }

    public static String pretty(String xml) {
        try {
            // Round trip: the string is parsed into a DOM and then serialized again with
            // indentation.
            return pretty(parse(new InputSource(new StringReader(xml))));
        } catch (ParseException e) {
            // Malformed input does not throw; the original text comes back after an "Invalid XML:
            // " prefix.
            return "Invalid XML: " + xml;
        } catch (IOException e) {
            // A StringReader does no real I/O, so this branch is treated as impossible.
            throw new AssertionError("IOException occured reading from StringReader");
        }
    }

    public static String pretty(Document doc) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // write always emits UTF-8, so decoding the bytes as UTF-8 below gives back the same
            // characters.
            write(doc, out, true);

            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MissingDefaultImplementationError("Encoding UTF-8 not supported");
        } catch (IOException e) {
            throw new AssertionError("IOException occured writing to ByteArrayOutputStream");
        }
    }

    /**
     * Append all text contents of all descendent text nodes. This skips
     * descendent elements of node itself.
     */
    private static void makeText( Node node, StringBuffer txt ) {
        assert txt != null;
        // Only direct children are visited, and elements are skipped without descending into them;
        // for example <a>x<b>y</b>z</a> yields "xz".
        for ( Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling() ) {
            if ( ch instanceof EntityReference ) {
                // An entity reference node holds its expansion as children, so recursing into it
                // collects the replacement text.
                makeText( ch, txt );
            } else if ( ch instanceof Text ) {
                // CDATASection is a subtype of Text, so CDATA content is appended here as well.
                txt.append( ch.getNodeValue() );
            }
        }
    }

    /**
     * Returns the first direct child element with a matching name; it returns null when parent is
     * null or nothing matches, and grandchildren are never searched.
     */
    public static Element getChild(Node parent, String tagName) {
        if ( parent == null ) {
            return null;
        }
        NodeList children = parent.getChildNodes();
        for ( int i = 0, sz = children.getLength(); i < sz; ++i ) {
            Node child = children.item( i );
            // getNodeName is the qualified name, so a prefixed element such as "ns:item" does not
            // match "item".
            if ( child.getNodeType() == Node.ELEMENT_NODE
                && child.getNodeName().equals(tagName)
            ) {
                return (Element)child;
            }
        }
        return null;
    }

    /**
     * Get all child elements named name or all child elements, if name is null.
     */
    public static List getChildren( Element elem, String name ) {
        // A null elem raises NullPointerException here; tagName null means every child element is
        // returned.
        NodeList children = elem.getChildNodes();
        final int length = children.getLength();
        // The number of child nodes is an upper bound on the result size, so the list never has to
        // grow.
        List result = new ArrayList( length );
        for ( int i = 0; i < length; ++i ) {
            Node child = children.item( i );
            if ( child.getNodeType() == Node.ELEMENT_NODE
                    && (name == null || child.getNodeName().equals(name)) ) {
                result.add( child );
            }
        }
        assert result != null;
        return result;
    }

    public static Element getExistingChild(Node parent, String tagName)
        throws ElementNotFoundException
    {
        // Unlike getChild, a null parent counts as a caller error, while a missing child raises
        // the checked ElementNotFoundException naming both elements.
        if ( parent == null ) {
            throw new IllegalArgumentException("Parent node is null.");
        }
        Element result = getChild( parent, tagName );
        if ( result == null ) {
            throw new ElementNotFoundException(
                "Child element '" + tagName + "' of element '"
                + parent.getNodeName() + "' was not found." );
        }
        return result;
    }

    /**
     * An XML element contains either text or other elements. If this element
     * contains text, return it, otherwise null
     *
     * @param elem
     */
    public static String getText( Element elem ) {
        String result = null;
        if ( elem != null ) {
            // Only the first child decides: if it is text, CDATA or an entity reference, all text
            // directly under elem is concatenated; <a>1<b/>2</a> gives "12", but <a><b/>2</a> and
            // <a/> give null.
            Node n = elem.getFirstChild();
            if ( n != null && (n.getNodeType() == Node.TEXT_NODE
                               || n.getNodeType() == Node.CDATA_SECTION_NODE
                               || n.getNodeType() == Node.ENTITY_REFERENCE_NODE) ) {
                StringBuffer txt = new StringBuffer();
                makeText( elem, txt );
                result = txt.toString();
            }
        }
        return result;
    }

    public static String getExistingText(Element elem) throws ParseException {
        String result = getText(elem);
        // Empty text counts as missing, but whitespace-only text is accepted.
        if (result == null || result.equals("")) {
            throw new ParseException("The value of the '" +
                elem.getNodeName() + "' element is missing or empty.");
        }
        return result;
    }

    public static String getText( Element elem, String childName )
        throws ElementNotFoundException
    {
        assert elem != null;
        // The child must exist, or ElementNotFoundException is thrown, but its text may still come
        // back null.
        return getText( getExistingChild( elem, childName ) );
    }

    public static String getExistingText( Element elem, String childName )
        throws ElementNotFoundException, ParseException
    {
        assert elem != null;
        // Requires the child to exist and to hold non-empty text.
        return getExistingText( getExistingChild( elem, childName ) );
    }

    public static boolean parseBoolean(String str) {
        // Only "1", "true", "yes" and "on" (case-insensitive, with no surrounding spaces) give
        // true; null, "", "0" and " true" all give false.
        return str != null && str.length() > 0
            && (str.equals("1")
                || str.equalsIgnoreCase("true")
                || str.equalsIgnoreCase("yes")
                || str.equalsIgnoreCase("on"));
    }

    public static boolean parseBoolean(Element node) {
        if (node == null) {
            throw new IllegalArgumentException("Node argument is null.");
        }
        // An element whose first child is not text gets null from getText and therefore parses as
        // false.
        return parseBoolean(XmlUtil.getText(node));
    }

    public static void addChildValuesFromNodeToMap(
            Element node, Map map )
    {
        assert node != null;
        NodeList childNodes = node.getChildNodes();

        for ( int i = 0, sz = childNodes.getLength(); i < sz; ++i ) {
            Node child = childNodes.item(i);
            if ( child.getNodeType() == Node.ELEMENT_NODE ) {
                // Each direct child element maps its name to its text, which may be null; a
                // repeated name overwrites the earlier value, so <p><a>1</a><a>2</a></p> leaves a
                // mapped to "2".
                map.put( child.getNodeName(), XmlUtil.getText( (Element)child ) );
            }
        }
    }

    public static void addKeyValueEntriesFromNodeToMap(
            Element node, Map map,
            String entryNodeName, String keyNodeName, String valueNodeName )
        throws ElementNotFoundException
    {
        // A null node adds nothing; otherwise every entry child must contain both key and value
        // elements.
        if ( node == null )
            return;

        NodeList childNodes = node.getChildNodes();
        for ( int i = 0, sz = childNodes.getLength(); i < sz; i++ ) {
            Node child = childNodes.item(i);
            if ( child.getNodeType() == Node.ELEMENT_NODE
                    && child.getNodeName().equals( entryNodeName )) {
                // A missing key or value element throws ElementNotFoundException after earlier
                // entries have already been put into the map; a duplicate key keeps the last
                // value.
                map.put( XmlUtil.getText( (Element)child, keyNodeName ),
                         XmlUtil.getText( (Element)child, valueNodeName) );
            }
        }
    }

    private static void addAllElementNamesAndValuesToList(
            Element node, List txt, boolean addSelf )
    {
        // Records whether node has element children, so that text is only added for leaf elements.
        boolean hadChildElements = false;
        if ( node == null )
            return;

        NodeList childNodes = node.getChildNodes();
        for ( int i = 0, sz = childNodes.getLength(); i < sz; i++ ) {
            Node child = childNodes.item(i);
            if ( child.getNodeType() == Node.ELEMENT_NODE ) {
                // Depth-first: a child's names and values go into the list before this node's own
                // name.
                addAllElementNamesAndValuesToList( (Element)child, txt, true );
                hadChildElements = true;
            }
        }

        if ( addSelf ) {
            // The top-level call passes addSelf as false, so the starting element adds neither its
            // name nor its text.
            txt.add( node.getNodeName() );
            if ( !hadChildElements ) {
                // Text mixed in alongside child elements is ignored; only leaves contribute
                // values, and a leaf with no leading text adds just its name.
                String value = XmlUtil.getText( node );
                if (value != null)
                    txt.add( value );
            }
        }
    }

    /**
     * Collect all descendent elements names and text values
     * in a string without whitespace
     *
     * @param node
     */
    public static String getAllElementNamesAndTextValuesConcatenated(
            Element node )
    {
        // Sorting makes the result independent of element order: <r><b>2</b><a>1</a></r> collects
        // [b, 2, a, 1], which sorts to [1, 2, a, b] and gives "12ab".
        assert node != null;
        StringBuffer result = new StringBuffer();
        List txt = new ArrayList();
        addAllElementNamesAndValuesToList( node, txt, false );
        // Every entry is a String, so the natural String order applies.
        Collections.sort(txt);
        Iterator it = txt.iterator();
        while (it.hasNext()) {
            String t = (String)it.next();
            result.append( t );
        }
        return result.toString();
    }

    public static Element getNextElementSibling( Element node ) {
        assert node != null;
        // The loop steps forward before testing, so node itself is never returned; text and
        // comment siblings are skipped, and null means no later element exists.
        for ( Node sibling = node; sibling != null; ) {
            sibling = sibling.getNextSibling();
            if ( sibling instanceof Element ) {
                return (Element)sibling;
            }
        }
        return null;

    }

    public static Element getFirstElementChild( Node node ) {
        // A null node, or one with no element children, gives null.
        if ( node != null ) {
            Node n = node.getFirstChild();
            while ( n != null ) {
                if( n instanceof Element ) {
                    return (Element)n;
                }
                n = n.getNextSibling();
            }
        }
        return null;
    }

    public static Element getNextElementSibling( Element node, String siblingName )
        throws ParseException
    {
        assert node != null;
        assert siblingName != null;
        // Only the immediately following element is checked; a matching element further along is
        // not looked for.
        Element nextSibling = getNextElementSibling(node);
        if ( nextSibling != null
             && siblingName.equals(nextSibling.getNodeName()) ) {
            return nextSibling;
        } else {
            throw new ParseException("The next sibling '" + siblingName
                + "' of node '" + node.getNodeName() + "' is missing.");
        }
    }

    public static Element getFirstElementChild( Element node, String name )
        throws ParseException
    {
        Element e = getFirstElementChild(node);
        // The first child element must carry exactly this name; a different first element is an
        // error even if a matching one follows.
        if (e != null && name.equals(e.getNodeName())) {
            return e;
        } else {
            throw new ParseException("The first child of node '"
                + node.getNodeName() + "' is missing or has got a name "
                + "not equal to '" + name + "'.");
        }
    }

    /**
     * Writes a string while replacing characters &lt;, &gt;, &amp; and &quot;
     * by the equivalent entity references &lt; &gt; &amp; and &quot;.
     */
    public static void writeEncoded(Writer out, String txt) throws IOException {
        // Apostrophes are not escaped, so the output suits element content and double-quoted
        // attribute values.
        for (int i = 0; i < txt.length(); i++) {
            char ch = txt.charAt(i);
            switch (ch) {
            case '<':
                out.write("&lt;");
                break;
            case '>':
                out.write("&gt;");
                break;
            case '&':
                out.write("&amp;");
                break;
            case '"':
                out.write("&quot;");
                break;
            default:
                out.write(ch);
            }
        }
    }

    public static Element appendDateElement(
            Element parent, String name, Date value )
    {
        // The text format is whatever StringUtils produces for ISO date-times; parseXmlDate reads
        // it back.
        String txt = StringUtils.getISODateTimeStringFromDate( value );
        return appendTextElement( parent, name, txt );
    }

    public static Element appendTextElement(
            Node parent, String name, String txt )
    {
        assert name != null;
        // The element is created in parent's owner document; a Document passed directly has no
        // owner document, so parent must be a node inside one.
        final Document doc = parent.getOwnerDocument();
        final Element e = doc.createElement(name);
        parent.appendChild( e );
        // A null txt leaves the element empty, which is how appendElement creates bare elements.
        if ( txt != null ) {
            e.appendChild( doc.createTextNode( txt ) );
        }
        return e;
    }

    public static Element appendElement( Element elem, String name ) {
        return appendTextElement( elem, name, null );
    }


    public static void appendTextList(Element parent, String name, List lst) {
        for ( Iterator it = lst.iterator(); it.hasNext(); ) {
            // Each list item becomes its own sibling element in list order; every item must be a
            // String or the cast fails.
            appendTextElement(parent, name, (String)it.next());
        }
    }

    public static Date parseXmlDate( Element e )
        throws ParseException
    {
        try {
            String txt = getText( e );
            // Any entry whose first child is not text passes null on to StringUtils.
            return StringUtils.parseISODateTimeString( txt );
        } catch (java.text.ParseException ex) {
            // java.text.ParseException is spelled out because this package has its own
            // ParseException; only the message is carried over.
            throw new ParseException( ex.getMessage() );
        }
    }

    /**
     * Parse an XML list of elements, for example
     * <code>&lt;entry>...&lt;/entry>&lt;entry>...&lt;/entry></code> etc.
     * The text of the entry elements are added to targetList.
     *
     * Returns the first sibling node after the entry list (possibly null).
     */
    public static Element parseTextList(
            List targetList, Element startEntry, String entryName )
        throws ParseException
    {
        ElementParser simpleParser = new ElementParser() {
            public Object parse(Element e) {
                // Entries whose first child is not text yield null, so parseList leaves them out
                // of targetList.
                return getText(e);
            }
        };
        return parseList(targetList, startEntry, entryName, simpleParser);
    }

    /**
     * Parse an XML list of elements, for example
     * <code>&lt;entry>...&lt;/entry>&lt;entry>...&lt;/entry></code> etc.
     * The entry elements are parsed using elementParser and added to targetList.
     * Entries that evaluate to null are ignored.
     *
     * Returns the first sibling node after the entry list (possibly null).
     */
    public static Element parseList(
            List targetList, Element startEntry,
            String entryName, ElementParser elementParser
        ) throws ParseException
    {
        // A null start gives null and leaves targetList untouched.
        if ( startEntry == null )
            return null;
        Element node = startEntry;
        do {
            // The first element with a different name ends the list and is returned; if startEntry
            // itself does not match, it is returned and nothing is added.
            if ( !node.getNodeName().equals( entryName ) ) {
                return node;
            }
            // A ParseException from the callback propagates, and entries added before it stay in
            // targetList.
            Object val = elementParser.parse( node );
            if (val != null)
                targetList.add(val);
        } while ( (node = getNextElementSibling( node )) != null );
        // Reached only after the siblings run out, so node is null here; for <a/><a/><b/> starting
        // at the first a with entryName "a", two entries are parsed and b is returned instead.
        return node;
    }
}
