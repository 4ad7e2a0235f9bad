/*
 * Turns XML API DOM trees back into Java values: strings, lists, maps, XMLAPICalendar values,
 * calendars, integers, booleans and byte arrays. decodeObject picks the decoder from the name of
 * the node's child, and the list and map decoders call decodeObject again for every item and
 * value, so nested structures decode to any depth. Typed entry points such as decodeInteger,
 * decodeBoolean, decodeByteArray, decodeCalendar and decodeTicket read the node's text through
 * decodeString first and then parse it. Malformed input is reported as XMLAPISyntaxException with
 * an LCL_ message id, and item element names are shared with XMLAPIEncoder so both sides agree on
 * the format.
 */
package com.belbelio.libs.xmlapi;

import com.belbelio.libs.base64.Base64DecodeWriter;
import com.belbelio.libs.xml.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLAPIDecoder {

    /**
     * Message ids for XMLAPISyntaxException; where an Object array is passed with one, it holds
     * the node name or text that the message reports.
     */
    private static final String LCL_UNSUPPORTED_ELEMENT =
            "unsupported_element";


    private static final String LCL_NODE_DOES_NOT_CONTAIN_TEXT_NODE =
            "node_does_not_contain_text_node";


    private static final String LCL_UNSUPPORTED_ELEMENT_IN_LIST =
            "unsupported_element_in_list";


    private static final String LCL_TOO_MANY_VALUES =
            "too_many_values";


    private static final String LCL_TOO_MANY_KEYS =
            "too_many_keys";


    private static final String LCL_UNSUPPORTED_ELEMENT_IN_DICT_ITEM =
            "unsupported_element_in_dict_item";


    private static final String LCL_MISSING_KEY_NODE =
            "missing_key_node";


    private static final String LCL_MISSING_VALUE_NODE =
            "missing_value_node";


    private static final String LCL_UNSUPPORTED_ELEMENT_IN_DICT =
            "unsupported_element_in_dict";


    private static final String LCL_NODE_DOES_NOT_CONTAIN_INTEGER_VALUE =
            "node_does_not_contain_integer_value";


    private static final String LCL_NOT_A_VALID_ISO_DATETIME_STRING =
            "not_a_valid_iso_datetime_string";


    private static final String LCL_MISSING_DATE_FORMAT =
            "missing_date_format";


    /**
     * Child element names of an encoded XMLAPICalendar; decodeObject also reads a child named
     * isoDateTime as the sign that the node holds a calendar.
     */
    private static final String XML_ELEMENT_ISO_DATE_TIME = "isoDateTime";


    private static final String XML_ELEMENT_USER_CONFIG_FORMATTED_TIME =
            "userConfigFormattedTime";


    private static final String XML_ELEMENT_SYSTEM_CONFIG_FORMATTED_TIME =
            "systemConfigFormattedTime";


    /**
     * The decoder is chosen only from the name of the child returned by XMLAPIUtils.getChild:
     * listitem gives an ArrayList, isoDateTime an XMLAPICalendar and dictitem a HashMap, while any
     * other name throws. For example a value element holding one listitem with text "a" decodes to
     * a one-element list containing "a".
     */
    public static Object decodeObject(Element encoded) throws XMLAPISyntaxException {
      Element child = XMLAPIUtils.getChild(encoded);
      if (child != null) {
      	String nodeName = child.getNodeName();
      	if (nodeName.equals(XMLAPIEncoder.XML_ELEMENT_LIST_ITEM)) {
            return decodeArrayList(encoded);
        } else if (nodeName.equals(XML_ELEMENT_ISO_DATE_TIME)) {
            return decodeXMLAPICalendar(encoded);
        } else if (nodeName.equals(XMLAPIEncoder.XML_ELEMENT_DICT_ITEM)) {
            return decodeHashMap(encoded);
        } else {
            throw new XMLAPISyntaxException(LCL_UNSUPPORTED_ELEMENT,
                                            new Object[] {nodeName});
        }
      } else {
      	// With no child found the node is read as text; decodeString returns the empty string when
      	// the node has no children at all.
      	return decodeString(encoded);
      }
    }




    /**
     * Appends the value of every Text child in document order and descends into entity references
     * so their expanded text is kept; CDATASection is a subtype of Text, so CDATA content is kept
     * too, while element and comment children are skipped. For example text "a", CDATA "b" and
     * text "c" give "abc".
     */
    private static void makeText(Node n, StringBuffer sb) {
        for (Node x = n.getFirstChild(); x != null; x = x.getNextSibling()) {
            if (x instanceof EntityReference) {
                makeText(x, sb);
            } else if (x instanceof Text) {
                sb.append(x.getNodeValue());
            }
        }
    }


    private static String makeText(Node n) {
        StringBuffer sb = new StringBuffer();
        makeText(n, sb);
        return sb.toString();
    }


    /**
     * Only the first child is type-checked, and it must be text, CDATA or an entity reference,
     * otherwise the error names the node. After that check all text-like children are joined and
     * later element children are dropped. A node with no children yields the empty string, never
     * null.
     */
    public static String decodeString(Node node) throws XMLAPISyntaxException {
    	  Node child = node.getFirstChild();
        if (child != null) {
        	  if (child.getNodeType() != Node.TEXT_NODE &&
        	      child.getNodeType() != Node.CDATA_SECTION_NODE &&
        	      child.getNodeType() != Node.ENTITY_REFERENCE_NODE) {
        		    throw new XMLAPISyntaxException(LCL_NODE_DOES_NOT_CONTAIN_TEXT_NODE,
        		                                    new Object[] {node.getNodeName()});
        	  } else {
        	    String result = makeText(node);
			      return result != null ? result : "";
        	  }
        } else {
        	  return "";
        }
    }


    /**
     * An empty or childless node gives null rather than a calendar; other text is parsed as an ISO
     * date-time by StringUtils, and a ParseException is reported with the rejected text.
     */
    public static Calendar decodeCalendar(Node encoded)
            throws XMLAPISyntaxException {

        String calString = decodeString(encoded);
        if (calString == null || calString.equals("")) {
            return null;
        } else {
            try {
                return
                        com.belbelio.libs.util.StringUtils.
                        getCalendarFromISODateTimeString(calString);
            } catch (ParseException e) {
                throw new XMLAPISyntaxException(
                        LCL_NOT_A_VALID_ISO_DATETIME_STRING,
                        new String[] {calString});
            }
        }
    }




    /**
     * Children are matched by name, so their order does not matter, a repeated child overwrites
     * the earlier value and unknown children are skipped. Once the node has any child, all three
     * parts are required.
     */
    public static XMLAPICalendar decodeXMLAPICalendar(Node encoded)
            throws XMLAPISyntaxException {

        String isoDateTimeString = null;
        String userConfigFormattedTime = null;
        String systemConfigFormattedTime = null;

        // an empty node decodes to an empty calendar
        if (encoded.getFirstChild() == null) {
            return new XMLAPICalendar("", "", "");
        }

        // A node whose only child is whitespace text passes the emptiness check above, finds none
        // of the three elements and fails on isoDateTime.
        for (Node n = encoded.getFirstChild();
                n != null;
                n = n.getNextSibling()) {

            if (n.getNodeName().equals(XML_ELEMENT_ISO_DATE_TIME)) {
                isoDateTimeString = decodeString(n);
            }
            if (n.getNodeName().equals(XML_ELEMENT_USER_CONFIG_FORMATTED_TIME)) {
                userConfigFormattedTime = decodeString(n);
            }
            if (n.getNodeName().
                    equals(XML_ELEMENT_SYSTEM_CONFIG_FORMATTED_TIME)) {
                systemConfigFormattedTime = decodeString(n);
            }
        }

        // Missing parts are reported one at a time in this order, each naming the absent element.
        if (isoDateTimeString == null) {
            throw new XMLAPISyntaxException(LCL_MISSING_DATE_FORMAT,
                                            new String[] {
                                            XML_ELEMENT_ISO_DATE_TIME});
        }
        if (userConfigFormattedTime == null) {
            throw new XMLAPISyntaxException(LCL_MISSING_DATE_FORMAT,
                                            new String[] {
                                            XML_ELEMENT_USER_CONFIG_FORMATTED_TIME});
        }
        if (systemConfigFormattedTime == null) {
            throw new XMLAPISyntaxException(LCL_MISSING_DATE_FORMAT,
                                            new String[] {
                                            XML_ELEMENT_SYSTEM_CONFIG_FORMATTED_TIME});
        }

        return
            new XMLAPICalendar(isoDateTimeString,
                               userConfigFormattedTime,
                               systemConfigFormattedTime);
    }


    /**
     * The caller picks the List implementation and this fills it in document order. Each listitem
     * element is decoded through decodeObject, so items may themselves be lists, maps, calendars
     * or strings. Text children such as indentation whitespace are skipped, while comments or any
     * other element raise an error naming the node.
     */
    private static void
    decodeList(Node encoded, List list) throws XMLAPISyntaxException {
        for (Node child = encoded.getFirstChild();
                child != null;
                child = child.getNextSibling()) {

            if (child.getNodeType() == Node.ELEMENT_NODE &&
                    child.getNodeName()
                    .equals(XMLAPIEncoder.XML_ELEMENT_LIST_ITEM)) {
                Object o = decodeObject((Element) child);
                if (o != null) {
                    list.add(o);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE) {
                /* ignore */
            } else {
                throw new XMLAPISyntaxException(LCL_UNSUPPORTED_ELEMENT_IN_LIST,
                                                new Object[] {
                                                child.getNodeName()});
            }
        }
    }


    /** Decodes the listitem children of the node into a list. */
    public static List decodeList(Node encoded) throws XMLAPISyntaxException {
        // Delegates to decodeArrayList, so the List returned is an ArrayList.
        return decodeArrayList(encoded);
    }


    public static LinkedList decodeLinkedList(Node encoded)
            throws XMLAPISyntaxException {

        LinkedList result = new LinkedList();
        decodeList(encoded, result);
        return result;
    }


    public static ArrayList decodeArrayList(Node encoded)
            throws XMLAPISyntaxException {

        ArrayList result = new ArrayList();
        decodeList(encoded, result);
        return result;
    }


    public static Vector decodeVector(Node encoded)
            throws XMLAPISyntaxException {

        Vector result = new Vector();
        decodeList(encoded, result);
        return result;
    }


    /**
     * Fills the caller's map from dictitem children. Each item needs exactly one key and one value
     * child: a second of either, a missing one, or any other non-text child throws. The key is
     * matched by name alone, but the value must be an element. Keys are read as strings and values
     * go through decodeObject, so values may nest. With a repeated key, put keeps the last one in
     * document order.
     */
    private static void decodeMap(Node encoded, Map map)
            throws XMLAPISyntaxException {

        for (Node child = encoded.getFirstChild();
                child != null;
                child = child.getNextSibling()) {

            String nodeName = child.getNodeName();
            if (nodeName.equals(XMLAPIEncoder.XML_ELEMENT_DICT_ITEM)) {

                // Key and value nodes are only collected during the scan and decoded afterwards,
                // so a duplicate or stray child is reported before any decoding work.
                Node grandchild = child.getFirstChild();
                Node keyNode = null;
                Element valueNode = null;
                String key = null;
                Object value = null;

                for (;
                        grandchild != null;
                        grandchild = grandchild.getNextSibling()) {
                    String grandchildNodeName = grandchild.getNodeName();
                    if ((grandchild.getNodeType() == Node.ELEMENT_NODE)
                            &&
                            (grandchildNodeName
                             .equals(XMLAPIEncoder.XML_ELEMENT_VALUE))) {
                        if (valueNode != null) {
                            throw new XMLAPISyntaxException(LCL_TOO_MANY_VALUES);
                        } else {
                            valueNode = (Element) grandchild;
                        }
                    } else if (grandchildNodeName
                            .equals(XMLAPIEncoder.XML_ELEMENT_KEY)) {
                        if (keyNode != null) {
                            throw new XMLAPISyntaxException(LCL_TOO_MANY_KEYS);
                        } else {
                            keyNode = grandchild;
                        }
                    } else if (grandchild.getNodeType() == Node.TEXT_NODE) {
                        /* ignore */
                    } else {
                        throw new XMLAPISyntaxException(
                                LCL_UNSUPPORTED_ELEMENT_IN_DICT_ITEM,
                                new Object[] {grandchildNodeName});
                    }
                }

                if (keyNode == null) {
                    throw new XMLAPISyntaxException(LCL_MISSING_KEY_NODE);
                } else {
                    key = decodeString(keyNode);
                }

                if (valueNode == null) {
                    throw new XMLAPISyntaxException(LCL_MISSING_VALUE_NODE);
                } else {
                    value = decodeObject(valueNode);
                }

                map.put(key, value);
            } else if (child.getNodeType() == Node.TEXT_NODE) {
                /* ignore */
            } else {
                throw new XMLAPISyntaxException(LCL_UNSUPPORTED_ELEMENT_IN_DICT,
                                                new Object[] {nodeName});
            }
        }

    }




    /** Decodes the dictitem children of the node into a map. */
    public static Map decodeMap(Node encoded) throws XMLAPISyntaxException {
        // Delegates to decodeHashMap, so the Map returned is a HashMap.
        return decodeHashMap(encoded);
    }


    /**
     * Decodes the ticket of a value sent with <code>encoding="stream"</code>: the text of the
     * element is the ticket id under which the streaming servlet holds the data.
     */
    public static StreamingTicket decodeTicket(Element encoded) throws XMLAPISyntaxException {
        return new StreamingTicket(decodeString(encoded));
    }


    public static Hashtable decodeHashtable(Node encoded)
            throws XMLAPISyntaxException {

        Hashtable result = new Hashtable();
        decodeMap(encoded, result);
        return result;
    }


    public static HashMap decodeHashMap(Node encoded)
            throws XMLAPISyntaxException {

        HashMap result = new HashMap();
        decodeMap(encoded, result);
        return result;
    }


    /**
     * Items are read as for a list and copied into a new Object array; a node without listitems
     * gives a zero-length array.
     */
    public static Object[] decodeArray(Node encoded)
            throws XMLAPISyntaxException {

        return decodeArrayList(encoded).toArray();
    }


    /**
     * The element's text is written as base64 through Base64DecodeWriter into an in-memory stream,
     * and the bytes are read only after the writer and the stream are closed. An IOException is
     * rethrown as a RuntimeException carrying only its message text.
     */
    public static byte[] decodeByteArray(Node encoded)
            throws XMLAPISyntaxException {
        String b64Encoded = decodeString(encoded);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64DecodeWriter decodingWriter =
                new Base64DecodeWriter(baos);
        try {
             decodingWriter.write(b64Encoded);
             decodingWriter.close();
             baos.close();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.toString());
        }
        return baos.toByteArray();
    }


    /**
     * The text goes to XmlUtil.parseBoolean; XMLAPIEncoder writes booleans as "1" or "0".
     */
    public static Boolean decodeBoolean(Node encoded)
            throws XMLAPISyntaxException {

        String booleanString = decodeString(encoded);
        return XmlUtil.parseBoolean(booleanString);
    }


    /**
     * Integer's string constructor accepts an optional sign but no surrounding whitespace: "-7"
     * gives -7, while " 7", "" or "2147483648" throw NumberFormatException, reported with the node
     * name and the text.
     */
    public static Integer decodeInteger(Node encoded)
            throws XMLAPISyntaxException {

      final String nodeValue = decodeString(encoded);
      try{
          return new Integer(nodeValue);
      } catch (NumberFormatException e){
          throw new XMLAPISyntaxException(
                  LCL_NODE_DOES_NOT_CONTAIN_INTEGER_VALUE,
                  new Object[]{encoded.getNodeName(), nodeValue});
      }
  }




    private XMLAPIDecoder() {
        // to prevent instantiation
    }


}
