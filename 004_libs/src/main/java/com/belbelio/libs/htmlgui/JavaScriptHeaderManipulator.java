/*
 * Supplies header fragments for a page: nothing for the HTML element, a HEAD script that defines
 * init(), and a BODY onload attribute that calls init(). On load, init() focuses the element named
 * by focusId if that element exists.
 */
package com.belbelio.libs.htmlgui;

/**
 * Adds a script to the HEAD element that focuses the element <code>focusId</code> on load.
 */
public class JavaScriptHeaderManipulator implements HeaderManipulator
{
	// instance vars. ------------------------------------------------------------------------------
	
	private String focusId = "document.actionForm.searchText";
	
	// public instance methods ---------------------------------------------------------------------
	
	/**
	 * @see com.belbelio.libs.htmlgui.HeaderManipulator#getAdditionalHTMLElementAttributes()
	 */
	public String getAdditionalHTMLElementAttributes() {
		return "";
	}
	
	/**
	 * @see com.belbelio.libs.htmlgui.HeaderManipulator#getAdditionalHTMLElementContent()
	 */
	public String getAdditionalHTMLElementContent() {
		return "";
	}
	
	/**
	 * @see com.belbelio.libs.htmlgui.HeaderManipulator#getAdditionalHEADElementContent()
	 */
	public String getAdditionalHEADElementContent() {
		// The script is rebuilt on each call, and focusId is inserted verbatim as a JavaScript
		// expression in both the existence test and the focus() call.
		return new StringBuffer().append(
			"<script language=\"JavaScript\">\n").append(
			"<!--\n").append(
			"function init() {\n").append(
			"  if(").append(focusId).append(") {\n").append(
			"    ").append(focusId).append(".focus();\n").append(
			"  }\n").append(
			"}\n").append(
			"//-->\n").append(
			"</script>").toString();
	}
	
	/**
	 * @see com.belbelio.libs.htmlgui.HeaderManipulator#getAdditionalBODYElementAttributes()
	 */
	public String getAdditionalBODYElementAttributes() {
		// This attribute calls the init() function that the HEAD script defines.
		return "onload=\"init()\"";
	}
	
	/**
	 * The new value must be a JavaScript expression such as "document.actionForm.searchText", and
	 * it applies from the next HEAD content call.
	 */
	public void setFocusId(String newFocusId) {
		focusId = newFocusId;
	}
	
}
