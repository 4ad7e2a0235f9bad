package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.Microtran;
import com.belbelio.libs.htmlgui.MicrotranPage;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RedirectException;
import com.belbelio.libs.htmlgui.StartMicrotranException;
import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for pages with in-microtran input forms.
 * Provides the buttons "ok", "abort" and "back".
 * The labels for the buttons are looked up at <code>LCL_BUTTON_OK</code>,
 * <code>LCL_BUTTON_ABORT</code> and <code>LCL_BUTTON_BACK</code>.
 *
 */
public abstract class FormPage extends MicrotranPage
{
    private static Log _log = LogFactory.getLog(MicrotranPage.class);

    public static final String KEY_BUTTON_ABORT = "abort";
    public static final String KEY_BUTTON_BACK = "back";
    public static final String KEY_BUTTON_OK = "ok";
    public static final String KEY_DATA_SOURCE = "dataSource";
    public static final String LCL_BUTTON_OK = "button_ok";
    public static final String LCL_BUTTON_ABORT = "button_abort";
    public static final String LCL_BUTTON_BACK = "button_back";

    private static final String KEY_DATA_SOURCE_COPY = "datasource_copy";

    protected void initPage()
        throws FatalErrorException, RedirectException, StartMicrotranException
    {
        // Order matters: the data sources must exist before initSubViews, since subclasses may
        // build views from them.
        super.initPage();
        initDataSources();
        initSubViews();
    }


    /**
     * Init all data structures, depending on whether the microtran
     * is in its initial stage for this page.
     *
     */
    protected final void initDataSources() throws FatalErrorException
    {
        // The page name as the microtran knows it, e.g. "Edit.jsp" for "/Edit.jsp".
        String pageName = getServletPath().substring(1);

        // The data is retrieved only on the first request for this page in the microtran. Later
        // requests keep the user's edits.
        if (getMicrotran().isInInitialStageForPage(pageName)) {
            initDataSourcesInInitialStage();
            getMicrotran().terminateInitialStageForPage(pageName);
        } else {
            initDataSourcesInNormalStage();
        }
    }


    /**
     * Called if the microtran is in its initial stage for this page.
     * Overwritten method may call {@code setDataSource()}.
     */
    protected void initDataSourcesInInitialStage() throws FatalErrorException
    {
        Map dataSource = retrieveDataSource();
        // check if this page is the 'root page' of the microtran
        if (!getMicrotran().hasParentPage()) {
            // (re)set the dataSource attribute
            setDataSource(dataSource);
        } else {
            // add the retrieved data to the current data source
            getDataSource().putAll(dataSource);
        }
    }


    /**
     * Called if the microtran is not in its initial stage for this page.
     * This method may be overwritten.
     */
    protected void initDataSourcesInNormalStage() throws FatalErrorException
    {
        // no default
    }


    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void initSubViewButtonDispatcher()
    {
        // no default
    }


    /**
     * Used to init startup data that are converted into a data source.
     *
     * <p/>In the initial stage of the microtran stack,
     * this method is called to initialize the page attribute dataSource
     * unless a parent page exists. If a parent page exists, the returned
     * map is added to the existing data in the <code>dataSource</code>
     * microtran attribute.
     */
    protected Map retrieveDataSource() throws FatalErrorException
    {
        return new HashMap();
    }


    /**
     * Returns the current data source. The data source is a map whose data is visible for
     * views and microtrans from extending classes.
     */
    protected Map getDataSource()
    {
        return (Map)getMicrotran().getAttribute(KEY_DATA_SOURCE);
    }


    /**
     * Sets a copy of the given map as the current data source.
     */
    protected void setDataSource(Map dataSource)
    {
        getMicrotran().setAttribute(KEY_DATA_SOURCE, new HashMap(dataSource));
    }


    /**
     * Make it possible for HTML views to access the values of the data source.
     */
    protected Object get(String key)
    {
        Map dataSource = getDataSource();
        Object value = null;
        if (dataSource != null) {
            value = dataSource.get(key);
        }
        // Values from the data source take priority; null entries fall through to the superclass
        // lookup.
        return value != null ? value : super.get(key);
    }


    protected void actionNoButtonPressed()
        throws FatalErrorException, RedirectException, StartMicrotranException
    {
        actionComplete();
    }


    protected void actionSubmitButton()
        throws FatalErrorException, RedirectException, StartMicrotranException
    {
        if (isButtonPressed(KEY_BUTTON_ABORT)) {
            actionAbort();
        } else if (isButtonPressed(KEY_BUTTON_OK)) {
            actionComplete();
        } else if (isButtonPressed(KEY_BUTTON_BACK)) {
            actionBack();
        } else {
            super.actionSubmitButton();
        }
    }


    protected void updateDataSourceFromRequest() throws NormalErrorException
    {
        _log.debug("requestParameters:" + getParameters().toString());
        updateAllFromRequest(getParameters(), getDataSource());
    }


