package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.htmlgui.View;
import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.MapUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Manages the editing of a generic object.
 * If the data read from and stored into the database has an internal structure,
 * you have to override the data transfer methods
 * <code>retrieveDataSourceFromObject</code>, <code>retrieveDataSourceFromNewObject</code>,
 * <code>storeObjectFromDataSource</code>, <code>createNewObjectFromDataSource</code>.
 *
 * <p/>
 * The data source used by an edit page contains key-value pairs that are visible for
 * views and microtrans from extending classes.
 *
 * <p/>
 * There are two modes: "editPage" and "createPage". "createPage"
 * is active if the microtran attribute KEY_IS_CREATE_PAGE holds Boolean.TRUE.
 * In "createPage" no old values are fetched.
 *
 * <p/>
 * The <i>completion</i> of the create page sets the view page of the new object
 * as after completion url.
 */
public abstract class EditPage extends FormPage
{
    public static final String KEY_OBJECT_ID = "objectId";
    public static final String KEY_DATA_SOURCE_BEFORE = "dataSourceBefore";
    public static final String KEY_IS_CREATE_PAGE = "isCreatePage";
    public static final String KEY_NEW_OBJECT_DATA = "newObjectData";

    protected static String KEY_CURRENT_VIEW_NAME = "currentViewName";

    protected static final String PAGE_ACTION_ABORT_SELECTION = "actionAbortSelection";

    /**
     * Keys whose values are compared as sets in checkIfObjectWasChangedByOthers, so a reordered
     * list is not reported as a change. Their values must be Lists.
     */
    private final Set keysForComparisonIgnoringOrdering = new HashSet();

    private static final String LCL_OBJECT_WAS_CHANGED_BY_OTHERS
      = "object_was_changed_by_others";


    private boolean wantCheckIfObjectWasChangedByOthers;

    /**
     * Clears the conflict check, so each use of the page must enable it again through
     * setWantCheckIfObjectWasChangedByOthers.
     */
    protected void resetInstance() {
        super.resetInstance();
        this.wantCheckIfObjectWasChangedByOthers = false;
    }

    public void setWantCheckIfObjectWasChangedByOthers(
            final boolean wantCheckIfObjectWasChangedByOthers) {
        this.wantCheckIfObjectWasChangedByOthers = wantCheckIfObjectWasChangedByOthers;
    }

    protected String getObjectId()
    {
        return (String)getMicrotran().getAttribute(KEY_OBJECT_ID);
    }

    protected String getHelpContextString()
    {
        String context = super.getHelpContextString();
        // Create pages get their own help context, for example "edit.Create" when the base context
        // is "edit".
        if (getIsCreatePage()) {
          context += ".Create";
        }
        return context;
    }


    protected boolean getIsCreatePage()
    {
        Boolean isCreatePage
            = (Boolean)getMicrotran().getAttribute(KEY_IS_CREATE_PAGE);
        // KEY_IS_CREATE_PAGE must be set before this page runs; if the attribute is missing,
        // unboxing throws a NullPointerException.
        return isCreatePage.booleanValue();
    }


    protected Map getDataSourceBefore()
    {
        return (Map)getMicrotran().getAttribute(KEY_DATA_SOURCE_BEFORE);
    }


    protected Map retrieveDataSource() throws FatalErrorException
    {
        // Only a root page fetches data. A sub page returns an empty map, which FormPage merges
        // into the existing data source, so the data of the parent page is kept.
        if (!getMicrotran().hasParentPage()) {
            Map dataSource;
            if (getIsCreatePage()) {
                dataSource = retrieveDataSourceFromNewObject();
            } else {
                dataSource = retrieveDataSourceFromObject();
            }
            return filterDataSourceAfterRetrieving(dataSource);
        } else {
            return new HashMap();
        }
    }


