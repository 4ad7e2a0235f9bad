package com.belbelio.libs.htmlgui;

/**
 * Every getter is spliced verbatim into generated markup, so implementations return an empty
 * string rather than null when there is nothing to add.
 */
public interface HeaderManipulator {
	
	/**
	 * Returns the additional attributes of the HTML element
	 */
	public String getAdditionalHTMLElementAttributes();
	
	/**
	 * Returns the additional content of the HTML element
	 */
	public String getAdditionalHTMLElementContent();
	
	/**
	 * Returns the additional content of the HEAD element
	 */
	public String getAdditionalHEADElementContent();
	
	/**
	 * Returns the additional attributes of the BODY element
	 */
	public String getAdditionalBODYElementAttributes();
	
}