    /**
     * ok button implementation
     */
    protected final void actionComplete()
        throws FatalErrorException, RedirectException, StartMicrotranException
    {
        try {
            // Request values go into the data source before atComplete commits it.
            updateDataSourceFromRequest();

            this.atComplete();

            if (getMicrotran().hasParentPage()) {
                returnFromSubPage();
            } else {
                returnFromMicrotran();
            }
        } catch (NormalErrorException exception) {
            // User errors redirect to the error display instead of ending the microtran.
            redirectToNormalError(exception);
        }
    }


    /**
     * Abort button implementation.
     */
    protected final void actionAbort()
        throws FatalErrorException, RedirectException, StartMicrotranException
    {
        try {
            this.atAbort();

            if (getMicrotran().hasParentPage()) {
                abortSubPage();
            } else {
                abortMicrotran();
            }
        } catch (NormalErrorException exception) {
            redirectToNormalError(exception);
        }
    }


    /**
     * Action Back.
     * The back button is put into the button line by the method <code>getBackButtonAsHTML()</code>.
     * Going back is not allowed in pages having a parent page and in microtrans
     * supporting multiple commits; an exception is thrown in these cases.
     */
    protected final void actionBack()
        throws FatalErrorException, RedirectException, StartMicrotranException
    {
        try {
            updateDataSourceFromRequest();

            // Checked after the update, so request values are already in the data source when this
            // error is thrown.
            if (getMicrotran().hasParentPage()) {
                throw new InternalImplementationError(this,
                        "the 'back' operation is not allowed in pages having a parent page");
            }

            if (getMicrotran().isSingleCommitMicrotran()) {
                // Only single commit microtrans keep a page history; forward adds an entry and
                // back takes one off.
                HTTPURL previousPageURL = getMicrotran().removeFromPageHistory();
                this.atBack();
                // have to change the page before sending the url
                if (previousPageURL != null) {
                    getMicrotran().progress();
                    getMicrotran().encodeURL(previousPageURL);
                    throw new RedirectException(previousPageURL);
                } else {
                    throw new InternalImplementationError(this, "no previous microtran page");
                }
            } else {
                throw new InternalImplementationError(
                        this, "the 'back' operation is not allowed in microtrans supporting "
                        + "multiple commits");
            }
        } catch (NormalErrorException exception) {
            redirectToNormalError(exception);
        }
    }


    protected final void actionForward(HTTPURL forwardURL) throws RedirectException
    {
        if (!getMicrotran().hasParentPage()) {

            if (forwardURL != null) {
                getMicrotran().progress();
                getMicrotran().encodeURL(forwardURL);
                // Only single commit microtrans record history, matching the check in actionBack.
                if (getMicrotran().isSingleCommitMicrotran()) {
                    getMicrotran().addToPageHistory();
                }
                throw new RedirectException(forwardURL);
            } else {
                throw new InternalImplementationError(this, "no next microtran page");
            }
        } else {
            throw new InternalImplementationError(
                    this, "the 'forward' operation is not allowed in pages having a parent page");
        }
    }


    protected int[] fatalErrorCodes()
    {
        return null;
    }


    protected int[] globalFatalErrorCodes()
    {
        return null;
    }


    /**
     * Commits the data sources on completion, unless this is a sub page
     * of a single commit microtran.
     * If this method throws a normal error exception, the user stays in the form page.
     *
     * @exception FatalErrorException
     * @exception NormalErrorException
     */
    protected void atComplete()
        throws FatalErrorException, NormalErrorException, RedirectException
    {
        Microtran microtran = getMicrotran();

        // Sub pages of a single commit microtran do not commit; their data is committed later by
        // the root page. In that case only the backup copy is dropped.
        if (!microtran.hasParentPage() || !microtran.isSingleCommitMicrotran()) {
            try {
                commitDataSources();
            } catch (XMLAPIServerAnswerException exception) {
                XMLAPICode code = exception.getCode();
                int errorCode = exception.getErrorCode();
                int[] fatalCodes = fatalErrorCodes();
                int[] globalFatalCodes = globalFatalErrorCodes();

                if (fatalCodes == null) {
                    fatalCodes = new int[0];
                }
                // binarySearch needs sorted arrays. Sorting works on the arrays returned by the
                // hooks, so a hook that returns a shared field has that field sorted.
                Arrays.sort(fatalCodes);

                if (globalFatalCodes == null) {
                    globalFatalCodes = new int[0];
                }
                Arrays.sort(globalFatalCodes);

                // Server errors in the fatal lists, or with a payload level error, end the
                // microtran. Other server errors leave the user on the form.
                if ((Arrays.binarySearch(fatalCodes, errorCode) >= 0)
                        || (Arrays.binarySearch(globalFatalCodes, errorCode) >= 0)
                        || (code.containsPayloadLevelError())) {
                    throw new FatalErrorException(exception);
                } else {
                    throw new NormalErrorException(exception);
                }
            } catch(FatalErrorException exception) {
                throw exception;
            } catch(NormalErrorException exception) {
                throw exception;
            } catch(LocalizableException exception) {
                // Any other localizable failure is treated as fatal.
                throw new FatalErrorException(exception);
            }
        } else {
            if (microtran.hasParentPage()) {
                removeDataSourceCopy();
            }
        }
    }


