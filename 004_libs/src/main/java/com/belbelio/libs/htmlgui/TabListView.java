package com.belbelio.libs.htmlgui;

public class TabListView extends View {

	/**
	 * JSP page that renders this list of tabs.
	 */
	private static final String JSP_VIEW_TAB_LIST_VIEW = "TabListJSPView.jsp";

	/** key for store/retrieval of selected tab */
	public static final String KEY_SELECTED_TAB_VIEW = "selectedTabView";

	/**
	 * Returns the name of the view that is currently set to be selected.
	 * 
	 * @return name of view that is selected
	 */
	protected String getSelectedTabView() {
		// The selection is stored on the top-level view under KEY_SELECTED_TAB_VIEW and holds the
		// name of the selected child tab view.
		return (String)getFromTopLevelView(KEY_SELECTED_TAB_VIEW);
	}

	protected String getJSPViewName() {
		return JSP_VIEW_TAB_LIST_VIEW;
	}
}
