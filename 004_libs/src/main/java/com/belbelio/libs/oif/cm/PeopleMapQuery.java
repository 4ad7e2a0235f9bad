package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xml.ParseException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Allows searching the people of pirobase through an easy map of search 
 * parameters. For information on the search parameters, see the 
 * API-documentation of pirobase.
 * <p>
 * Whether users or groups are searched is determined by the entity name.
 */
public class PeopleMapQuery extends MapQuery implements PeopleQuery {

  /**
   * <code>KEY_TEXT</code> holds a search term for all fields. It is sent as
   * <code>userText</code> or <code>groupText</code>, depending on the
   * element the query is added to.
   */
  public static final String KEY_TEXT = "text";

  /**
   * Creates a PeopleMapQuery with the given parameters. 
   * 
   * @param entityName The Entityname of the query. Never null. 
   * @param key The first Entry for the query.
   * @param value The first value for the query.
   */
  public PeopleMapQuery(String entityName, String key, String value) {
    super(entityName, key, value);
  }

  /**
   * Creates a PeopleMapQuery from the given query element.
   * 
   * @param query The Query-element given from the OIF-Xml.
   * @throws ParseException If the query <code>Element</code> is invalid.
   */
  public PeopleMapQuery(Element query) throws ParseException {
    super(query);

  }

  /**
   * Returns <code>true</code> if this query is for searching users, else
   * <code>false</code>.
   * 
   * @return A boolean flag.
   */
  public boolean isForUsers() {
    // Only the entity name "userProxy" counts as a user search; every other entity is treated as
    // groups.
    return "userProxy".equals(getEntityName());
  }
  
  public void addQueryToElement(Element whereElement) {
    // Copied so the user/group text mapping never changes the query's own where data.
    Map whereData = new HashMap(getWhereData());
    String elementName = whereElement.getNodeName();
    // The target element's name decides the field: "userProxy-where" gets userText, any other
    // element gets groupText.
    boolean isForUsers = elementName.equals("userProxy-where");
    // If no text key is set, a userText or groupText entry with a null value is still added.
    String text = (String) whereData.get(KEY_TEXT);
    whereData.remove(KEY_TEXT);
    if (isForUsers) {
      whereData.put("userText", text);
    } else {
      whereData.put("groupText", text);
    }
    addQueryToElement(whereElement, whereData);
  }

}
