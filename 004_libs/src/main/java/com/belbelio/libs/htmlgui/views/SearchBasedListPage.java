package com.belbelio.libs.htmlgui.views;

/**
 * An interface for SearchPage-based ListPages.
 */
public interface SearchBasedListPage {
  /**
   * Returns a link to a search page that can be used to search again.
   */
  public String getURLStringForNewSearch();
}
