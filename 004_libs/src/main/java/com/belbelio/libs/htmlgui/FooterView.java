package com.belbelio.libs.htmlgui;

/**
 * special view for footer informations.
 * 
 */
public class FooterView extends View {
	
	/**
	 * view to render for (static) footer view
	 */
	private static final String JSP_VIEW_FOOTER_VIEW = "FooterJSPView.jsp";

	/**
	 * overwritten method to select the footer view.
	 */
	protected String getJSPViewName() {
		return JSP_VIEW_FOOTER_VIEW;
	}
	
	/**
	 * Returns the copyright message of the top level view.
	 * 
	 * @return the copyright message.
	 */
	public String getCopyrightMessage() {
		return (String)getFromTopLevelView("copyrightMessage");
	}
	
}
