package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.MicrotranPage;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.Range;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Basisklasse f\u00fcr Auswahlseiten, die bescheidwissend sind im Gegensatz zu
 * ObjectAndSearchEditPage-Instanzen, mit denen sie haupts\u00e4chlich verwendet
 * werden. Ob ein Objekt gut zur Auswahl geeignet ist, wird durch
 * SelectPage.isGoodFor() bestimmt
 * 
 */
public abstract class SelectPage extends MicrotranPage implements
		ListViewSupportPage {
	// Public
	public static final String KEY_LIST_DISPLAY_ROWS = "listDisplayRows";
	public static final String KEY_INPUT_SEARCH_NAME = "inputSearchName";
	public static final String KEY_INPUT_SEARCH_VALUE = "inputSearchValue";
	public static final String KEY_SOURCE_OBJECT_ID = "sourceObjectId";
	public static final String KEY_SELECTED_OBJECT_ID = "selectedObjectId";

	public static final String VIEW_SEARCH_FORM = "searchFormView";
	public static final String VIEW_LIST = "listView";

	// Protected
	protected static final String KEY_BUTTON_ABORT = "button_abort";

	protected static final String PAGE_ACTION_SELECT_OBJECT = "actionSelectObject";

	/** VOM USER EINGEGEBENER SUCHSTRING */
	public static final String KEY_SEARCH_STRING = "searchString";

	protected static final String LCL_BUTTON_SEARCH = "button_search";
	protected static final String LCL_BUTTON_ABORT = "button_abort";

	// Instanzvariablen
	private SearchFormView searchFormView = null;

	/**
	 * The search form must be registered before the list view, and initializeAll runs only after
	 * both exist.
	 */
	protected void initSubViews() {
		initSearchFormView();
		initListView();
		initializeAll();
	}

	/**
	 * Legt ein SearchFormView als Subview meiner View an.
	 * 
	 * @see #getSearchFormView()
	 */
	protected void initSearchFormView() {
		try {
			registerSubView(getSearchFormView(), VIEW_SEARCH_FORM);
		} catch (NameAlreadyUsedException exception) {
			throw new RuntimeException(exception.toString());
		}

	}

	/**
	 * Legt das ListView als Subview meiner View an. Ein konkreter Wert wird mit
	 * getListView() eingeholt.
	 * 
	 * @see #getListView()
	 */
	protected void initListView() {
		try {
			registerSubView(getListView(), VIEW_LIST);
		} catch (NameAlreadyUsedException exception) {
			throw new RuntimeException(exception.toString());
		}
	}

	/**
	 * Lazily created once per page instance, so initSearchFormView and actionReset see the same
	 * view.
	 */
	protected final SearchFormView getSearchFormView() {
		if (searchFormView == null) {
			searchFormView = createSearchFormView();
		}

		return searchFormView;
	}

	protected SearchFormView createSearchFormView() {
		return new SearchFormView();
	}

	protected abstract ListView getListView();

	// -------------------------------------------------------------------------------------------------------------------------
	// ListViewSupportPage Interface

	public String getViewPageURLString(Map objectProperties) {
		return getViewPageURLString(objectProperties, PAGE_ACTION_SELECT_OBJECT);
	}

	public String getViewPageURLString(Map objectProperties, String action) {
		// Pr\u00fcfen, ob es ok ist, das Objekt zur Auswahl anzubieten
		if (isGoodFor(objectProperties, getSourceObjectId())) {
			// getListView is used here only to get the primary key name used to read the id from
			// the row map.
			ListView dummyView = getListView();
			HTTPURL url = getURL(action);
			String objectId = (String) objectProperties.get(dummyView
					.getPrimaryKeyName());
			url.setValueForParameter(KEY_SELECTED_OBJECT_ID, objectId);
			return url.toURLString(_response);
		} else {
			// Returning null tells the list to render the row without a link to select it.
			return null; // kein Link
		}
	}
	
	public String getViewPageURLString(String objectId) {
		return getViewPageURLString(objectId, PAGE_ACTION_SELECT_OBJECT);
	}	

	/**
	 * Unlike the Map variant, this builds the link without checking isGoodFor.
	 */
	public String getViewPageURLString(String objectId, String action) {
			HTTPURL url = getURL(action);
			url.setValueForParameter(KEY_SELECTED_OBJECT_ID, objectId);
			return url.toURLString(_response);
	}	

	/**
	 * Liefert die Subklassen-spezifische Quell-ID aus den Microtran-Parametern.
	 * Diese Quell-ID sollte nur mit dieser Methode verwendet werden, da sie evt.
	 * aus verschiedenen Quellen stammt.
	 */
	protected String getSourceObjectId() {
		return (String) getMicrotran().getAttribute(KEY_SOURCE_OBJECT_ID);
	}

	protected abstract boolean isGoodFor(Map objectProperties,
			String sourceObjectID);

	/**
	 * Normalises searchOffset to a non-negative Integer: "-5", "abc" or a missing value all become
	 * 0, "30" becomes 30. Afterwards the parameter holds an Integer, not a String.
	 */
	protected void washParameters(RequestParameters parameters) {
		String value = (String) parameters.get("searchOffset");
		Integer integerValue;
		if (value != null) {
			try {
				integerValue = Integer.valueOf(value);
				if (integerValue.intValue() < 0)
					integerValue = new Integer(0);
			} catch (NumberFormatException exception) {
				integerValue = new Integer(0);
			}
		} else {
			integerValue = new Integer(0);
		}
		parameters.set("searchOffset", integerValue);
	}

	protected void actionSubmitButton() throws FatalErrorException,
			RedirectException, StartMicrotranException {
		if (isButtonPressed(KEY_BUTTON_ABORT)) {
			actionAbortSelection();
		} else {
			super.actionSubmitButton();
		}
	}

	protected void dispatchAction(String action) throws FatalErrorException,
			RedirectException, StartMicrotranException {
		if (action.equals(PAGE_ACTION_SELECT_OBJECT)) {
			actionSelectObject();
		} else {
			super.dispatchAction(action);
		}
	}

	protected void handleButtonOfSubview(String buttonName)
			throws NormalErrorException, FatalErrorException,
			RedirectException, StartMicrotranException {
		// Matched by suffix because subview button names are fully qualified, for example
		// "searchFormView.search".
		if (buttonName.endsWith(SearchFormView.KEY_BUTTON_SEARCH)) {
			actionSearch();
		} else if (buttonName.endsWith(SearchFormView.KEY_BUTTON_RESET)) {
			actionReset();
		} else {
			super.handleButtonOfSubview(buttonName);
		}
	}

	protected void actionNoButtonPressed() throws FatalErrorException,
			RedirectException, StartMicrotranException {
		actionSearch();
	}

	protected void actionDefaultPage() throws FatalErrorException,
			RedirectException, StartMicrotranException {
		initSubViews();
		// Clears the previous search text before the optional search or restored search sets it
		// again.
		setToTopLevelView(getSearchTextKey(), null);

		// Pr\u00fcfe ob ein Suchstring als MicrotranParameter existiert
		String searchString = (String) getMicrotranParameter(KEY_SEARCH_STRING);

		// A search string passed in as a microtran parameter takes priority over a saved search.
		if (searchString != null) {
			// Falls ein Suchstring mitgegeben wurde, f\u00fchre Suche durch
			actionSearch();
		} else {
			// Pr\u00fcfe, ob ich eine Suche mit gespeicherten Suchparametern(
			// Objektausw\u00e4hlen->SelectPage) durchf\u00fchren kann
			List results = restoreSearch();
			// A null result from restoreSearch leaves the list view unchanged.
			if (results != null) {
				((ListView) getSubView(VIEW_LIST)).setList(results);
			}
			// Rufe "Super"-Funktion auf
			super.actionDefaultPage();
		}

	}

	protected void actionSelectObject() throws FatalErrorException,
			RedirectException, StartMicrotranException {
		String selectedObjectId = (String) getParameter(KEY_SELECTED_OBJECT_ID);
		setToTopLevelView(KEY_SELECTED_OBJECT_ID, selectedObjectId);
		returnFromSubPage();
	}

	protected String getAbortButtonAsHTML() {
		return getSubmitButtonAsHTML(KEY_BUTTON_ABORT,
				getLocalizedString(LCL_BUTTON_ABORT));
	}

	protected void actionAbortSelection() throws FatalErrorException,
			RedirectException, StartMicrotranException {
		abortSubPage();
	}

	public void actionNavigate() throws FatalErrorException,
			RedirectException, StartMicrotranException {
		// Wichtig. Wird aufgerufen, wenn auf der Ergebnisseite durch die
		// Objektliste navigiert wird.
		initSubViews();
		// The subviews are rebuilt first so that actionSearch can read the navigation parameters
		// into them.
		actionSearch();
	}

	protected String getSearchTextKey() {
		return SearchFormView.KEY_SEARCH_TEXT;
	}

	/**
	 * Die Standardsuchroutine f\u00fchrt die Suche durch, filtert das Ergebnis
	 * und stellt es auf der Ausgangsseite dar. Diese Methode sollte
	 * von Kindern danach nicht ver\u00e4ndert werden.
	 */
	protected final void actionSearch() throws FatalErrorException {

		Map dataSource = new HashMap();
		RequestParameters searchQueryParameters = getParameters();
		try {
			// Collects the values of all subviews into dataSource; the microtran search string
			// then overrides the search text.
			updateAllFromRequest(searchQueryParameters, dataSource);
			// Pr\u00fcfe ob Map einen Suchstring enth\u00e4lt
			if (getMicrotranParameter(KEY_SEARCH_STRING) != null) {
				// The parameter is removed after use so that later requests such as paging fall
				// back to the form value.
				dataSource.put(getSearchTextKey(),
						getMicrotranParameter(KEY_SEARCH_STRING));
				// L\u00f6sche Parameter aus Microtran
				removeMicrotranParameter(KEY_SEARCH_STRING);
			}

		} catch (NormalErrorException exception) {
			throw new RuntimeException(exception.toString());
		}
		// Um den Suchbegriff auch auf der Objektlistenzeige zu erhalten wird
		// dieser in die
		// Temporary Map der Top-Level-View gespeichert
		updateSessionFromDataSource(dataSource);
		// F\u00fchre Suche durch
		List resultList = performSearch(dataSource);
		// A null result leaves the previous list in place; filtering runs before display so the
		// list shows only entries that pass isGoodFor.
		if (resultList != null) {
			filterResultList(resultList);
			((ListView) getSubView(VIEW_LIST)).setList(resultList);
		}
		initDisplayFrames();
		// saveSearch receives the filtered list, or null.
		saveSearch(dataSource, resultList);
	}

	protected final void actionReset() throws FatalErrorException {
		// Before initSubViews has run there is no form or list to clear, but the saved search is
		// still discarded.
		if (searchFormView != null) {
			searchFormView.reset();
			((ListView) getSubView(VIEW_LIST)).setList(null);
			initDisplayFrames();
		}

		clearSavedSearch();
	}

	/**
	 * Works in place, so the list must be modifiable. Removal happens after the loop so the
	 * iterator is not invalidated. List.remove drops the first equal element, one per match.
	 */
	public void filterResultList(List list) {
		Iterator iterator = list.iterator();
		List objectsToBeRemoved = new Vector();
		while (iterator.hasNext()) {
			Map objectProperties = (Map) iterator.next();
			if (!(isGoodFor(objectProperties, getSourceObjectId()))) {
				objectsToBeRemoved.add(objectProperties);
			}
		}
		iterator = objectsToBeRemoved.iterator();
		while (iterator.hasNext())
			list.remove(iterator.next());
	}

	public final void actionDelete() throws StartMicrotranException,
			FatalErrorException {
		throw new InternalImplementationError(this,
				"actionDelete() should not be invoked in a SelectPage");
	}

	public String getURLStringForDeleteAction(String objectID) {
		throw new InternalImplementationError(this,
				"getURLStringForDeleteAction() should not be invoked in a SelectPage");
	}

	protected abstract List performSearch(Map dataSource)
			throws FatalErrorException;

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	public HTTPURL getURLForRange(Range range, ListView forView) {
		int offset = range.getLocation();
		HTTPURL url = getCurrentRequestURL();
		url.setValueForParameter(forView.getSearchOffsetParameterName(), String
				.valueOf(offset));
		return url;
	}

	public String getURLStringForRange(Range range, ListView forView) {
		return getURLForRange(range, forView).toURLString(_response);
	}

	public String getNextSearchResultURLString(Range range, ListView forView) {
		int length = range.getLength();
		// Next page example: location 20, length 10 gives offset 30.
		int offset = range.getLocation() + length;
		Range newRange = new Range(offset, length);
		return getURLStringForRange(newRange, forView);
	}

	public String getPreviousSearchResultURLString(Range range, ListView forView) {
		int length = range.getLength();
		// Previous page: location 20, length 10 gives offset 10; at location 5 this gives -5,
		// which washParameters later turns into 0.
		int offset = range.getLocation() - length;
		Range newRange = new Range(offset, length);
		return getURLStringForRange(newRange, forView);
	}

	public String getDetailedResultURLString(String details, ListView forView) {
		HTTPURL url = getCurrentRequestURL();
		url.setValueForParameter(forView.getDetailsParameterName(), details);
		return url.toURLString(_response);
	}

	/**
	 * By convention this method returns the current result page as string. It
	 * could be overwritten by your final implementation.
	 */
	public String getCurrentResultPage() {
		String pageNrString;

		HTTPURL url = getURL("navigateAction");
		pageNrString = url
				.getValueForParameter("searchOffset");

		return pageNrString;
	}

	/**
	 * By default the comand for a list entry menu to delete the current object
	 * is suppressed.
	 */
	public boolean wantsDeletePageLink() {
		return false;
	}

	protected Object get(String key) {
		// Select pages always report that they are not section content views.
		if (key.equals("isSectionContentView")) {
			return new Boolean(false);
		} else {
			return super.get(key);
		}
	}

	/**
	 * These three hooks do nothing by default, so search state is not kept across requests unless
	 * a subclass overrides them, as SimpleSelectPage does.
	 */
	protected void saveSearch(Map dataSource, List results) {
	}

	protected void clearSavedSearch() {
	}

	protected List restoreSearch() {
		return null;
	}

	/**
	 * Copies every entry into the top-level view so that the search term is still there when the
	 * result list is shown again.
	 */
	protected void updateSessionFromDataSource(Map dataSource) {
		Iterator keyIterator = dataSource.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = (String) keyIterator.next();
			Object value = dataSource.get(key);
			setToTopLevelView(key, value);
		}
	}

}
