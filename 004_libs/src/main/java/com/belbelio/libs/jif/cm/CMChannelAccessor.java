package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class CMChannelAccessor extends RemoteObjectAccessor implements CMConstants {
  //
  // Constants:

  public static final String KEY_NAME = "name";
  public static final String KEY_NAME_PREFIX = "namePrefix";
  public static final String KEY_NAME_LIKE = "nameLike";
  // mapped values
  public static final String KEY_TITLE = "title";

  public static final String XML_ELEMENT_CHANNEL = "channel";

  private static final Set keysWithLanguageSuffix;
  private static final Map propertyClassMap;

  static {
    // keys whose value depends on the language, languages passed as <key>.<language>
    final Set tmpKeysWithLanguageSuffix = new TreeSet();
    tmpKeysWithLanguageSuffix.add(KEY_TITLE);
    // Wrapped unmodifiable so the shared static set cannot be changed through
    // getKeysWithLanguageSuffix.
    keysWithLanguageSuffix = Collections.unmodifiableSet(tmpKeysWithLanguageSuffix);

    final Map tmpPropertyClassMap = new HashMap();

    // classes of values returned
    tmpPropertyClassMap.put(KEY_NAME, java.lang.String.class);
    tmpPropertyClassMap.put(KEY_NAME_LIKE, java.lang.String.class);
    tmpPropertyClassMap.put(KEY_TITLE, java.lang.String.class);
    tmpPropertyClassMap.put(KEY_NAME_PREFIX, java.lang.String.class);

    propertyClassMap = Collections.unmodifiableMap(tmpPropertyClassMap);
  }

  //
  // Constructor:

  public CMChannelAccessor(XMLAPIClient client) {
    super(client);
  }

  //
  // Interface RemoteObjectAccessor:

  /** {@inheritDoc} */
  public String getXMLName() {
    return XML_ELEMENT_CHANNEL;
  }

  public String getPrimaryKeyName() {
    return KEY_NAME;
  }

  protected Map getPropertyClassMap() {
    return propertyClassMap;
  }

  protected Set getKeysWithLanguageSuffix() {
    return keysWithLanguageSuffix;
  }

	/**
	 * @return  - array of two Lists
   *            - first list contains all names of channels
   *            - second list contains all titles of channels, instead of empty titles are filled
   *              with the names of the channels to which the titles belong (i.e. index-wise)
	 * @throws LocalizableException if communication with remote app fails
	 */
  public List[] fetchAllChannels() throws LocalizableException {

    // Only name and title are requested for each channel.
    final List interestingChannelProperties = Arrays.asList(new String[] {CMChannelAccessor.KEY_NAME, CMChannelAccessor.KEY_TITLE});
    final List allChannels = list(interestingChannelProperties);
    
    final List names = new ArrayList(allChannels.size());
    final List titles = new ArrayList(allChannels.size());
    for (Iterator i = allChannels.iterator(); i.hasNext();) {
      Map entry = (Map) i.next();
      final String name = (String) entry.get(CMChannelAccessor.KEY_NAME);
      String title = (String) entry.get(CMChannelAccessor.KEY_TITLE);
      // Null or empty titles fall back to the name, so both lists have the same length and index i
      // of each refers to the same channel.
      if ((title == null) || title.equals("")) {
      	// use name as title
        title = name;
      }
      names.add(name);
      titles.add(title);
    }
    return new List[] { names, titles };
  }

  /**
   * Gets the titles of the channels for names <var>channelNames</var>
   * from the server by just one remote call.
   *
   * <b>Additionally</b>: entries in <var>channelNames</var> are replaced by the
   * titles fetched for them, unless a fetched title is null or empty.
   *
   * @return <var>channelNames</var> with possibly adapted values of the entries
   * @throws LocalizableException
   */
  public List fetchTitles(List channelNames) throws LocalizableException {
    XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
    Iterator channelNameIterator = channelNames.iterator();
    while (channelNameIterator.hasNext()) {
      String currentChannelName = (String)channelNameIterator.next();
      // All channel gets go into one payload, giving one request and so one response per name, in
      // order.
      Element commandElement = buildRequestForGet(requestPayload, currentChannelName);
      addXMLElementForGet(commandElement, KEY_TITLE);
    }
    XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
    List titles = new ArrayList(channelNames.size());
    for (int i = 0; i < responsePayload.getNumberOfResponses(); ++i) {
      final XMLAPIResponse currentResponse = responsePayload.getResponseByIndex(i);
      List singleResultList = processResponseToGetWhere(currentResponse, KEY_TITLE);
      // Only the first value of each answer is used; titles stays index-aligned with channelNames.
      titles.add(singleResultList.get(0));
    }
    // channelNames is changed in place, so the list must support set(); a fixed-size list such as
    // Arrays.asList works, but an unmodifiable one throws.
    ListIterator listIteratorOnChannelNames = channelNames.listIterator();
    ListIterator listIteratorOnTitles = titles.listIterator();
    while (listIteratorOnTitles.hasNext()) {
      final Object fetchedTitle = listIteratorOnTitles.next();
      listIteratorOnChannelNames.next();
      // replace channel name only if actual title is not null or empty
      if (fetchedTitle instanceof String) {
    	 String fetchedTitleStr = (String)fetchedTitle;
		 if (!fetchedTitleStr.equals("")) {
            listIteratorOnChannelNames.set(fetchedTitleStr);
       	 }
      }
    }
    return channelNames;
  }

}