    /**
     * Hook method to be overwritten in derived classes to store the data sources.
     *
     * @throws LocalizableException
     * @throws RedirectException The thrown RedirectException leads to a redirect to a page
     * where the error can be handled (instead of an error message) like the input page.
     */
    protected void commitDataSources() throws RedirectException, LocalizableException
    {
        // no default implementation
    }


    /**
     * Override atAbort if you have to do something before microtran fall-back.
     */
    protected void atAbort() throws FatalErrorException, NormalErrorException
    {
        Microtran microtran = this.getMicrotran();
        if (microtran.hasParentPage()) {
            setDataSourceCopyAsDataSource();
        }
    }

    private void storeDataSourceCopy(String target) {
        this.getMicrotran().setAttribute(target + "_" + KEY_DATA_SOURCE_COPY,
                new HashMap(this.getDataSource()));
    }

    private void setDataSourceCopyAsDataSource() {
        // The key comes from the servlet path without its leading slash, for example "/edit" gives
        // "edit_datasource_copy". It must match the subPage name used in storeDataSourceCopy.
        String myself = this.getRequest().getServletPath().substring(1);
        Map dataSourceCopy = (Map) this.getMicrotran().getAttribute(myself
                + '_' + KEY_DATA_SOURCE_COPY);
        // If no copy was stored for this page, the current data source is kept.
        if (dataSourceCopy != null) {
            getMicrotran().setAttribute(KEY_DATA_SOURCE, new HashMap(dataSourceCopy));
        }

        removeDataSourceCopy();
    }

    private void removeDataSourceCopy() {
        String myself = this.getRequest().getServletPath().substring(1);
        this.getMicrotran().removeAttribute(myself + '_' + KEY_DATA_SOURCE_COPY);
    }

    /**
     * Override atBack if you have to do something before microtran fall-back.
     */
    protected void atBack() throws FatalErrorException, NormalErrorException
    {
        // Back restores a copy if one exists. A root page has one only if a copy was stored under
        // its own name.
        setDataSourceCopyAsDataSource();
    }


    protected String getSubmitButtons()
    {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(getOkButtonAsHTML());
        stringBuffer.append("\n");
        stringBuffer.append(getAbortButtonAsHTML());
        return stringBuffer.toString();
    }


    protected String getOkButtonAsHTML()
    {
        return getSubmitButtonAsHTML(KEY_BUTTON_OK, getLocalizedString(LCL_BUTTON_OK));
    }


    protected String getAbortButtonAsHTML()
    {
        return getSubmitButtonAsHTML(KEY_BUTTON_ABORT, getLocalizedString(LCL_BUTTON_ABORT));
    }


    protected String getBackButtonAsHTML()
    {
        return getSubmitButtonAsHTML(KEY_BUTTON_BACK, getLocalizedString(LCL_BUTTON_BACK));
    }


    /**
     * Can be overridden by subclasses.
     */
    protected HeaderView getHeaderView()
    {
        HeaderView view = new HeaderView();
        installHeaderManipulator(view);
        return view;
    }

    /**
     * Stores a copy of the data source for the sub page when redirecting to it.
     */
    protected void redirectToSubPage(String subPage, String pageAction,
            String afterCompletionAction, String afterAbortionAction)
    throws RedirectException {
        try {
            super.redirectToSubPage(subPage, pageAction, afterCompletionAction,
                    afterAbortionAction);
        } catch (RedirectException e) {
            // The superclass signals success by throwing a RedirectException, so the copy is saved
            // only when the redirect really happens. Abort or back can then restore the state from
            // before the sub page.
            this.storeDataSourceCopy(subPage);
            throw e;
        }
    }

    /**
     * tries to find a trailing number of a form "XYZ1234".
     * @return the found number
     * @throws IllegalArgumentException if the String does not end with a number
     */
    protected static int extractTrailingNumber(String s)
            throws IllegalArgumentException {
        int i = s.length() - 1;
        while (i >= 0 && Character.isDigit(s.charAt(i))) {
            i--;
        }
        // Nothing was consumed, so there is no trailing digit.
        if (i == (s.length() - 1)) {
            throw new IllegalArgumentException(
                    "String does not have trailing number: " + s);
        } else {
            String numberString = s.substring(i + 1);
            try {
                // Long digit runs overflow int; for example "A99999999999" is rethrown as an
                // IllegalArgumentException.
                return Integer.parseInt(numberString);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
    }

}
