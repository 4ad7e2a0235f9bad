package com.belbelio.libs.page;

/**
 * A marker interface to tell page classes from real page objects.
 * Note that real pages are those objects that are created as 
 * JSP pages. Pages that derive from PageFrame are called "auxillary 
 * pages" rather than "active pages".
 * @see com.belbelio.libs.htmlgui.PageFrame
 * @see com.belbelio.libs.htmlgui.PageFrameEL
 * @see com.belbelio.libs.htmlgui.PageFrameForm
 * @see com.belbelio.libs.htmlgui.PageFrameFormEL
 * @see com.belbelio.libs.htmlgui.StatelessPage
 * @see com.belbelio.libs.htmlgui.StatelessPageEL
 */
public interface DialogPage {

}
