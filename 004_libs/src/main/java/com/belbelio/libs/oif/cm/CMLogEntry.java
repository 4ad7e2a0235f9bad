/*
 * Log record about an object: object id, user login, receiver, time, text and type, built either
 * from explicit values or from the child elements of an XML element. Getters turn null strings
 * into "", and getStringValueForField maps one of the KEY_ names to its string value.
 * CMLogEntryComparator sorts entries on one field, chosen either by a COMPARE_ code or by a KEY_
 * name, and uses log time when nothing else is chosen.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xml.XmlUtil;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class CMLogEntry {
  public static final String KEY_OBJECT_ID = "objectId";
  public static final String KEY_USER_LOGIN = "userLogin";
  public static final String KEY_RECEIVER = "receiver";
  public static final String KEY_LOG_TIME = "logTime";
  public static final String KEY_LOG_TEXT = "logText";
  public static final String KEY_LOG_TYPE = "logType";

  /**
   * The six key names accepted by the XML constructor, getStringValueForField and
   * setComparatorFromKeyString.
   */
  public static final String[] ALL_FIELDS = {
    KEY_OBJECT_ID,
    KEY_USER_LOGIN,
    KEY_RECEIVER,
    KEY_LOG_TIME,
    KEY_LOG_TEXT,
    KEY_LOG_TYPE };

  String objectId = null;
  String userLogin = null;
  String receiver = null;
  XMLAPICalendar logTime = null;
  String logText = null;
  String logType = null;

  public CMLogEntry(
      String objectId,
      String userLogin,
      String receiver,
      XMLAPICalendar logTime,
      String logText,
      String logType) {
    this.objectId = objectId;
    this.userLogin = userLogin;
    this.receiver = receiver;
    this.logTime = logTime;
    this.logType = logType;
    this.logText = logText;
  }

  public CMLogEntry(Element logEntryElement) throws XMLAPISyntaxException {
    // Each child is matched by node name: unknown names are skipped and a repeated name lets the
    // last one win. Its text is read first, but logTime is decoded from the element itself, and
    // that decoding can throw XMLAPISyntaxException.
    List logEntryElements = XmlUtil.getChildren(logEntryElement, null);
    Iterator i = logEntryElements.iterator();
    while (i.hasNext()) {
      Element e = (Element)i.next();
      String name = e.getNodeName();
      String value = XmlUtil.getText(e);
      if (KEY_OBJECT_ID.equals(name)) {
        this.objectId = value;
      } else if (KEY_USER_LOGIN.equals(name)) {
        this.userLogin = value;
      } else if (KEY_RECEIVER.equals(name)) {
        this.receiver = value;
      } else if (KEY_LOG_TIME.equals(name)) {
        this.logTime = XMLAPIDecoder.decodeXMLAPICalendar(e);
      } else if (KEY_LOG_TEXT.equals(name)) {
        this.logText = value;
      } else if (KEY_LOG_TYPE.equals(name)) {
        this.logType = value;
      }
    }

  }

  public String getStringValueForField(String field) {
    if (KEY_OBJECT_ID.equals(field)) {
      return getObjectId();
    }
    if (KEY_USER_LOGIN.equals(field)) {
      return getUserLogin();
    }
    if (KEY_RECEIVER.equals(field)) {
      return getReceiver();
    }
    if (KEY_LOG_TIME.equals(field)) {
      // The time getter does not map null to "", so a missing time, or one whose toString is null,
      // is turned into "" here.
      if (getLogTime() == null || getLogTime().toString() == null) {
        return "";
      }
      return getLogTime().toString();
    }
    if (KEY_LOG_TEXT.equals(field)) {
      return getLogText();
    }
    if (KEY_LOG_TYPE.equals(field)) {
      return getLogType();
    }
    // Unknown field names, and null, yield "" rather than an error.
    return "";
  }

  public static final String XML_ELEMENT_LOG_ENTRY = "logEntry";

  public String getObjectId() {
    if (objectId == null) {
      return "";
    }
    return this.objectId;
  }


  public XMLAPICalendar getLogTime() {
    return this.logTime;
  }

  public String getLogType() {
    if (logType == null) {
      return "";
    }
    return this.logType;
  }

  public String getLogText() {
    if (logText == null) {
      return "";
    }
    return this.logText;
  }

  public String getUserLogin() {
    if (this.userLogin == null) {
      return "";
    }
    return this.userLogin;
  }

  public String getReceiver() {
    if (this.receiver == null) {
      return "";
    }
    return this.receiver;
  }


  public static class CMLogEntryComparator implements Comparator {
    public static final int COMPARE_OBJECT_ID = 0;
    public static final int COMPARE_USER_LOGIN = 1;
    public static final int COMPARE_RECEIVER = 2;
    public static final int COMPARE_LOG_TIME = 3;
    public static final int COMPARE_LOG_TEXT = 4;
    public static final int COMPARE_LOG_TYPE = 5;

    /**
     * Default sort key; the no-argument constructor and setComparatorFromKeyString both fall back
     * to COMPARE_LOG_TIME as well.
     */
    int compare = COMPARE_LOG_TIME;

    public CMLogEntryComparator() {
      this.compare = COMPARE_LOG_TIME;
    }

    public CMLogEntryComparator(int compare) {
      this.compare = compare;
    }

    /**
     * KEY_LOG_TIME has no branch of its own: it, null and any unrecognized key all select
     * COMPARE_LOG_TIME.
     */
    public void setComparatorFromKeyString(String key) {
      if (KEY_OBJECT_ID.equals(key)) {
        compare = COMPARE_OBJECT_ID;
      } else if (KEY_USER_LOGIN.equals(key)) {
        compare = COMPARE_USER_LOGIN;
      } else if (KEY_RECEIVER.equals(key)) {
        compare = COMPARE_RECEIVER;
      } else if (KEY_LOG_TEXT.equals(key)) {
        compare = COMPARE_LOG_TEXT;
      } else if (KEY_LOG_TYPE.equals(key)) {
        compare = COMPARE_LOG_TYPE;
      } else {
        compare = COMPARE_LOG_TIME;
      }
    }

    public int compare(Object o1, Object o2) {
      // Null entries sort before non-null ones, and two nulls compare equal.
      if (o1 == null) {
        if (o2 == null) {
          return 0;
        }
        return -1;
      }
      if (o2 == null) {
        return 1;
      }
      // String fields are compared with String.compareTo on the getters' ""-for-null values, so a
      // missing value sorts before any non-empty one; an int code outside 0 to 5, e.g. 9, falls to
      // the time branch.
      switch (compare) {
        case COMPARE_OBJECT_ID:
          return ((CMLogEntry)o1).getObjectId().compareTo(((CMLogEntry)o2).getObjectId());
        case COMPARE_USER_LOGIN:
          return ((CMLogEntry)o1).getUserLogin().compareTo(((CMLogEntry)o2).getUserLogin());
        case COMPARE_RECEIVER:
          return ((CMLogEntry)o1).getReceiver().compareTo(((CMLogEntry)o2).getReceiver());
        case COMPARE_LOG_TEXT:
          return ((CMLogEntry)o1).getLogText().compareTo(((CMLogEntry)o2).getLogText());
        case COMPARE_LOG_TYPE:
          return ((CMLogEntry)o1).getLogType().compareTo(((CMLogEntry)o2).getLogType());
        default:
          CMLogEntry l1 = (CMLogEntry)o1;
          CMLogEntry l2 = (CMLogEntry)o2;
          // Missing times sort first, as null entries do above; otherwise the XMLAPICalendar
          // compareTo result decides the order.
          if (l1.getLogTime() == null) {
            if (l2.getLogTime() == null) {
              return 0;
            }
            return -1;
          }
          if (l2.getLogTime() == null) {
            return 1;
          }
          return l1.getLogTime().compareTo(l2.getLogTime());
      }
    }
  }
}
