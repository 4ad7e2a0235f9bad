/*
 * Builds the typed attribute value object for one content attribute from a type keyword, and first
 * fits the raw value and display value to what that value class accepts. Each keyword selects one
 * value class. Any other keyword throws an IllegalArgumentException that names the type, the
 * attribute and the value. The list-based types go through castToList, which turns a String into a
 * list with zero or one element.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class CMAttributeValueFactory {

    static CMAttributeValue createAttributeValue(
            String name, String type, Object value, Object displayValue,
            boolean isInternalAttribute, XMLAPIClient client, CMContent content) {

        // Only an attribute named "blob" gets streamThrough set, and only the string, html and
        // text value classes receive it.
        boolean streamThrough = name.equals("blob");

        if (type.equals("string")) {
            // A non-String value, null included, becomes an empty string. The display value is
            // blanked along with it, even if it was a usable string on its own.
            if (!(value instanceof String)) {
                value = "";
                displayValue = "";
            }
            return new CMStringValue(
                    name, (String)value, (String)displayValue, isInternalAttribute, client, content,
                    streamThrough);
        } else if (type.equals("date")) {
            // A non-Date value, null included, becomes null. Date values take no display value.
            if (!(value instanceof Date)) {
                value = null;
            }
            return new CMDateValue(name, (Date)value, isInternalAttribute, content);
        } else if (type.equals("html")) {
            if (!(value instanceof String)) {
                value = "";
                displayValue = "";
            }
            return new CMHtmlValue(
                    name, (String)value, (String)displayValue, isInternalAttribute, client, content,
                    streamThrough);
        } else if (type.equals("text")) {
            if (!(value instanceof String)) {
                value = "";
                displayValue = "";
            }
            return new CMTextValue(
                    name, (String)value, (String)displayValue, isInternalAttribute, client, content,
                    streamThrough);
        } else if (type.equals("enum")) {
            // Unlike the other string types, an empty string also resets the display value to "",
            // so an empty enum never keeps stale display text.
            if (!(value instanceof String) || ((String)value).length() == 0) {
                value = "";
                displayValue = "";
            }
            return new CMEnumValue(
                    name, (String)value, (String)displayValue, isInternalAttribute, content);
        } else if (type.equals("multienum")) {
            // The value and the display value may each be a List or a String. For example "a"
            // becomes ["a"] and "" becomes an empty list.
            value = castToList(value);
            displayValue = castToList(displayValue);
            return new CMMultiEnumValue(
                    name, (List)value, (List)displayValue, isInternalAttribute, content);
        } else if (type.equals("linklist")) {
            value = castToList(value);
            return new CMLinkListValue(name, (List)value, isInternalAttribute, content);
        } else if (type.equals("image")) {
            // The image and generic types ignore value and displayValue entirely.
            return new CMImageValue(name, isInternalAttribute, client, content);
        } else if (type.equals("generic")) {
            return new CMGenericValue(name, isInternalAttribute, client, content);
        }
        // Reached for any keyword not matched above. Matching uses equals, so it is
        // case-sensitive, and "String" lands here.
        throw new IllegalArgumentException(
                "The attribute type '" + type + "' is invalid for attribute '" + name +
                "' with value '" + value + "'.");
    }

    /**
     * A String becomes a new list: "" gives an empty list and "x" gives ["x"]. A List is returned
     * as the same instance. Any other type throws IllegalArgumentException.
     */
    private static List castToList(Object obj) throws IllegalArgumentException {
        if (obj instanceof String) {
            List list = new ArrayList();
            if (!((String)obj).equals("")) {
                list.add(obj);
            }
            return list;
        } else if (obj instanceof List) {
            return (List)obj;
        } else {
            throw new IllegalArgumentException(
                    "The object'" + obj + "' is of type '" + obj.getClass().getName() +
                    "' but must be of type 'List' or an empty String");
        }
    }

}
