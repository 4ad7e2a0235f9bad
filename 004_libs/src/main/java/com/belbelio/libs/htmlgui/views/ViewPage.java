package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.StatelessPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ecs.html.Form;
import org.apache.ecs.html.Input;

/**
 * A ViewPage is a page that can display a datum. The object is identified
 * by the HTTP parameter 'objectId'. The data is fetched via
 * #getValues(List) for the keys returned by #getFetchKeys(). ViewPage
 * provides buttons for adding new, editing and deleting data.
 * <p>
 * 
 * The parameter gotoSubPage can be used to start the editing or deleting
 * of the current object directly from the default page action, by a user
 * who may edit.
 * <p>
 * 
 * The actions to be performed in case of clicking the buttons are implemented
 * in the methods actionNew(), actionEdit() and actionDelete(). There is also a
 * generic implementation of these in actionSubmitButton(). The keys for
 * recognizing the buttons can be found in the local constants
 * #KEY_BUTTON_EDIT, #KEY_BUTTON_NEW and #KEY_BUTTON_DELETE.
 */
public abstract class ViewPage extends StatelessPage {

  /**
   * The key of the parameter which has to contain the ID of the object
   * to be displayed.
   */
  public static final String KEY_OBJECT_ID = "objectId";

  /**
   * The page action for deleting an object.
   */
  public static final String KEY_BUTTON_DELETE = "delete";

  /**
   * The page action for editing an object.
   */
  public static final String KEY_BUTTON_EDIT = "edit";

  /**
   * The page action for creating a new object.
   */
  public static final String KEY_BUTTON_NEW = "new";

  /**
   * The value for the parameter <tt>gotoSubPage</tt> for
   * displaying the editing page for the current object.
   */
  public static final String ACTION_EDIT = KEY_BUTTON_EDIT;

  /**
   * The value for the parameter <tt>gotoSubPage</tt> for
   * displaying the subpage for the deleting of the current object.
   */
  public static final String ACTION_DELETE = KEY_BUTTON_DELETE;

  /**
   * The localization key for the button for adding a new object.
   */
  protected static final String LCL_BUTTON_NEW = "button_new";

  /**
   * The localization key for the editing button.
   */
  protected static final String LCL_BUTTON_EDIT = "button_edit";

  /**
   * The localization key for the delete button.
   */
  protected static final String LCL_BUTTON_DELETE = "button_delete";

  /**
   * The key for retrieving the permission for editing resources relating to the
   * current view as a {@link Boolean} value.
   */
  public static final String KEY_USER_HAS_EDIT_PERMISSION = "userHasEditPermission";

  /**
   * The permission for editing resources relating to the current view.
   */
  protected boolean currentUserHasPermToPerformEdit;

  /**
   * Holds the objects which were created by #retrieveDataSource() or
   * for the subclass for further processing.
   */
  protected Map dataSource;

  /**
   * Resets the edit permission and the data source, but neither reloads nor
   * reinitializes data.
   */
  protected void resetInstance() {
    // Clearing the permission makes a reused instance hide the edit buttons until
    // initDataSources() runs again for the new request.
    super.resetInstance();
    currentUserHasPermToPerformEdit = false;
    dataSource = null;
  }
  /**
   * Initializes the instance variables with all necessary values.
   */
  protected void initInstanceVariables() throws FatalErrorException {
    // Both fields are cleared before the superclass initializes, so nothing from an earlier
    // request is visible while it runs.
    dataSource = null;
    currentUserHasPermToPerformEdit = false;
    super.initInstanceVariables();
  }
  protected void initDataSources() throws FatalErrorException {
    // The data source is loaded before the permission is computed, so
    // retrieveIfCurrentUserHasPermToPerformEdit() may read dataSource.
    dataSource = retrieveDataSource();
    currentUserHasPermToPerformEdit = retrieveIfCurrentUserHasPermToPerformEdit();
  }

  /**
   * Calls {@link #getValues(List)} and returns an (empty)
   * map if the fetch key list is null or empty.
   * 
   * @see #getValues(List)
   * @see #getFetchKeys()
   */
  protected Map retrieveDataSource() throws FatalErrorException {
    List keys = getFetchKeys();
    // Skips the remote fetch for a null or empty key list; callers always get a non-null map,
    // which get(String) relies on.
    if (keys != null && keys.size () > 0) {
      return getValues(keys);
    }
    return new HashMap();
  }

  /**
   * @return a map with the values for the passed keys generated internally or
   * retrieved from the invoking framework.
   * 
   * @throws FatalErrorException in case of some errors
   */
  protected abstract Map getValues(List keys) throws FatalErrorException;
  
