package com.belbelio.libs.htmlgui;

/**
 * Status of one tab view, plus link URL. The full status including selection
 * status is provided. Name of the tab view is name of where this view is placed
 * in the view tree.
 */
public class TabView extends View {

	/** URL to be accessed when tab is hit */
	private HTTPURL linkURL;

	/** reference to an icon that represents the tab in selected state */
	private HTTPURL selectedIconURL;

	/** reference to an icon that represents the tab in unselected state */
	private HTTPURL unselectedIconURL;

	/** "alt" attribute for unselected tab */
	private String altAttribute;

	/** "alt" attribute for selected tab */
	private String selectedAltAttribute = null;

	/** lclKey of tab name */
	private String lclKey;

	/**
	 * Set only through the constructor; each tab chooses its own JSP page.
	 */
	private String jspViewName = null;

	public TabView(String jspViewName) {
		this.jspViewName = jspViewName;
	}

	public void setAltAttribute(String altAttribute) {
		this.altAttribute = altAttribute;
	}

	public void setSelectedAltAttribute(String selectedAltAttribute) {
		this.selectedAltAttribute = selectedAltAttribute;

	}

	public void setSelectedIconURL(HTTPURL iconURL) {
		this.selectedIconURL = iconURL;
	}

	public void setUnselectedIconURL(HTTPURL iconURL) {
		this.unselectedIconURL = iconURL;
	}

	public void setLinkURL(HTTPURL linkURL) {
		this.linkURL = linkURL;
	}

	public void setLclKey(String lclKey) {
		this.lclKey = lclKey;
	}

	public String getAltAttribute() {
		return altAttribute;
	}

	public String getSelectedAltAttribute() {
		// Falls back to the unselected alt text when no selected-state text was set.
		return (selectedAltAttribute != null) ? selectedAltAttribute
				: altAttribute;
	}

	public HTTPURL getSelectedIconURL() {
		return selectedIconURL;
	}

	public HTTPURL getUnselectedIconURL() {
		return unselectedIconURL;
	}

	public HTTPURL getLinkURL() {
		return linkURL;
	}

	public String getLclKey() {
		return lclKey;
	}

	protected String getJSPViewName() {
		return jspViewName;
	}

	/**
	 * Tests if this tab view is currently selected.
	 * 
	 * @return <code>true</code>, wenn diese Tab-View aktuell ausgewählt ist
	 */
	public boolean isSelected() {
		// A tab must sit directly under a TabListView. Any other parent throws ClassCastException,
		// and no parent throws NullPointerException.
		TabListView tabListView = (TabListView)getSuperView();

		// Returns false when no tab is selected; selection is decided by this view's name in the
		// view tree.
		return getName().equals(tabListView.getSelectedTabView());
	}
}
