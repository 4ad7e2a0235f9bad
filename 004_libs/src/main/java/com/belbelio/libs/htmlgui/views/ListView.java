/*
 * Shows one page of a longer list and builds the paging header above it. setList takes the full
 * list and asks rangeToShowForCount for a window based on the offset request parameter and the
 * page size. It cuts that window out as a sublist and registers one ListRowView subview per Map
 * element in it. The header methods then read _fullList and _range to write the object count,
 * previous/next links, page-number links and an optional details toggle. The top-level view must
 * act as both StatelessPage and ListViewSupportPage, and setList must run with a non-null list
 * before any header method.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.util.Range;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ecs.html.A;
import org.apache.ecs.html.P;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

/**
 * A <code>View</code> to display a list of objects.
 * <p>
 * ATTENTION: This view <b>has</b> internal state!
 * </p>
 */
public abstract class ListView extends View {

  /**
   * The name under which <code>ListRowViews</code> are registered with the
   * <code>ListView</code>.
   */
  public static String VIEW_LIST_ROW = "listRowView";

  /**
   * Non-breaking space entity that getShortcuts and getSectionLinks use for spacing between links.
   */
  private static final String blank = "&nbsp;";

  public static final String KEY_COUNT = "count";

  public static final String KEY_SEARCH_OFFSET = "searchOffset";

  public static final String KEY_DETAILS = "details";

  public static final String KEY_RESULT_LIST = "resultList";

  public static final String KEY_RANGE = "range";

  public static final String LCL_NO_RESULTS_FOUND = "no_results_found";
  /**
   * Localization keys passed to getLocalizedString when the header text and link labels are built.
   */
  protected static final String LCL_DISPLAYING_FROM_TO = "display_from_to";
  protected static final String LCL_GO_TO_RESULT_PAGE = "go_to_result_page";
  protected static final String LCL_DISPLAYING_ALL = "display_all";
  protected static final String LCL_PREVIOUS = "previous";
  protected static final String LCL_NEXT = "next";
  protected static final String LCL_OBJECT = "object";
  protected static final String LCL_OBJECTS = "objects";
  protected static final String LCL_SHOW_MORE_DETAILS = "more_details";
  protected static final String LCL_SHOW_LESS_DETAILS = "less_details";

  /**
   * The subrange of the <code>_fullList</code> that is to be displayed.
   */
  protected Range _range;

  /**
   * The list with all results.
   */
  protected List _fullList;

  /**
   * The list to display, i.e., a sublist of fullList.
   */
  protected List _list;

  /**
   * Set by the constructors, then overwritten from the details request parameter whenever
   * getDetailsButton or isDetailed runs; getViewHeader reads the value as it stands.
   */
  protected boolean _withDetails;

  /**
   * Page size used by rangeToShowForCount and getShortcuts; getShortcuts divides by it, so it has
   * to be positive.
   */
  private final int _preferredDisplayLength;

  private String _searchOffsetParameterName;
  
  private String _detailsParameterName;
  
  /**
   * The constructor to use.
   * 
   * @param preferredDisplayLength
   *          The number of objects to show in one page
   */
  public ListView(int preferredDisplayLength) {
    _preferredDisplayLength = preferredDisplayLength;
    _withDetails=false;
    _fullList = null;
    _list = null;
    _range = null;
    // Default parameter names; any change through the setters has to happen before setList,
    // because rangeToShowForCount reads the offset parameter by this name.
    setSearchOffsetParameterName(KEY_SEARCH_OFFSET);
    setDetailsParameterName(KEY_DETAILS);
  }

  public ListView(int preferredDisplayLength,
      boolean withDetails) {
    this(preferredDisplayLength);
    _withDetails=withDetails;
  }
  
  protected abstract ListRowView getListRowView();

  protected String getObjectIdFromProperties(Map objectProperties) {
    // The primary-key value is cast to String, so it has to be stored as a String in each row map.
    return (String) objectProperties.get(getPrimaryKeyName());
  }

  protected abstract String getPrimaryKeyName();

  public Range getRange() {
    return _range;
  }
  
  public void setSearchOffsetParameterName(String parameterName) {
    _searchOffsetParameterName = parameterName;
  }
  
  public String getSearchOffsetParameterName() {
    return _searchOffsetParameterName;
  }
  
  public void setDetailsParameterName(String name) {
    _detailsParameterName = name;
  }
  
  public String getDetailsParameterName() {
    return _detailsParameterName;
  }
  
  public boolean hasList() {
    return _list != null;
  }

  /**
   * @return The sublist that is to be displayed.
   */
  public List getList() {
    return _list;
  }
  
  /**
   * @return The whole list of data.
   */
  public List getFullList() {
    return _fullList;
  }