    /**
     * May be used by derived classes to filter the retrieved data set.
     * Called by retrieveDataSource().
     *
     * <p/>
     * In the default implementation just return the data source unchanged.
     */
    protected Map filterDataSourceAfterRetrieving(Map dataSource) throws FatalErrorException {
        return dataSource;
    }

    /**
     * May be used by derived classes to filter the data set before storing the object.
     * Called by storeObject().
     *
     * <p/>
     * In the default implementation just return the data source unchanged.
     */
    protected Map filterDataSourceBeforeStoring(Map dataSource) throws LocalizableException {
        return dataSource;
    }

    /**
     * May be used by derived classes to filter the data set before creating the object.
     * Called by createNewObject().
     *
     * <p/>
     * In the default implementation just return the data source unchanged.
     */
    protected Map filterDataSourceBeforeCreation(Map dataSource) throws LocalizableException {
        return dataSource;
    }

    protected void dispatchAction(String action)
        throws FatalErrorException, RedirectException, StartMicrotranException
    {
        // The action must not be null, since equals is called on it.
        if (action.equals(PAGE_ACTION_ABORT_SELECTION)) {
            actionAbortSelection();
        } else {
            super.dispatchAction(action);
        }
    }

    protected void actionAbortSelection() throws FatalErrorException, RedirectException, StartMicrotranException
    {
        // Always throws, so control goes back to the current page at the anchor stored by
        // rememberAnchor.
        throw new RedirectException(getAnchorSupportURL());
    }

    protected void rememberAnchor(String button)
    {
        // Remembers the view that opened a selection, so getAnchorSupportURL can scroll back to
        // it.
        View view = getSubView(button);
        String name = view.getName();
        Microtran microtran = getMicrotran();
        microtran.setAttribute(KEY_CURRENT_VIEW_NAME, name);
    }


    /**
     * An url that can be used as cancel url in a selection.
     * This is achieved by appending the view name of the caller
     * to the current url as anchor of the url
     * so that the page will be displayed at this position in the general case.
     * If KEY_CURRENT_VIEW_NAME is set it will be set as anchor and removed.
     * Otherwise the return url points to the current url.
     */
    protected HTTPURL getAnchorSupportURL()
    {
        Microtran microtran = getMicrotran();
        String viewName = (String)microtran.getAttribute(KEY_CURRENT_VIEW_NAME);
        HTTPURL redirectURL = getURL();

        if (viewName != null) {
            // The anchor is used once, so a later cancel without a new rememberAnchor goes to the
            // plain page URL.
            microtran.removeAttribute(KEY_CURRENT_VIEW_NAME);
            redirectURL.setRef(viewName);
        }
        return redirectURL;
    }


    protected Map retrieveDataSourceFromNewObject() throws FatalErrorException
    {
        Map result = (Map)getMicrotran().getAttribute(KEY_NEW_OBJECT_DATA);
        // With no prepared data, a create page starts with an empty data source.
        if (result == null) {
            result = new HashMap();
        }
        return result;
    }


    protected Map retrieveDataSourceFromObject() throws FatalErrorException
    {
        String objectId = getObjectId();
        if (objectId != null) {
            List keys = getFetchKeys();
            Map objectData;

            // Without fetch keys only the object id is kept, so later stores still know which
            // object they address.
            if (keys != null && keys.size() > 0) {
                objectData = getValues(keys);
            } else {
                objectData = new HashMap(2);
                objectData.put(KEY_OBJECT_ID, objectId);
            }
            return objectData;

        } else {
            // Edit mode needs KEY_OBJECT_ID in the microtran; a missing id is a programming error,
            // not a user error.
            throw new InternalImplementationError(this, "missing object id for edit page");
        }
    }


    /**
     * Fetches the values of the current object for the given keys.
     */
    protected abstract Map getValues(List keys) throws FatalErrorException;


