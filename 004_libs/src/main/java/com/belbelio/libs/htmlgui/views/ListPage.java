package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.NameAlreadyUsedException;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.util.Range;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

///
/// The ListPage is a page containing a ListView so that users
/// can choose from a list of objects. 
///
/// This ListPage has a SearchView to enter a search string and
/// a ListView to show the objects found. The user can choose from the list
/// to view a given object.
///
abstract public class ListPage extends StatelessPage implements ListViewSupportPage {
  
  /** RequestParameter 'searchOffset' **/
  private static final String KEY_SEARCH_OFFSET = "searchOffset";
  
  // keys for values to be stored for views or retrieved from them
  /** subview 'listPage' input search results **/
  public static final String KEY_SEARCH_RESULTS = "searchResults";
  /** subview 'searchPage' input search name **/
  public static final String KEY_INPUT_SEARCH_NAME = "inputSearchName";
  /** subview 'searchPage' input search value **/
  public static final String KEY_INPUT_SEARCH_VALUE = "inputSearchValue";
  /** to get user has permission or not **/
  public static final String KEY_USER_HAS_EDIT_PERMISSION = "userHasEditPermission";
  
  
  // keys for subViews
  /** subview 'searchFormPage' key **/
  public static final String VIEW_SEARCH_FORM = "searchFormView";
  /** subview 'listPage' key **/
  public static final String VIEW_LIST = "listView";
  
  // values for page actions
  /** page action for 'newPage' **/
  public static final String PAGE_ACTION_NEW = "newAction";

  /** value of the 'gotoSubPage' parameter that leads to the 'newPage' */
  public static final String ACTION_NEW = "new";

  /** localization key of the search button **/
  protected static final String LCL_BUTTON_SEARCH = "button_search";
  
  // flag for if current user has permission to perform edit or not
  private boolean currentUserHasPermToPerformEdit;
  
  // fields for subViews
  private SearchFormView searchFormView;
  
  /**
   * Initializes the instance variables.
   **/
  protected void resetInstance() {
    super.resetInstance();
    
    currentUserHasPermToPerformEdit = false;
    searchFormView = null;
  }
  
  /**
   * The search form must be registered before the list view; both are registered before
   * initializeAll runs.
   */
  protected void initSubViews() {
    initSearchFormView();
    initListView();

    initializeAll();
  }
  
  protected void initDataSources() throws FatalErrorException {
    // Called by the default, navigate and subview-button paths before sub views are used, so the
    // permission flag is current when rows ask for it.
    currentUserHasPermToPerformEdit = retrieveIfCurrentUserHasPermToPerformEdit();
  }
  
  /**
   * Initializes the search form view and places it as a subView
   * on this page.
   **/
  protected void initSearchFormView() {
    try {
      searchFormView = getSearchFormView();
      if (searchFormView != null) {
        registerSubView(searchFormView, VIEW_SEARCH_FORM);
      }
   
    } catch (NameAlreadyUsedException e) {
      // A duplicate subview name is a programming error, so it is turned into an unchecked
      // exception.
      throw new RuntimeException(e.toString());
    }
  }  

