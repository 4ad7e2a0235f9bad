package com.belbelio.libs.xmlapi;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * This class provides various static utility methods which are usefull
 * for creating and processing xmlapi1.0 docuements.
 */

public class XMLAPIUtils
{
  // message key a child node was not found using its name
  private final static String
    LCL_SUBELEMENT_NOT_FOUND_FOR_NAME = "subelement_not_found_for_name";


  /**
   * Always returns <code>null</code>.
   */
  @SuppressWarnings("unused")
    public String getElementNameForName(String name)
    {
      return null;
    }


  /**
   * Returns the direct child nodes of a node.
   *
   * @param node The node whoe childnodes should be returned.
   * @return A <code>Vector</code> of child <code>Node</code>.
   *
   * @see com.belbelio.libs.xmlapi.XMLAPIConstants
   */
  public static final Vector getChildren(Element node) {
    // Passes a null name, which the two-argument overload treats as "no name filter", so every
    // element child is returned; text, comment and processing-instruction nodes are skipped.
    return getChildren(node, null);
  }


  /**
   * Returns direct children with a given name of a node.
   *
   * @param node The node whoe childnodes should be returned.
   * @param name Only nodes with this name should be returned.
   * @return A <code>Vector</code> of child <code>Node</code>.
   *
   * @see #getChildren(Element)
   * @see com.belbelio.libs.xmlapi.XMLAPIConstants
   */
  public static final Vector getChildren(Element node, String name) {
    // The result is always a new Vector, never null; a node without element children yields an
    // empty Vector. Only direct children are examined, in document order, and elements nested
    // deeper are not visited.
    Vector v = new Vector();

    Node child = node.getFirstChild();
    while (child != null) {
      if ((child.getNodeType() == Node.ELEMENT_NODE)
          && ((name == null) || child.getNodeName().equals(name))) {
        v.add(child);
      }
      child = child.getNextSibling();
    }
    return v;
  }


  /**
   * Returns the existing child node of a node with a given name.
   *
   * @param node The nodes whoes childnode should be returned.
   * @param name Only nodes with this name should be returned.
   * @return The child <code>Node</code> with the given name.
   * @exception XMLAPISyntaxException Thrown if no node with the given name
   * can be found.
   *
   * @see #getChild(Element)
   * @see #getChild(Element, String)
   * @see com.belbelio.libs.xmlapi.XMLAPIConstants
   */
  public static final Element getExistingChild(Element node, String name)
    throws XMLAPISyntaxException
  {
    // getChild returns the first matching direct child only, so when several children share the
    // name the later ones are ignored here.
    Element child = getChild(node, name);

    if (child == null) {
      // The message key and the requested name are passed instead of a formatted text, so the
      // wording is resolved through the key.
      throw new XMLAPISyntaxException(
          LCL_SUBELEMENT_NOT_FOUND_FOR_NAME, new Object[] {name});
    }

    return child;
  }