    protected void initSubViews()
    {
        List editFieldKeys = getEditFieldKeys();
        // A null key list registers no views.
        if (editFieldKeys != null) {
            Iterator iterator = editFieldKeys.iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                registerEditFieldViewForKey(key);
            }
        }
    }


    /**
     * Register an edit field view for a key. <p/>
     *
     * Example: the view is created in the following way:
     * <pre>
     *   registerSubView(new NameEditFieldView(key));
     * </pre>
     *
     * The default implementation does nothing.
     */
    protected void registerEditFieldViewForKey(String fieldKey)
    {
    }


    protected List getEditFieldKeys()
    {
        return getFetchKeys();
    }


    /**
     * Override to choose the keys to fetch in order to support the full edit page.
     * Fetch possibly more than the create keys
     */
    protected List getFetchKeys()
    {
        return getStoreKeys();
    }


    protected List getCreateKeys()
    {
        return getStoreKeys();
    }


    protected List getStoreKeys()
    {
        // Empty by default, so updateFromRequest and storeObject pass no fields until a subclass
        // overrides this.
        return new Vector();
    }


    /**
     * Name of the page used to view an object.
     */
    protected abstract String getViewPageName();


    protected HTTPURL getViewPageURL(String objectId)
    {
        return this.getViewPageURL(objectId, null);
    }


    protected HTTPURL getViewPageURL(String objectId, String pageAction)
    {
        if (pageAction == null) {
            // Gives the view page a concrete page action when the caller passes none.
            pageAction = "defaultPageAction";
        }
        HTTPURL url = getURLForPage(getViewPageName(), pageAction);
        url.setValueForParameter(KEY_OBJECT_ID, objectId);

        return url;
    }


    protected void setDataSource(Map dataSource)
    {
        // The snapshot is taken at load time, so it shows what the user saw when the form opened.
        // checkIfObjectWasChangedByOthers compares against it.
        super.setDataSource(dataSource);
        // low tech clone
        getMicrotran().setAttribute(KEY_DATA_SOURCE_BEFORE,
                cloneDataSource(dataSource));
    }


    /**
     * Creates a new object in create mode, otherwise stores the existing object.
     */
    protected void commitDataSources()
        throws RedirectException, LocalizableException
    {
        if (getIsCreatePage()) {
            createNewObject();
        } else {
            storeObject();
        }
    }


    protected void setAfterCompletionURLToViewPage(String theObjectId)
    {
        setAfterCompletionURLToViewPage(theObjectId, null);
    }


    protected void setAfterCompletionURLToViewPage(String theObjectId, String pageAction)
    {
        getMicrotran().setAfterCompletionURL(getViewPageURL(theObjectId, pageAction));
    }


    protected void setAfterAbortionURLToViewPage(String theObjectId)
    {
        setAfterAbortionURLToViewPage(theObjectId, null);
    }


    protected void setAfterAbortionURLToViewPage(String theObjectId, String pageAction)
    {
        HTTPURL url = getViewPageURL(theObjectId, pageAction);
        getMicrotran().setAfterAbortionURL(url);
    }


    /**
     * Store the existing object from the data source.
     */
    protected void storeObject()
    throws LocalizableException, RedirectException
    {
        // Runs before any write, so a conflicting edit is reported with a NormalErrorException and
        // nothing is stored.
        if (this.wantCheckIfObjectWasChangedByOthers) {
            checkIfObjectWasChangedByOthers();
        }
        Map dataSource = filterDataSourceBeforeStoring(getDataSource());
        // Only the store keys reach the database, so extra entries in the data source, such as the
        // object id, are dropped.
        dataSource = MapUtils.subMapWithKeys(dataSource, getStoreKeys());
        storeObjectFromDataSource(dataSource);
    }


    /**
     * Create a new object from the data source.
     * If successful, set the view page of the new object as after completion url of the
     * edit page.
     *
     * @exception LocalizableException In case of an input error.
     */
    protected void createNewObject() throws LocalizableException, RedirectException
    {
        Map dataSource = filterDataSourceBeforeCreation(getDataSource());
        dataSource = MapUtils.subMapWithKeys(dataSource, getCreateKeys());

        String newObjectId = createNewObjectFromDataSource(dataSource);

        // The new id is needed to build the view page URL; a null id counts as a programming
        // error.
        if (newObjectId != null) {
            setAfterCompletionURLToViewPage(newObjectId);
        } else {
            throw new InternalImplementationError(this, "missing new object id");
        }
    }



    /**
     * Check if the object got changed from another source since the form was displayed.
     * Enabled by setWantCheckIfObjectWasChangedByOthers().
     */
    private void checkIfObjectWasChangedByOthers()
    throws FatalErrorException, NormalErrorException {
      // Reads the object again from the database. Only keys present in this fresh data are
      // checked, so keys that exist only in the snapshot are ignored.
      Map dataSource = retrieveDataSource();
      Map dataSourceBefore = getDataSourceBefore();
      Iterator iterator = dataSource.keySet().iterator();

      while (iterator.hasNext()) {
        Object key = iterator.next();
        Object before = dataSourceBefore.get(key);
        Object after = dataSource.get(key);

        // Keys that are null on both sides count as unchanged.
        if (before != null || after != null) {
            // A change from null to a value, or from a value to null, is a change. Later code
            // relies on both sides being non-null once this is false.
            boolean wasChanged =
                    before == null
                    && after != null
                    || before != null
                    && after == null;
            // sometimes datasets are in different order
            // so register them to make a special comparison
            if (!wasChanged) {
                if (keysForComparisonIgnoringOrdering.contains(key)) {
                    // Both values must be Lists. Duplicates collapse, so [a, a, b] and [a, b]
                    // count as equal.
                    wasChanged =
                            !equalsIgnoringOrdering((List) before, (List) after);
                } else {
                    wasChanged = !before.equals(after);
                }
            }
            if (wasChanged) {
              // The second argument is the key, which lets the error refer to the field that
              // differs.
              throw new NormalErrorException(
                getLocalizedString(LCL_OBJECT_WAS_CHANGED_BY_OTHERS,
                                   new Object[] {
                                     getObjectId(),
                                     key.toString(),
                                     before == null ? null : before.toString(),
                                     after == null ? null : after.toString()
                                   }),
                key.toString());
            }
        }
      }
    }

  /**
   * register a key for a comparison use the equalsIgnoringOrdering-comparison.
   */
  protected final void registerKeyForComparisonIgnoringOrdering(String key) {
    keysForComparisonIgnoringOrdering.add(key);
  }

  private static boolean equalsIgnoringOrdering(List l1, List l2) {
    Set s1 = new HashSet(l1);
    Set s2 = new HashSet(l2);
    return s1.equals(s2);
  }

    /**
     * Store the data source at the database object.
     * @throws RedirectException
     */
    protected abstract void storeObjectFromDataSource(Map dataSource)
        throws LocalizableException, RedirectException;

    /**
     * Create a new data base object and store the given data.
     *
     * @exception LocalizableException In case of an input error.
     */
    protected abstract String createNewObjectFromDataSource(Map dataSource)
        throws LocalizableException, RedirectException;

    public void updateFromRequest(Map parameters, Map dataSource) throws NormalErrorException {
        List keys;
        if (getIsCreatePage()) {
            keys = getCreateKeys();
        } else {
            keys = getStoreKeys();
        }
        if (keys != null) {
            Iterator iterator = keys.iterator();

            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                Object value = parameters.get(key);
                // Parameters missing from the request keep their previous value in the data
                // source, so a field cannot be removed by simply leaving it out.
                if (value != null) {
                    dataSource.put(key, value);
                }
            }
        }
    }

    protected Map cloneDataSource(Map dataSource) {
      // A shallow copy: mutable values shared with the live data source would change the snapshot
      // too.
      return new HashMap(dataSource);
    }
}
