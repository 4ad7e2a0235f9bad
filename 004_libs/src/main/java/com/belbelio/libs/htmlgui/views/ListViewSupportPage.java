/*
 * Declares what a top-level page must supply so ListView can build its links, along with delete
 * and navigate actions. ListView casts its top-level view to this type and calls the range, next,
 * previous and details URL methods to build header links.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.util.Range;

import java.util.Map;

/**
 * An interface for pages that wish to support ListView functionality.
 */
public interface ListViewSupportPage {

  public static final String PAGE_ACTION_DELETE = "deleteAction";

  public static final String PAGE_ACTION_NAVIGATE = "navigateAction";

  public static final String KEY_BUTTON_SEARCH = "search";

  /**
   * A parameter (<code>boolean</code>) key used to recognize which view
   * initiated an add content or delete content page redirection.
   */
  public static final String KEY_IS_SECTION_CONTENT_VIEW = "isSectionContentView";
  
  public String getViewPageURLString(
      Map aMapToPutInRedirectionHashtable);

  public String getViewPageURLString(
      Map aMapToPutInRedirectionHashtable, String viewName);
  
  public String getViewPageURLString(String actionName);

  public String getViewPageURLString(String viewName, String actionName);

  public String getURLStringForDeleteAction(String objectId);

  /**
   * ListView.getShortcuts calls this once per page number, passing a range whose location is that
   * page's start offset.
   */
  public String getURLStringForRange(Range r, ListView view);

  public HTTPURL getImageURL(String fileName);

  /**
   * Receives the list's current range; ListView uses the result as the href of its next and
   * previous links.
   */
  public String getNextSearchResultURLString(Range r, ListView view);

  public String getPreviousSearchResultURLString(Range r, ListView view);

  /**
   * withDetails arrives as the string "true" or "false", already negated from the current state by
   * ListView.
   */
  public String getDetailedResultURLString(String withDetails, ListView view);
  
  public boolean wantsDeletePageLink();

  public void actionDelete() throws StartMicrotranException, FatalErrorException;

  public void actionNavigate() throws FatalErrorException,
      RedirectException, StartMicrotranException;
}
