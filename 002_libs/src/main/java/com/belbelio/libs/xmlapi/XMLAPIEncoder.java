/*
 * Builds the XML form that XMLAPIDecoder reads by appending DOM nodes under a given parent that
 * belongs to an existing document. encodeObject dispatches on the runtime type: lists become one
 * listitem element per entry and maps one dictitem per entry, each holding a key and a value
 * child, and both recurse through encodeObject so nested structures encode. Scalars such as
 * strings, calendars, dates, integers, booleans and base64 byte arrays each end up as a single
 * text node through encodeString. Unsupported types and non-String map keys throw
 * IllegalArgumentException.
 */
package com.belbelio.libs.xmlapi;

import com.belbelio.libs.base64.Base64EncodeOutputStream;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLAPIEncoder {

    /** package protected */
    static final String XML_ELEMENT_LIST_ITEM = "listitem";


    /** package protected */
    static final String XML_ELEMENT_DICT_ITEM = "dictitem";


    /**
     * Child element names inside each dictitem; the decoder requires exactly one of each per item.
     */
    static final String XML_ELEMENT_KEY = "key";


    static final String XML_ELEMENT_VALUE = "value";


  /**
   * Only String, List, Map, Calendar, XMLAPICalendar and Integer are handled here; Boolean, Date,
   * byte[] and Object[] throw and must be passed to their own methods. With assertions off, a null
   * fails every instanceof test and then o.getClass() throws NullPointerException.
   */
  public static void encodeObject(Object o, Node parent) {
        assert o != null;

        if (o instanceof String) {
            encodeString((String) o, parent);
        } else if (o instanceof List) {
            encodeList((List) o, parent);
        } else if (o instanceof Map) {
            encodeMap((Map) o, parent);
        } else if (o instanceof Calendar) {
          encodeCalendar((Calendar) o, parent);
         } else if (o instanceof XMLAPICalendar) {
      		encodeCalendar((XMLAPICalendar) o, parent);
        } else if (o instanceof Integer) {
        	encodeInteger((Integer) o, parent);
        } else {
            throw new IllegalArgumentException(
                        "Class not supported: " + o.getClass().getName());
        }

    }


    public static void encodeString(String s, Node parent) {
         assert s != null;
         // The text node is created by the parent's owner document, so the parent must be a node
         // inside a document; a Document node itself has no owner document.
         parent.appendChild(parent.getOwnerDocument().createTextNode(s));
    }


    public static void encodeCalendar(Calendar calendar, Node parent) {
        assert calendar != null;
        String formatted =
                com.belbelio.libs.util.StringUtils.
                getISODateTimeStringFromCalendar(calendar);
        encodeString(formatted, parent);
    }


    public static void encodeDate(Date date, Node parent) {
      	assert date != null;
      	String formatted =
      		com.belbelio.libs.util.StringUtils.
	      	getISODateTimeStringFromDate(date);
      	encodeString(formatted, parent);
    }


    public static void encodeCalendar(XMLAPICalendar calendar, Node parent) {
        encodeString(calendar.getCanonicalForm(), parent);
    }


    public static void encodeList(List list, Node parent) {
        Document document = parent.getOwnerDocument();
        for (ListIterator i = list.listIterator(); i.hasNext();) {
            Object o = i.next();
            // Each entry gets its own listitem, filled before it is appended, so entries keep the
            // list's order.
            Node listItem = document.createElement(XML_ELEMENT_LIST_ITEM);
            encodeObject(o, listItem);
            parent.appendChild(listItem);
        }
    }


    public static void encodeMap(Map map, Node parent) {

        Document document = parent.getOwnerDocument();
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // Keys are checked entry by entry, so when a non-String key is hit, the entries before
            // it have already been appended to the parent.
            if (key instanceof String) {
                Object value = map.get(key);

                Node dictItem = document.createElement(XML_ELEMENT_DICT_ITEM);
                Node k = document.createElement(XML_ELEMENT_KEY);
                Node v = document.createElement(XML_ELEMENT_VALUE);
                encodeString((String) key, k);
                encodeObject(value, v);
                dictItem.appendChild(k);
                dictItem.appendChild(v);

                parent.appendChild(dictItem);
            } else {
                throw new IllegalArgumentException(
                        "class of key in map not supported");
            }
        }
    }


    public static void encodeArray(Object[] a, Node parent) {
        encodeList(Arrays.asList(a), parent);
    }


    /**
     * The bytes are base64-encoded into a StringWriter and written as a single text node, which
     * decodeByteArray reverses; an IOException is rethrown unchecked with only its message.
     */
    public static void encodeByteArray(byte[] a, Node parent) {
        StringWriter swriter = new StringWriter();
        Base64EncodeOutputStream outputStream =
                new Base64EncodeOutputStream(swriter, true);

     try {
       outputStream.write(a);
       swriter.close();
       outputStream.close();
     } catch (IOException ioe){
       throw new RuntimeException(ioe.toString());
     }

     String result = swriter.toString();
     encodeString(result,parent);
    }


  public static void encodeBoolean(Boolean b, Node parent) {
        // For example Boolean.TRUE is written as "1" and FALSE as "0".
        encodeString(b.booleanValue() ? "1" : "0", parent);
    }


    /** Returns the text form of a boolean value: "1" or "0". */
    public static String serializeBool(Boolean b) {
        return b.booleanValue() ? "1" : "0";
    }


    public static void encodeInteger(Integer integer, Node parent) {
      // Written in decimal by toString, e.g. -7 as "-7", which decodeInteger parses back.
      encodeString(integer.toString(), parent);
    }


    private XMLAPIEncoder() {
        // to prevent instantiation
    }

}