  /**
   * @return the variable {@link #currentUserHasPermToPerformEdit}. Override
   * to prevent an unneccessary calculation of the permission
   */
  protected boolean getCurrentUserHasPermToPerformEdit() {
    return currentUserHasPermToPerformEdit;
  } 
  /**
   * @return true if the current user has the permission to perform editing on
   * the resouces displayed by this page.
   */
  protected abstract boolean retrieveIfCurrentUserHasPermToPerformEdit() 
    throws FatalErrorException;
  
  /**
   * @return determines the objectId to be used from the parameter {@link #KEY_OBJECT_ID}.
   */
  public String getObjectId() {
    // Returns null when the request has no objectId parameter; the URLs and the hidden form field
    // then carry that null.
    return (String) getParameters().get(KEY_OBJECT_ID);
  }

  /**
   * @return a list of the names of the data to be retrieved from the data
   * source in case of the use of the fetching from an framework
   */
  protected abstract List getFetchKeys();

  /**
   * @return the classname of the page for editing.
   */
  protected abstract String getEditPageName();

  /**
   * @return returns the classname of the page for creating a new
   * object, by default it is identical to the result of #getEditPageName()
   */
  protected String getNewPageName() {
    return getEditPageName();
  }

  /**
   * @return the classname of the page for deleting
   */
  protected abstract String getDeletePageName();

  /**
   * @return the classname of the list page for displaying the whole
   * list of which the object retrieved in this method is one element
   */
  protected abstract String getListPageName();

  /**
   * Returns {@link #getListPageURL(String)} for the default action
   * @see #getCurrentViewPageURL()
   */
  protected HTTPURL getListPageURL() {
    return getListPageURL(null);
  }
  /**
   * Returns the URL of the list page for the given page action. This method
   * should be overwritten when some parameters are necessary
   * {@link #getCurrentViewPageURL()}
   * @param pageAction the page action for the list view, the default page
   * action when <tt>null</tt>
   * @return the URL which can be used to display the list page
   */
  protected HTTPURL getListPageURL(String pageAction) {
    if (pageAction == null) {
      // A null action becomes the literal "defaultPageAction", so the list page is always
      // addressed with an explicit action.
      pageAction = "defaultPageAction";
    }
    return getURLForPage(getListPageName(), pageAction);
  }
  /**
   * Returns {@link #getCurrentViewPageURL(String)} for the default action
   * @see #getListPageURL()
   */
  protected HTTPURL getCurrentViewPageURL() {
    return getCurrentViewPageURL(null);
  }
  /**
   * @return the URL which can be used to display the object which is handled in
   * the current instance
   * @see #getViewPageURL(String, String)
   * @see #getListPageURL(String)
   */
  protected HTTPURL getCurrentViewPageURL(String pageAction) {
    return getViewPageURL(getObjectId(), pageAction);
  }