  /**
   * Does nothing more than store the list when it is null; otherwise it computes the range, slices
   * the visible sublist and creates the row views.
   */
  public void setList(List fullList) {
    _fullList = fullList;
    if (fullList == null) {
      return;
    }

    try {
      _range = rangeToShowForCount(fullList.size());
      // subList shares storage with fullList, so _list reflects later changes to the full list.
      _list = fullList.subList(_range.getLocation(), _range.getLocation()
          + _range.getLength());

      Iterator iterator = _list.iterator();
      int counter = 0;
      String sectionName = null;

      while (iterator.hasNext()) {
        Object o = iterator.next();
        // Non-Map elements get no row view and do not advance the counter, so row names stay
        // consecutive, for example listRowView0, listRowView1.
        if (!(o instanceof Map)) continue;
        Map objectProperties = (Map) o;
        // A fresh row view per element, since each one is registered under its own name and holds
        // its own object properties.
        ListRowView listRowView = getListRowView();
        listRowView.setObjectId(getObjectIdFromProperties(objectProperties));
        listRowView.setObjectProperties(objectProperties);
        listRowView.setListView(this); // the two views are coupled now
        listRowView.setSectionName(sectionName);
        registerSubView(listRowView, VIEW_LIST_ROW + counter);
        counter++;
      }
    } catch (NameAlreadyUsedException exception) {
      // the list view cannot handle several lists
      throw new RuntimeException(exception.toString());
    }
      
  }

  protected String nextButton() {
    A link = new A();
    ListViewSupportPage page = getListViewSupportPage();
    link.setTagText(getLocalizedString(LCL_NEXT));
    // The page builds the URL from the current range; this link is only shown when more objects
    // follow the range.
    link.setHref(page.getNextSearchResultURLString(_range, this));
    return link.toString();
  }

  protected String previousButton() {
    A link = new A();
    ListViewSupportPage page = getListViewSupportPage();
    link.setTagText(getLocalizedString(LCL_PREVIOUS));
    link.setHref(page.getPreviousSearchResultURLString(_range, this));
    return link.toString();
  }

  protected String getObjectName() {
    return getLocalizedString(LCL_OBJECT);
  }

  protected String getObjectsName() {
    return getLocalizedString(LCL_OBJECTS);
  }

  public String getShortcuts() {
    ListViewSupportPage page = getListViewSupportPage();
    // Needs a list set through setList.
    int fullCount = _fullList.size();
    int offset = 0;
    int pageSize = _preferredDisplayLength;
         
    StringBuffer pageShortcuts = new StringBuffer();    
    // With 25 objects and a page size of 10: noPages is 2 and lastPage is 5, giving links "1"
    // (offset 0), "2" (offset 10) and a final "3" (offset 20).
    int noPages = fullCount / pageSize;
    int lastPage = fullCount % pageSize;
    int i = 0;
    // With no more objects than one page holds, no shortcuts are written and an empty string is
    // returned.
    if (fullCount > pageSize) {
      pageShortcuts.append(blank);
      pageShortcuts.append(blank);
      pageShortcuts.append(blank);
      for (; i < noPages; i++) {
        A link = new A();   
        Range rangeForLink = new Range();
        rangeForLink.setLength(pageSize);    
        offset = i * pageSize;        
        rangeForLink.setLocation(offset);
        String tagText = (new Integer(i+1)).toString();
        link.setTagText(tagText);
        link.setHref(page.getURLStringForRange(rangeForLink, this));
        // The page being shown is written as plain text instead of a link.
        if (offset != _range.getLocation()) {          
        pageShortcuts.append(link.toString());          
        } else {          
          pageShortcuts.append(tagText);          
        }        
        pageShortcuts.append("  ");
        pageShortcuts.append(blank);
        pageShortcuts.append(blank);
      }
      // The leftover partial page gets a link only when the count is not an exact multiple of the
      // page size.
      if (lastPage != 0) {
        A link = new A();          
        Range rangeForLink = new Range();
        offset = noPages * pageSize;        
        // The partial page's link takes its length from the current range; its offset is i *
        // pageSize, and after the loop i equals noPages.
        rangeForLink.setLength(_range.getLength());
        offset = i * pageSize;        
        rangeForLink.setLocation(offset);
        String tagText = (new Integer(i+1)).toString();
        link.setTagText(tagText);
        link.setHref(page.getURLStringForRange(rangeForLink, this));
        if (offset != _range.getLocation()) {
          pageShortcuts.append(link.toString());
        } else {
          pageShortcuts.append(tagText);
        }
      }
    } 
    return pageShortcuts.toString();
  }
  