  /**
   * Returns the child node of a node if exists.
   *
   * @param node The nodes whoes childnode should be returned.
   * @return The child <code>Element</code> or <code>null</code>
   * if no child exists.
   *
   * @see #getExistingChild(Element, String)
   * @see #getChild(Element)
   * @see #getChild(Element, String)
   * @see com.belbelio.libs.xmlapi.XMLAPIConstants
   */
  public static final Element getChild(Element node) {
    // Returns the first element child of any name; leading whitespace text nodes and comments are
    // stepped over rather than returned.
    Node child = node.getFirstChild();

    while (child != null) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        return (Element)child;
      }
      child = child.getNextSibling();
    }

    return null;
  }


  /**
   * Returns the direct child node of a node with a given name
   * if it exists.
   *
   * @param node The nodes whoes childnode should be returned.
   * @param name Only nodes with this name should be returned.
   * @return The child <code>Element</code> with the given name or
   * <code>null</code> if no child with the given name exists.
   *
   * @see #getExistingChild(Element, String)
   * @see #getChild(Element)
   * @see #getChild(Element, String)
   * @see com.belbelio.libs.xmlapi.XMLAPIConstants
   */
  public static final Element getChild(Element node, String name) {
    NodeList children = node.getChildNodes();
    int len = children.getLength();

    // Matching is on getNodeName, which includes any namespace prefix, so "x:item" does not match
    // "item". A null name never matches because equals(null) is false, so the result is then null.
    for (int i = 0; i < len; ++i) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE
          && child.getNodeName().equals(name)) {
        return (Element)child;
      }
    }

    return null;
  }


  /**
   * Creates a <tt>Document</tt> from a String containing XML code.
   *
   * @param xml a xml document stored in string object
   * @return the returned w3c <tt>Document</tt>
   * @exception XMLAPISyntaxException Is thrown if the xmlapi-document can't
   * be read.
   */
  public static final Document getXmlDocumentFromString(String xml)
    throws XMLAPISyntaxException
  {
    InputSource inXml = new InputSource(new StringReader(xml));

    Document doc;

    try {
      DocumentBuilderFactory factory
        = DocumentBuilderFactory.newInstance();
      factory.setValidating(false);
      // do not resolve external entities or DTDs
      try {
        // These three features keep the parser from fetching external general entities, external
        // parameter entities and external DTDs while parsing the string. They are set before
        // newDocumentBuilder because the factory settings only reach builders created afterwards.
        factory.setFeature(
            "http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature(
            "http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature(
            "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException ignored) {
        // feature not supported by this parser
      }

      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(inXml);
    } catch (ParserConfigurationException e) {
      // Configuration failures are rethrown unchecked so the method only declares XMLAPISyntaxException;
      // only the message text of the cause is kept, not the cause object itself.
      throw new RuntimeException(e.toString());
    } catch (SAXException saxe) {
      XMLAPISyntaxException syntax = new XMLAPISyntaxException("corrupted_xml", new Object[] {saxe.getMessage()});
      syntax.initCause(saxe);
      throw syntax;
    } catch (IOException ioex) {
      // this should'nt happen if we give it a string
      throw new RuntimeException(ioex.toString());
    }

    return doc;
  }


  /**
   * Creates an additonal XML Element below the given parent node.
   *
   * This method is used by clients building their xmlapi request
   * objects.
   *
   * @param parent the parent elements of the requested <tt>Element<tt>
   * @param tagname the tagname for the new element
   * @return the newly created element
   */
  public static Element addElement(Node parent, String tagname) {
    // The assertions only run when assertions are enabled; otherwise a null tag name reaches
    // createElement unchecked.
    assert (tagname != null);
    // The element is created by the parent's owner document because DOM refuses to append a node
    // that belongs to another document. When parent is itself a Document, getOwnerDocument returns
    // null and this line throws a NullPointerException.
    Element e = parent.getOwnerDocument().createElement(tagname);
    assert (e != null);
    parent.appendChild(e);
    return e;
  }


  /**
   * Creates a new XML Element with given content
   *
   * @param parent
   * @param tagname
   * @param content
   * @return the created element
   */
  public static Element addElement(Node parent, String tagname, String content) {
    Element e = addElement(parent, tagname);
    // With null content an empty element is still appended; only non-null content is handed to the
    // encoder.
    if (content != null) {
      XMLAPIEncoder.encodeString(content, e);
    }
    return e;
  }


  /**
   * Adds a new attribute to an element.
   *
   * @param e the <tt>Element</tt> which should get the attribute
   * @param name the name of the attribute
   * @param value the value of the attribute
   */
  public static void addAttribute(Element e, String name, String value) {
    // If the element already has an attribute with this name, setAttributeNode replaces it, so
    // calling this twice keeps only the last value.
    Attr a = e.getOwnerDocument().createAttribute(name);
    a.setValue(value);
    e.setAttributeNode(a);
  }



  /**
   * Returns a <tt>Boolean</tt> Object that represents the value
   * of the sub-Element determined by a given tag name.Only the first
   * sub-Element is processed.
   *
   * This method calls processElementAsBoolean with index 0
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should
   * be processed
   * @return the Object representing the value of the sub-Element
   * @exception XMLAPISyntaxException see above methods
   *
   * @see #processElementAsBoolean(Element, String, int)
   */
  public static Boolean processElementAsBoolean(Element element, String tag)
    throws XMLAPISyntaxException
  {
    return processElementAsBoolean(element, tag, 0);
  }


  /**
   * Returns a <tt>Boolean</tt> Object that represents the value
   * of the sub-Element determined by a given tag name on a given
   * occurence.
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be
   * processed
   * @param index the index of the sub-Element, if the indexed element
   * doesn't exists the method returns null
   * @return the <tt>Boolean</tt> Object representing the value of the
   * sub-Element
   * @exception XMLAPISyntaxException see <tt>XMLAPIDecoder</tt>
   *
   * @see XMLAPIDecoder
   * @see com.belbelio.libs.xmlapi.XMLAPIDecoder#decodeBoolean
   */
  public static Boolean processElementAsBoolean(
      Element element, String tag, int index) throws XMLAPISyntaxException
  {
    // A null element gives null rather than an exception; the deep variants rely on this when the
    // intermediate element is missing.
    if (element == null)
      return null;

    // getElementsByTagName searches all descendants in document order, not only direct children,
    // so index counts matches at any depth. The "*" tag matches every element. An index past the
    // end, or a negative one, makes item return null, so the result is null instead of an error.
    Element subelement
      = (Element)element.getElementsByTagName(tag).item(index);
    Boolean result = null;

    if (subelement != null) {
      result = XMLAPIDecoder.decodeBoolean(subelement);
    }
    return result;
  }


  /**
   * Returns an <tt>Integer</tt> Object that represents the value of
   * the sub-Element determined by a given tag name. Only the first
   * sub-Element is processed.
   *
   * This method calls processElementAsInteger with index 0
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be
   * processed
   * @return the Integer Object representing the value of the sub-Element
   * @exception XMLAPISyntaxException See above methods
   *
   * @see #processElementAsInteger(Element, String, int)
   */
  public static Integer processElementAsInteger(Element element, String tag)
    throws XMLAPISyntaxException
  {
    return processElementAsInteger(element, tag, 0);
  }


  /**
   * Returns an <tt>Integer</tt> Object that represents the value of
   * the sub-Element determined by a given tag name on a given
   * occurence.
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be
   * processed
   * @param index the index of the sub-Element, if the indexed element
   * doesn't exist the method returns null
   * @return the <tt>Integer</tt> Object representing the value of the
   * sub-Element
   * @exception XMLAPISyntaxException see <tt>XMLAPIDecoder</tt>
   *
   * @see XMLAPIDecoder
   * @see com.belbelio.libs.xmlapi.XMLAPIDecoder#decodeInteger
   */
  public static Integer processElementAsInteger(
      Element element, String tag, int index) throws XMLAPISyntaxException
  {
    // Unlike the other processElementAs methods there is no null check on element here, so a null
    // element throws a NullPointerException.
    Element subelement
      = (Element)element.getElementsByTagName(tag).item(index);
    Integer result = null;

    if (subelement != null)
      result = XMLAPIDecoder.decodeInteger(subelement);

    return result;
  }


  /**
   * Returns a <tt>String</tt> Object that represents the value of
   * the sub-Element determined by a given tag name.Only the first
   * sub-Element is processed.
   *
   * This method calls processElementAsString with index 0
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be
   * processed
   * @return the String Object representing the value of the
   * sub-Element
   * @exception XMLAPISyntaxException See above methods
   *
   * @see #processElementAsString(Element, String, int)
   */
  public static String processElementAsString(Element element, String tag)
    throws XMLAPISyntaxException
  {
    return processElementAsString(element, tag, 0);
  }


  /**
   * Returns a <tt>String</tt> Object that represents the value of
   * the sub-Element determined by a given tag name on a given
   * occurence.
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be
   * processed
   * @param index the index of the sub-Element, if the indexed element
   * doesn't exist the method returns null
   * @return the <tt>String</tt> Object representing the value of
   * the sub-Element
   * @exception XMLAPISyntaxException see <tt>XMLAPIDecoder</tt>
   *
   * @see XMLAPIDecoder
   * @see com.belbelio.libs.xmlapi.XMLAPIDecoder#decodeString
   */
  public static String processElementAsString(
      Element element, String tag, int index) throws XMLAPISyntaxException
  {
    if (element == null)
      return null;

    Element subelement = (Element)element.getElementsByTagName(tag).item(index);
    String result = null;

    if (subelement != null)
      result = XMLAPIDecoder.decodeString(subelement);

    return result;
  }


  /**
   * Returns a <tt>List</tt> containing the values of all
   * sub-Elements determined by a given tag name. Only the first
   * sub-Element is processed.
   *
   * This method calls processElementAsList with index 0
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be
   * processed
   * @return the <tt>List</tt> representing the value of the sub-Element
   * @exception XMLAPISyntaxException see above methods
   *
   * @see #processElementAsList(Element,String,int)
   */
  public static List processElementAsList(Element element, String tag)
    throws XMLAPISyntaxException
  {
    return processElementAsList(element, tag, 0);
  }


  /**
   * Returns a <tt>List</tt> containing the values of all
   * subElements determined by a given tag name on a given occurence.
   *
   * @param element the Element which subElement has to be processed
   * @param tag the tag name of the sub-Elements which values should be
   * processed
   * @param index the index of the sub-Element, if the indexed element
   * doesn't exist the method returns null
   * @return The <tt>List</tt> representing the values of all
   * sub-Elements.
   * @exception XMLAPISyntaxException see <tt>XMLAPIDecoder</tt>
   *
   * @see XMLAPIDecoder
   * @see com.belbelio.libs.xmlapi.XMLAPIDecoder#decodeArrayList
   */
  public static List processElementAsList(
      Element element, String tag, int index) throws XMLAPISyntaxException
  {
    if (element == null)
      return null;

    Element subelement = (Element)element.getElementsByTagName(tag).item(index);
    List result = null;

    if (subelement != null)
      result = XMLAPIDecoder.decodeArrayList(subelement);
    return result;
  }


  /**
   * Returns a <tt>XMLAPICalendar</tt> Object that represents the value of
   * the sub-Element determined by a given tag name on a given occurence.
   *
   * This method calls <tt>processElementAsCalendar</tt> with index 0.
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be processed
   * @return the <tt>XMLAPICalendar</tt> Object representing the value of
   * the sub-Element
   * @exception XMLAPISyntaxException see above methods
   *
   * @see #processElementAsCalendar
   */
  public static XMLAPICalendar processElementAsCalendar(
      Element element, String tag)
    throws XMLAPISyntaxException
  {
    return processElementAsCalendar(element, tag, 0);
  }


  /**
   * Returns a <tt>XMLAPICalendar</tt> Object that represents the value of
   * the subElement determined by a given tag name on a given occurence.
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be processed
   * @param index the index of the sub-Element, if the indexed element
   * doesn't exist the method returns null
   * @return the <tt>XMLAPICalendar</tt> Object representing the value of
   * the sub-Element
   * @exception XMLAPISyntaxException see <tt>XMLAPIDecoder</tt>
   *
   * @see XMLAPIDecoder
   * @see com.belbelio.libs.xmlapi.XMLAPIDecoder#decodeXMLAPICalendar
   */
  public static XMLAPICalendar processElementAsCalendar(
      Element element, String tag, int index) throws XMLAPISyntaxException
  {
    if (element == null)
      return null;

    Element subelement = (Element)element.getElementsByTagName(tag).item(index);
    XMLAPICalendar result = null;

    if (subelement != null)
      result = XMLAPIDecoder.decodeXMLAPICalendar(subelement);

    return result;
  }


  /**
   * Returns a <tt>java.util.Date</tt> object that represents the
   * value of the sub-Element determined by a given tag name. Only
   * the first Element is processed.
   *
   * This method calls processElementAsDate with index 0
   *
   * @param element The Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be processed
   * @return a <tt>java.util.Date</tt> Object representing the value of
   * the sub-Element
   * @exception XMLAPISyntaxException see above methods
   *
   * @see #processElementAsDate(Element, String, int)
   */
  public static Date processElementAsDate(Element element, String tag)
    throws XMLAPISyntaxException
  {
    return processElementAsDate(element, tag, 0);
  }


  /**
   * Returns a <tt>java.util.Date</tt> object that represents the value
   * of the sub-Element determined by a given tag name on a given
   * occurence.
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be processed
   * @param index the index of the sub-Element, if the indexed element
   * doesn't exist the method returns null
   * @exception XMLAPISyntaxException see <tt>XMLAPIDecoder</tt>
   * @return a <tt>java.util.Date</tt> object representing the value of
   * the sub-Element
   *
   * @see XMLAPIDecoder
   * @see #processElementAsDate(Element, String)
   */
  public static Date processElementAsDate(Element element, String tag, int index)
    throws XMLAPISyntaxException
  {
    Date result = null;
    try {
      // The calendar decoder is tried first; its syntax exception is taken as a sign that the
      // element holds a plain calendar value without the attributes that decoder expects, and the
      // plain calendar decoder is used instead.
      XMLAPICalendar cal = processElementAsCalendar(element, tag, index);
      if (cal != null)
        result = cal.getDate();

    } catch (XMLAPISyntaxException e) {
      // elements with calendar values doesn't supply attributes needed
      Calendar calendar = null;
      // The same descendant lookup is repeated here because the subelement found by
      // processElementAsCalendar is not returned. When element is null the first call returns null
      // without throwing, so this branch is never reached with a null element.
      Element subelement
        = (Element)element.getElementsByTagName(tag).item(index);

      if (subelement != null) {
        // Only an exception thrown by decodeCalendar can leave this method; a failure in the first
        // attempt never reaches the caller.
        calendar = XMLAPIDecoder.decodeCalendar(subelement);
        if (calendar != null)
          result = calendar.getTime();
      }
    }
    return result;
  }


  /**
   * Returns a <tt>Boolean</tt> object that represents the value of
   * the subsub-Element determined by a given tag name and a given
   * sub-Element tag name, on a given occurence. Only the first Element
   * element is processed. So this method processes the getElementsByName
   * method twice.
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be processed
   * @param subtag the tag name of the element which value should be processed
   * @exception XMLAPISyntaxException see <tt>XMLAPIDecoder</tt>
   * @return Boolean object representing the value of
   * the deep sub-Element
   *
   * @see XMLAPIDecoder
   * @see com.belbelio.libs.xmlapi.XMLAPIDecoder#decodeBoolean
   */
  public static Boolean processDeepElementAsBoolean(
      Element element, String tag, String subtag) throws XMLAPISyntaxException
  {
    if (element == null)
      return null;

    // Only the first descendant named tag is used, and subtag is then searched below it at index
    // 0. If no such descendant exists, subelement is null and the inner call returns null.
    Element subelement = (Element)element.getElementsByTagName(tag).item(0);

    return XMLAPIUtils.processElementAsBoolean(subelement, subtag);
  }


  /**
   * Returns a <tt>String</tt> object that represents the value of
   * the subsub-Element determined by a given tag name and a given
   * sub-Element tag name, on a given occurence. Only the first Element
   * element is processed. So this method processes the getElementsByName
   * method twice.
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be processed
   * @param subtag the tag name of the element which value should be processed
   * @exception XMLAPISyntaxException see <tt>XMLAPIDecoder</tt>
   * @return String object representing the value of
   * the deep sub-Element
   *
   * @see XMLAPIDecoder
   * @see com.belbelio.libs.xmlapi.XMLAPIDecoder#decodeString
   */
  public static String processDeepElementAsString(
      Element element, String tag, String subtag) throws XMLAPISyntaxException
  {
    if (element == null)
      return null;

    // Same two-step lookup as for booleans: the first descendant named tag, then the first
    // descendant named subtag below it, and null if either one is missing.
    Element subelement = (Element)element.getElementsByTagName(tag).item(0);

    return XMLAPIUtils.processElementAsString(subelement, subtag);
  }


  /**
   * Returns a <tt>XMLAPICalendar</tt> object that represents the value of
   * the subsub-Element determined by a given tag name and a given
   * sub-Element tag name, on a given occurence. Only the first Element
   * element is processed. So this method processes the getElementsByName
   * method twice.
   *
   * @param element the Element which sub-Element has to be processed
   * @param tag the tag name of the sub-Element which value should be processed
   * @param subtag the tag name of the element which value should be processed
   * @exception XMLAPISyntaxException see <tt>XMLAPIDecoder</tt>
   * @return XMLAPICalendar object representing the value of
   * the deep sub-Element.
   *
   * @see XMLAPIDecoder
   * @see com.belbelio.libs.xmlapi.XMLAPIDecoder#decodeXMLAPICalendar
   */
  public static XMLAPICalendar processDeepElementAsCalendar(
      Element element, String tag, String subtag)
    throws XMLAPISyntaxException
  {
    if (element == null)
      return null;

    // Same two-step lookup. The nested call accepts a null subelement and returns null, so no
    // separate check is needed here.
    Element subelement = (Element)element.getElementsByTagName(tag).item(0);

    return XMLAPIUtils.processElementAsCalendar(subelement, subtag);
  }
}