  /**
   * Returns {@link #getViewPageURL(String, String)} for the default action
   * @see #getCurrentViewPageURL()
   */
  protected HTTPURL getViewPageURL(String objectId) {
    return getViewPageURL(objectId, null);
  }
  /**
   * @return the url of {@link #getURL(String)} for this page action with the
   * {@link #KEY_OBJECT_ID} parameter set to the passed objectId.
   * To get the URL for the current object simply use 
   * <code>viewPageInstance.getViewPageURL(viewPageInstance.getObjectId(), null);</code>.
   * <p>To perform a page action for one object you can use e.g.
   * <code>viewPageInstance.getViewPageURL(anObjectId, ViewPage.ACTION_EDIT)</code>.
   * 
   * @param objectId the object ID for the page
   * @param pageAction the page action for the view page
   * @see #getCurrentViewPageURL()
   * @see #getListPageURL(String)
   */
  protected HTTPURL getViewPageURL(String objectId, String pageAction) {
    HTTPURL url = getURL(pageAction);
    // The objectId is set after getURL(pageAction), so this value replaces any objectId the base
    // URL already carries.
    url.setValueForParameter(KEY_OBJECT_ID, objectId);
    return url;
  }
  protected Object get(String key) {
    // The permission key is checked first, so a data source entry with the same name can never
    // override the computed permission.
    if (key.equals(KEY_USER_HAS_EDIT_PERMISSION)) {
      return new Boolean(currentUserHasPermToPerformEdit);
    }
    else if (dataSource.get(key) != null) {
      // This throws NullPointerException if dataSource is still null, that is, before
      // initDataSources() has run.
      return dataSource.get(key);
    }
    else {
      return super.get(key);
    }
  }
  /**
   * Retrieves the data source, performs the default page action and then
   * checks if the parameter <tt>gotoSubPage</tt> is set and calls the adequate
   * action for this value (edit or delete currently).
   * 
   * @see #ACTION_DELETE
   * @see #ACTION_EDIT
   */
  protected void actionDefaultPage() 
    throws FatalErrorException, RedirectException, StartMicrotranException {
    // The data sources must be loaded before the superclass default action, which may render
    // through get(String).
    initDataSources();
    super.actionDefaultPage();
    // Values other than "edit" and "delete" are ignored, and the page is shown normally.
    String action = (String) getParameters().get("gotoSubPage");
    if (action != null && getCurrentUserHasPermToPerformEdit()) {
      String afterCompletionURL = 
        (String) getParameters().get("afterCompletionURL");
      // When a local address is given, the same URL is used for both completion and abort, so
      // either outcome returns to the caller's address; otherwise the defaults apply.
      HTTPURL returnUrl = null;
      if (afterCompletionURL != null && isLocalURLString(afterCompletionURL)) {
        returnUrl = new HTTPURL(afterCompletionURL);
      }
      if (action.equals(ACTION_EDIT)) {
        actionEdit(returnUrl, returnUrl);
      }
      else if (action.equals(ACTION_DELETE)) {
        actionDelete(returnUrl, returnUrl);
      }
    }
  }
  /**
   * Considers the keys {@link #KEY_BUTTON_NEW}, {@link #KEY_BUTTON_EDIT} and
   * {@link #KEY_BUTTON_DELETE} and executes the adequate action in these cases:
   * <ul>
   * <li>{@link #KEY_BUTTON_NEW}: {@link #actionNew()}
   * <li>{@link #KEY_BUTTON_EDIT}: {@link #actionEdit()}
   * <li>{@link #KEY_BUTTON_DELETE}: {@link #actionDelete()}
   * <li>otherwise: invoke of <code>super.actionSubmitButton()</code>
   * </ul>
   */
  protected void actionSubmitButton() 
      throws FatalErrorException, RedirectException, StartMicrotranException {
    // Only the first matching button is handled, checked in the order new, edit, delete.
    if (isButtonPressed(KEY_BUTTON_NEW)) {
      actionNew();
    }
    else if (isButtonPressed(KEY_BUTTON_EDIT)) {
      actionEdit();
    }
    else if (isButtonPressed(KEY_BUTTON_DELETE)) {
      actionDelete();
    }
    else {
      super.actionSubmitButton();
    }
  }

  /**
   * @return the user input for creating an object to be created.
   * By default this method returns an empty {@link Map}
   */
  protected Map newObjectData() {
    return new HashMap();
  }
  private Map _newObjectData() {
    HashMap data = new HashMap();
    // Marks the form as a create form; actionEdit() puts FALSE under the same key, so the edit
    // page can tell the two cases apart.
    data.put("isCreatePage", Boolean.TRUE);
    data.put("newObjectData", newObjectData());
    return data;
  }
  /**
   * @return a {@link Map} containing the objectId of the current object
   */
  protected Map currentObjectData() throws FatalErrorException {
    HashMap data = new HashMap();
    data.put(KEY_OBJECT_ID, getObjectId());
    return data;
  }
  /**
   * Starts the microtran for creating a new object of the type of the data.
   * <code>isCreatePage</code> is set to <code>Boolean.TRUE</code>.
   */
  protected void actionNew(HTTPURL afterCompletionURL, HTTPURL afterAbortURL) 
    throws StartMicrotranException {
    String newPageName = getNewPageName();
    // After creating, the user returns to the view of the current object, not to the new one.
    HTTPURL viewPageURL = getViewPageURL(getObjectId());
    if (afterCompletionURL == null) {
      afterCompletionURL = viewPageURL;
    }
    if (afterAbortURL == null) {
      afterAbortURL = viewPageURL;
    }
    runMicrotranForPage(newPageName, afterCompletionURL, afterAbortURL, 
      _newObjectData());
  }
  /**
   * Calls #actionNew(null, null)
   */
  protected void actionNew() throws StartMicrotranException {
    actionNew(null, null);
  }
  /**
   * Starts a microtran for editing the current object.
   * 
   * @throws FatalErrorException when the current object's data is not computable 
   */
  protected void actionEdit(HTTPURL afterCompletionURL, HTTPURL afterAbortURL) 
      throws StartMicrotranException, FatalErrorException {
    String editPageName = getEditPageName();
    HTTPURL viewPageURL = getViewPageURL(getObjectId());
    // currentObjectData() is called before the defaults are chosen, so its FatalErrorException is
    // thrown before the microtran starts.
    Map objectData = currentObjectData();
    if (afterCompletionURL == null) {
      afterCompletionURL = viewPageURL;
    }
    if (afterAbortURL == null) {
      afterAbortURL = viewPageURL;
    }
    // This is put after currentObjectData(), so it overrides any "isCreatePage" entry a subclass
    // supplies.
    objectData.put("isCreatePage", Boolean.FALSE);
    runMicrotranForPage(editPageName, 
      afterCompletionURL, afterAbortURL, objectData);
  }
  /**
   * Calls actionEdit(null, null)
   */
  protected void actionEdit() throws StartMicrotranException, FatalErrorException {
    actionEdit(null, null);
  }
  
