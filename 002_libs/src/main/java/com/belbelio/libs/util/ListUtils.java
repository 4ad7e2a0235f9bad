package com.belbelio.libs.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/** This utility class provides static methods for lists.
 *
 *  It is used for
 *  - calculation of differences
 *  - elimination of duplicates
 */
public class ListUtils {

    /* Join the element of a list to a string. Pass a delimiter which will
     * be added between two elements.
     */
    public static String join(List list, String delimiter) {
        StringBuffer buffer = new StringBuffer();
        boolean isFirst = true;
        // With an empty list the result is "", and elements are appended through their toString,
        // so a null element appears as "null".
        for (Iterator i = list.iterator(); i.hasNext();) {
            if (!isFirst) {
                buffer.append(delimiter);
            }
            isFirst = false;
            buffer.append(i.next());
        }

        return buffer.toString();
    }

    // prevent instantiation
    private ListUtils() {
    }

    /** Calculates and returns the difference a - b, i.e. the list of objects
     * appearing in list a but not in list b.
     * If either of the parameters is null, it is regarded as an empty list.
     * @return the set difference of the objects in list a without the objects
     *         that are part of list b
     */
    public static List difference(List a, List b) {

        if (a == null) {
            // Always returns a new list, never a or b themselves, so callers may modify the
            // result.
            return new Vector();
        } else if(b == null) {
            return new Vector(a);
        } else {
            // do the work
            Vector result = new Vector();
            for (Iterator i = a.iterator(); i.hasNext();) {
                Object o = i.next();
                // contains runs a linear scan on most lists, so the cost is roughly size(a) times
                // size(b); duplicates in a are kept.
                if (!b.contains(o)) {
                    result.add(o);
                }
            } // for i

            return result;
        }

    } // difference

    /** Returns a list with the duplicates of the given list removed, keeping
     * the first occurrence of each item; null if the given list is null.
     */
    public static List unique(List aList) {
        if (aList != null) {
            int size = aList.size();
            // The HashSet relies on equals and hashCode, unlike difference, which relies on
            // contains of the list.
            Set itemSet = new HashSet(size);
            List uniqueList;

            Iterator iterator = aList.iterator();

            // try to use the same list type as the original list
            if (aList instanceof Vector) {
                uniqueList = new Vector(size);
            } else if (aList instanceof ArrayList) {
                uniqueList = new ArrayList(size);
            } else {
                // Any other List type, for example an unmodifiable one, becomes a LinkedList.
                uniqueList = new LinkedList();
            } // if list type

            while(iterator.hasNext()) {
                Object item = iterator.next();

                if(!itemSet.contains(item)) {
                    itemSet.add(item);
                    uniqueList.add(item);
                } // if not contains
            } // while next

            return uniqueList;
        } else {
            return null;
        } // if aList
    } // unique

}