  protected String getSectionLinks() {
    int fullCount = _fullList.size();
    StringBuffer displayMessage = new StringBuffer();
    String previous = "";
    String next = "";

    // An empty list produces an empty paragraph with no count, no links and no shortcuts.
    if (fullCount > 0) {
      displayMessage.append(fullCount);
      displayMessage.append(" ");

      if (fullCount == 1)
        displayMessage.append(getObjectName());
      else
        displayMessage.append(getObjectsName());

      displayMessage.append(", ");

      // Example: 25 objects and range 10..20 gives "25 objects, display_from_to: " followed by the
      // links; a range that covers all 25 gives display_all.
      if (_range.getLength() != fullCount) {
        displayMessage.append(getLocalizedString(LCL_DISPLAYING_FROM_TO));
        displayMessage.append(": ");
      } else {
        displayMessage.append(getLocalizedString(LCL_DISPLAYING_ALL));
      }

      if (_range.getLength() != fullCount) {
        if (_range.getLocation() > 0
            || _range.getLocation() + _range.getLength() < fullCount) {
          // links only relevant if not all objects fit on one screen

          if (_range.getLocation() > 0) {
            previous += "&nbsp;&nbsp;&nbsp;&nbsp;";
            previous += previousButton();
          }
          if (_range.getLocation() + _range.getLength() < fullCount) {
            next += "&nbsp;&nbsp;&nbsp;&nbsp;";
            next += nextButton();
          }
        }
      }
      
      displayMessage.append(previous);
      // Page-number shortcuts go between the previous and next links.
      displayMessage.append(getShortcuts());
      displayMessage.append(next);
    }

    P paragraph = new P();                       
    paragraph.setNeedClosingTag(true);
    paragraph.setTagText(displayMessage.toString());
    return paragraph.toString();
  }

  protected Range rangeToShowForCount(int objectCount) {
    StatelessPage page = (StatelessPage) getTopLevelView();
    Range r = new Range();
    // The offset parameter has to be present and hold an Integer, because the result is cast and
    // unboxed without a check.
    r.setLocation(((Integer) page.getParameter(getSearchOffsetParameterName()))
        .intValue());    
    r.setLength(_preferredDisplayLength);
    // An offset past the end moves to the last full window: 25 objects, page size 10, offset 30
    // gives offset 15; a list shorter than a page starts at 0.
    if (r.getLocation() >= objectCount){
        int newOffset = objectCount - r.getLength();
        if ( newOffset < 0 )
            r.setLocation( 0 );
        else
            r.setLocation( newOffset );
    }

    int endOffset=r.getLocation();
    endOffset += r.getLength();
     
    // A window running past the end is cut short: 25 objects at offset 20 gives length 5; 0
    // objects gives length 0.
    if ( endOffset > objectCount ) {
        endOffset = objectCount;
        r.setLength(endOffset - r.getLocation());
    }
    return r;
  }

  protected ListViewSupportPage getListViewSupportPage() {
    // Throws ClassCastException if the top-level view does not implement ListViewSupportPage.
    return (ListViewSupportPage) getTopLevelView(); 
  }

  protected String getDetailsButtonText(boolean listHasDetails){
    return getLocalizedString(listHasDetails ? LCL_SHOW_LESS_DETAILS : LCL_SHOW_MORE_DETAILS);
  }

  protected String getDetailsButton() {
    A link = new A();
    ListViewSupportPage page = getListViewSupportPage(); 
    StatelessPage topLevelPage = (StatelessPage) getTopLevelView();
    // Boolean.valueOf is true only for "true" in any case; a missing parameter reads as false.
    _withDetails=Boolean.valueOf((String) topLevelPage.getParameter(getDetailsParameterName())).booleanValue();
    link.setTagText(getDetailsButtonText(_withDetails));
    // The link asks for the opposite of the current state, so each click toggles details on or
    // off.
    link.setHref(page.getDetailedResultURLString(new Boolean(!_withDetails).toString(), this));
    return link.toString();
  }

  public String getViewHeader() {
    // The details table, together with the toggle button, appears only when _withDetails is
    // already true at this point; otherwise only the section links are returned.
    if(_withDetails){
      Table table = new Table();
      table.setWidth("100%");
      TR tr = new TR();
      table.addElement(tr);
      TD td = new TD(getSectionLinks());
      td.setAlign("left");

      tr.addElement(td);
      td = new TD(getDetailsButton());
      td.setAlign("right");
      tr.addElement(td);

      return table.toString();
    } else {
      return getSectionLinks();
    }
  }
  
  public boolean withDetails(){
   return _withDetails;
  }
  
  public boolean isDetailed() {
    StatelessPage page = (StatelessPage) getTopLevelView();
    // Refreshes the cached flag from the request, so later calls to withDetails and getViewHeader
    // see it.
    _withDetails = Boolean.valueOf((String) page.getParameter(getDetailsParameterName())).booleanValue();
    return _withDetails;
  }
 }