  /**
   * Init the listing, which will show the results of the search.
   **/
  protected void initListView() {
    try {
      View listView = getListView();
      if (listView != null) {
        registerSubView(listView, VIEW_LIST);
      }
    } catch (NameAlreadyUsedException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * This is the page name of the subsequent page that is shown
   * when the user presses the 'new' button.
   **/
  abstract protected String getNewPageName();

  /**
   * This is the page name of the subsequent page that is shown
   * when the user presses the 'delete' button to delete
   * a selected object.
   **/
  abstract protected String getDeletePageName();


  /**
   * This is the page name of the page that is following to the this one
   * 
   **/
  abstract protected String getViewPageName();
  
  /**
   * Returns true if the current user has the permission to perform editing or not.
   * By default, the method always returns <code>true</code>.
   *
   * @return true if the current user has the permission to perform editing or not
   *         by default, this method always return true.
   *
   * @throws FatalErrorException
   * 
   */
  protected boolean retrieveIfCurrentUserHasPermToPerformEdit() throws FatalErrorException {
    return true;
  }

  /**
   * Returns the SearchFormView for this ListPage.
   **/
  protected final SearchFormView getSearchFormView() {
    // Created lazily once per instance; resetInstance clears it so the next request builds a new
    // form.
    if (searchFormView == null) {
      searchFormView = createSearchFormView();
    }
    
    return searchFormView;
  }
  
  /**
   * Create the <code>SearchFormView</code> for this <code>ListPage</code>.
   * <p><p>
   * The search form will have some kind of constraints. The default <code>SearchFormView</code> is a view that
   * can filter by one constraint (search string). Another kind of <code>SearchFormView</code> could provide for
   * example the possibility to enter a date range.
   * @return the <code>SearchFormView</code> for this <code>ListPage</code>
   */
  protected SearchFormView createSearchFormView() {
    return new SearchFormView();
  }

  /** returns the ListView showing the search results **/
  abstract protected ListView getListView();

  /** returns the a String containing the URL for viewing an Object **/
  public String getViewPageURLString(Map objectProperties) {
    return getViewPageURLString(objectProperties, null);
  }
  
  /** returns the a String containing the URL for viewing an Object **/
  public String getViewPageURLString(Map objectProperties, String pageAction) {
    // getListView is only asked for the primary key name; the returned view is not registered.
    ListView dummyView = getListView(); // create a dummy to get primary key
    // get the primary key for this application objects
    String objectId = (String)objectProperties.get(dummyView.getPrimaryKeyName());
    // A missing primary key value yields a null objectId in the URL.
    return getViewPageURLString(objectId, pageAction);
  }

  /** returns the a String containing the URL for viewing an Object **/
  public String getViewPageURLString(String objectId) {
    return getViewPageURLString(objectId, null);
  }
    
  /** returns the a String containing the URL for viewing an Object **/
  public String getViewPageURLString(String objectId, String pageAction) {
    HTTPURL url = getURLForPage(getViewPageName(), pageAction);
    url.setValueForParameter("objectId", objectId);
    return url.toURLString(_response);
  }

  public String getURLStringForNewAction() {
	    HTTPURL url = getURL(PAGE_ACTION_NEW);
	    return url.toURLString(_response);
  }
  
  /**
   * Returns the url for the page action "new"
   */
  protected HTTPURL getURLForNewAction() {
    return getURL(PAGE_ACTION_NEW);
  }
  
  /**
   * Returns the url for the page action "delete".
   * @param objectId the objectId the delete action refers to
   */
  protected HTTPURL getURLForDeleteAction(String objectId) {
    HTTPURL url = getURL("deleteAction");
    url.setValueForParameter("objectId", objectId);
    return url;
  }

  /**
   * Returns the String of the url for the page action "delete"
   */
  public String getURLStringForDeleteAction(String objectId) {
    HTTPURL url = getURLForDeleteAction(objectId);
    return url.toURLString(_response);
  }

  /**
   * Replaces the 'searchOffset' parameter by a non-negative Integer (0 if missing or invalid).
   **/
  protected void washParameters(RequestParameters parameters) {
    // After washing, the parameter always holds an Integer, never a String, so readers must cast
    // to Integer.
    String value = (String)parameters.get(KEY_SEARCH_OFFSET);
    Integer searchOffset = null;
    if (value != null) {
      try {
        searchOffset = Integer.valueOf(value);
        // Negative offsets are clamped to 0, for example "-5" becomes 0, as are non-numeric values
        // such as "abc".
        if (searchOffset.intValue() < 0) {
          searchOffset = new Integer(0);
        }
      }
      catch (NumberFormatException e) {
        searchOffset = new Integer(0);
      }
    } else {
      searchOffset = new Integer(0);
    }
    parameters.set(KEY_SEARCH_OFFSET, searchOffset);
  }

  protected void dispatchAction(String pageAction) throws FatalErrorException, RedirectException, StartMicrotranException {
    // New, delete and navigate are handled here; every other action goes to the superclass.
    if (pageAction.equals(PAGE_ACTION_NEW)) {
      actionNew();
    }
    else if (pageAction.equals("deleteAction")) {
      actionDelete();
    }
    else if (pageAction.equals("navigateAction")) {
      actionNavigate();
    }
    else {
      super.dispatchAction(pageAction);
    }
  }
  
  protected void actionNoButtonPressed() throws FatalErrorException, RedirectException, StartMicrotranException {
    actionSearch();
  }
  
  protected void actionSubmitButton() throws FatalErrorException, RedirectException, StartMicrotranException {
    // here, only the actions from the top level page are invoked
    super.actionSubmitButton();
  }

  /**
   * Handle Button of a subview
   **/
  protected void handleButtonOfSubview(String buttonPressed) 
    throws NormalErrorException, FatalErrorException, RedirectException, StartMicrotranException {
    // Subview buttons are matched by suffix because their names carry the subview prefix.
    if (buttonPressed.endsWith(SearchFormView.KEY_BUTTON_SEARCH)) {
      actionSearch();
    }
    else if (buttonPressed.endsWith(SearchFormView.KEY_BUTTON_RESET)) {
      actionReset();
    }
    else if (buttonPressed.endsWith(SearchFormView.KEY_BUTTON_NEW)) {
      actionNew();
    }
    else {
      super.handleButtonOfSubview(buttonPressed);
    }
  }
  
  protected void dispatchButtonsOfSubViews() throws FatalErrorException, RedirectException, StartMicrotranException {
    // Permissions are loaded before the subview buttons are dispatched, since those handlers may
    // read the permission flag.
    initDataSources();
    
    super.dispatchButtonsOfSubViews();
  }
  
  /**
   * If we get the default action, setup the sub views and perform a search
   **/
  protected void actionDefaultPage() throws FatalErrorException, RedirectException, StartMicrotranException {
    initDataSources();
    initSubViews();

    // we might have come back from creating a new object
    super.actionDefaultPage();
    String action = (String)getParameters().get("gotoSubPage");
    if (action != null) {
      String afterCompletionURLString = (String)getParameters().get("afterCompletionURL");
      HTTPURL afterCompletionURL = null;
      // Only relative URLs or URLs on this request's host are accepted; any other URL is dropped,
      // so actionNew falls back to getAfterNewPageURL.
      if (afterCompletionURLString != null && isLocalURLString(afterCompletionURLString)) {
        afterCompletionURL = new HTTPURL(afterCompletionURLString);
      }

      if (action.equals("new")) {
        // turn around to create page
        actionNew(afterCompletionURL, afterCompletionURL);
      }
    }
  }

  /**
   * Perform a search when Next or Previous is pressed on the list view
   */
  public void actionNavigate() throws FatalErrorException, RedirectException, StartMicrotranException {
    // do full set up but perform a search
    initDataSources();
    // Sub views have to be registered before actionSearch looks up the list view by name.
    initSubViews();
    actionSearch();
  }
  
  /**
   * Return an empty Map to be passed into a CustomizerPage.
   * This can be used to define defaults on new objects.
   * Override this method to define defaults on a new object.
   */
  protected Map newObjectData() {
    return new HashMap();
  }
  
  /**
   * Wraps the data to be passed to the CustomizerPage.
   */
  private Map _newObjectData() {
    HashMap map = new HashMap();
      
    // The customizer receives the defaults wrapped under "newObjectData" together with the create
    // flag.
    map.put("isCreatePage", Boolean.TRUE);
    map.put("newObjectData", newObjectData());
      
    return map;
  }


  protected final void actionNew(HTTPURL afterCompletionURL, HTTPURL afterAbortURL) throws StartMicrotranException {
    String newPageName = getNewPageName();
    // Each null URL is replaced by its own call to getAfterNewPageURL.
    if (afterCompletionURL == null) {
      afterCompletionURL = getAfterNewPageURL();
    }
    if (afterAbortURL == null) {
      afterAbortURL = getAfterNewPageURL();
    }
    runMicrotranForPage(newPageName, afterCompletionURL, afterAbortURL, _newObjectData());
  }

  /** Starts microtransaction for the page by getNewPageName() **/
  protected final void actionNew() throws StartMicrotranException {
    actionNew(null, null);
  }

  /**
   * Returns the URL to return to after a new object has been created.
   * By default, the URL of this page is returned, but another
   * URL may be returned.
   */
  protected HTTPURL getAfterNewPageURL() {
    return getURL();    
  }
  
  
  /** Action for executing search
   **/
  protected final void actionSearch() throws FatalErrorException, RedirectException, StartMicrotranException {
    Map searchQuery = new HashMap();
        
    RequestParameters searchQueryParameters = getParameters();
    try {
      // update all views from request
      updateAllFromRequest(searchQueryParameters, searchQuery);
    }
    catch (NormalErrorException ne) {
      throw new RuntimeException(ne.toString());
    }

    // store into data source
    updateSessionFromDataSource(searchQuery);
      
    // search for all objects fitting the request data string
    // do search
    List searchResults = performSearch(searchQuery);
    // A null result leaves the previous list in the list view unchanged.
    if (searchResults != null) {
      // make list inside ListView
      ((ListView)getSubView(VIEW_LIST)).setList(searchResults);
    }

    // set display frames
    initDisplayFrames();
  }
  
  /**
   * Action for reseting search query
   * */
  
  protected final void actionReset() throws FatalErrorException {
    // Without a search form, reset does nothing, not even clear the list.
    if (searchFormView != null) {
      searchFormView.reset();
  
      //update list subview
      ((ListView)getSubView(VIEW_LIST)).setList(null);
      initDisplayFrames();   
    }
  }


  public final void actionDelete() throws StartMicrotranException, FatalErrorException {
    String deletePageName = getDeletePageName();
    HTTPURL  afterDeleteURL = getAfterDeletePageURL();

    // put objectId to delete into the parameters
    String objectId = (String)getParameters().get("objectId");
    HashMap objectIdToDelete = new HashMap();
    objectIdToDelete.put("objectId", objectId);

    // The same URL is used after completion and after abort.
    runMicrotranForPage(deletePageName, afterDeleteURL, afterDeleteURL, objectIdToDelete);
  }
  
  /**
   * Returns the URL to return to after an object has been deleted.
   */
  protected HTTPURL getAfterDeletePageURL() {
    return getURL();
  }

  /**
   * Subclasses should provide a mechanism to query for a List 
   * of Maps with 'objectId' and other information about the objects.
   * By default, an empty List is returned.
   **/
  protected List performSearch(Map searchQuery) throws FatalErrorException {
    return new Vector();
  }
  

  /**
   * @see StatelessPage#get(String)
   */
  protected Object get(String key) {
    if (key.equals(KEY_USER_HAS_EDIT_PERMISSION)) {
      return new Boolean(currentUserHasPermToPerformEdit); 
    } else if (key.equals("isSectionContentView")) {
      return new Boolean(false);
    }
    else {
      return super.get(key);
    }
  }
  
  /**
   * Returns an <code>URL</code> that should bring the user to the next/prev result page.
   * @param range    the range with index and length information
   */
  public HTTPURL getURLForRange(Range range, ListView forView) {
    // Only the start index goes into the URL; the page length is not transmitted.
    int selectedIndex = range.getLocation();
    
    HTTPURL url = getCurrentRequestURL();
    url.setValueForParameter(forView.getSearchOffsetParameterName(), String.valueOf(selectedIndex));
    return url;
  }
  
  /**
   * Returns a <code>String</code> that should bring the user to the result page of the given range.
   */
  public String getURLStringForRange(Range range, ListView forView) {
    return getURLForRange(range, forView).toURLString(_response);
  }
  
  /**
   * Returns a <code>String</code> that should bring the user to the next result page.
   */
  public String getNextSearchResultURLString(Range currentRange, ListView forView) {
    int length = currentRange.getLength();
    // With location 20 and length 10, the next page starts at 30.
    int selectedIndex = currentRange.getLocation() + length;
    
    Range searchRange = new Range(selectedIndex, length);
    return getURLStringForRange(searchRange, forView);
  }

  /**
   * Returns a <code>String</code> that should bring the user to the previous result page.
   */
  public String getPreviousSearchResultURLString(Range currentRange, ListView forView) {
    int length = currentRange.getLength();
    // With location 20 and length 10, the previous page starts at 10; from location 5 it would be
    // -5, which washParameters later clamps to 0.
    int selectedIndex = currentRange.getLocation() - length;
    
    Range searchRange = new Range(selectedIndex, length);
    return getURLStringForRange(searchRange, forView);
  }

  /**
   * Returns an <code>URL</code> to view the detailed results.
   */
  public String getDetailedResultURLString(String params, ListView forView) {
    HTTPURL url = getCurrentRequestURL();
    url.setValueForParameter(forView.getDetailsParameterName(), params);
    return url.toURLString(_response);
  }

  /**
   * Returns the search offset of the navigate action URL.
   */
  public String getCurrentResultPage() {
    // Reads the offset from the URL built for navigateAction, not from the current request
    // parameters.
    HTTPURL url = getURL("navigateAction");
    return url.getValueForParameter(KEY_SEARCH_OFFSET);
 
  }

  /**
   * By default show 'DeletePageLink'
   */
  public boolean wantsDeletePageLink() {
     return true;
   }

  protected void updateSessionFromDataSource(Map searchQuery)
  {
    // Every entry of the query is copied into the top-level view under the same key.
    Iterator iProperties = searchQuery.keySet().iterator();

    while (iProperties.hasNext())
    {
      String currentPropertyName = (String) iProperties.next();
      Object currentPropertyValue = searchQuery.get(currentPropertyName);

      setToTopLevelView(currentPropertyName, currentPropertyValue);
    }
  }

}