  /**
   * Looks up the deletePageName for the microtran for deleting an object and
   * then starts this microtran.
   * 
   * @throws FatalErrorException if the data of the object which has to be
   * deleted cannot be determined.
   */
  protected void actionDelete(HTTPURL afterCompletionURL, HTTPURL afterAbortURL) 
    throws StartMicrotranException, FatalErrorException {
    String deletePageName = getDeletePageName();
    HTTPURL viewPageURL = getViewPageURL(getObjectId());
    HTTPURL listPageURL = getListPageURL();
    if (afterCompletionURL == null) {
      // After a delete the user goes to the list page, since the object's own view would no longer
      // exist; an abort returns to the view.
      afterCompletionURL = listPageURL;
    }
    if (afterAbortURL == null) {
      afterAbortURL = viewPageURL;
    }
    Map objectData = currentObjectData();
    runMicrotranForPage(deletePageName, afterCompletionURL, afterAbortURL, objectData);
  }
  /**
   * Calls actionDelete(null, null). The substituted afterCompletionURL is the
   * list page URL while the afterAbortURL is the current object's ViewPage URL.
   */
  protected void actionDelete() throws StartMicrotranException, FatalErrorException {
    actionDelete(null, null);
  }

  /**
   * Adds the buttons for creating a new object, editing the current object and 
   * deleting the current object.
   * 
   * @see #getDeleteButtonAsHTML()
   * @see #getEditButtonAsHTML()
   * @see #getNewButtonAsHTML()
   */
  protected void addButtonsToForm(Form form) {
    // Uses the field directly rather than getCurrentUserHasPermToPerformEdit(), so overriding that
    // getter does not change which buttons appear.
    if (currentUserHasPermToPerformEdit) {
      form.addElement(getNewButtonAsHTML());
      form.addElement(getEditButtonAsHTML());
      form.addElement(getDeleteButtonAsHTML());
    }
  }

  /**
   * Adds the buttons for creating a new object and editing the current object to
   * <code>form</code>
   */
  protected void addNewEditButtonsToForm(Form form) {
    // Same permission check as addButtonsToForm(Form), but without the delete button.
    if (currentUserHasPermToPerformEdit) {
      form.addElement(getNewButtonAsHTML());
      form.addElement(getEditButtonAsHTML());
    }
  }

  /**
   * @return a form with the name 'actionForm', the field returned by
   * {@link #getFormFieldForSubmitAction()}, the hidden input field 'objectId'
   * with the value of the parameter of the name {@link #KEY_OBJECT_ID} and the
   * buttons added by {@link #addButtonsToForm(Form)}
   * @see #addButtonsToForm(Form)
   */
  protected String getActionForm() {
    HTTPURL actionURL = getURL();
    // The action URL is encoded against the current response.
    Form form = new Form(actionURL.toURLString(_response));
    form.setName("actionForm");
    form.addElement(getFormFieldForSubmitAction());
    // The objectId goes back as a hidden field so that the button actions in the next request can
    // build URLs for the same object.
    form.addElement(new Input("HIDDEN", KEY_OBJECT_ID, getObjectId()));
    addButtonsToForm(form);
    return form.toString();
  }

  /**
   * @return getSubmitButtonAsHTML({@link #KEY_BUTTON_NEW}, getLocalizedString({@link #LCL_BUTTON_NEW}));
   */
  protected String getNewButtonAsHTML() {
    return getSubmitButtonAsHTML(KEY_BUTTON_NEW, getLocalizedString(LCL_BUTTON_NEW));
  }

  /**
   * @return getSubmitButtonAsHTML(KEY_BUTTON_EDIT, getLocalizedString(LCL_BUTTON_EDIT));
   * @see #KEY_BUTTON_EDIT
   * @see #LCL_BUTTON_EDIT
   */
  protected String getEditButtonAsHTML() {
    return getSubmitButtonAsHTML(KEY_BUTTON_EDIT, getLocalizedString(LCL_BUTTON_EDIT));
  }
  /**
   * @return getSubmitButtonAsHTML(KEY_BUTTON_DELETE, getLocalizedString(LCL_BUTTON_DELETE))
   * @see #KEY_BUTTON_DELETE
   * @see #LCL_BUTTON_DELETE
   */
  protected String getDeleteButtonAsHTML() {
    return getSubmitButtonAsHTML(KEY_BUTTON_DELETE, getLocalizedString(LCL_BUTTON_DELETE));
  }
}
