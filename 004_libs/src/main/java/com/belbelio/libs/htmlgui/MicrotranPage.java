package com.belbelio.libs.htmlgui;

import java.util.List;
import java.util.Map;

import org.apache.ecs.html.Input;

/**
 * Each request must carry the microtranId and microtranStep parameters. initPage throws a
 * FatalErrorException if either is missing or does not fit the stored microtran.
 */
public abstract class MicrotranPage extends StatelessPage {
	
	// Simple error messages
	private static final String LCL_NO_VALID_MICROTRAN_FOUND =
		"no_valid_microtran_found";
	private static final String LCL_MISSING_MICROTRAN_ID =
		"missing_microtran_id";
	private static final String LCL_MISSING_MICROTRAN_STEP =
		"missing_microtran_step";
	private static final String LCL_INVALID_MICROTRAN_STEP =
		"invalid_microtran_step";
	private static final String LCL_CORRUPT_MICROTRAN_STEP_FORMAT =
		"corrupt_microtran_step_format";
	
	/**
	 * Current microtran.
	 */
	private Microtran _microtran;
	
	/**
	 * Initialize all instance variables.
	 */
	protected void initInstanceVariables() throws FatalErrorException {
		_microtran = null;
		super.initInstanceVariables();
	}
	
	/**
	 * Reset all instance variables.
	 */
	protected void resetInstance() {
		super.resetInstance();
		_microtran = null;
	}
	
	/**
	 * Initialize the page with the current microtran
	 */
	protected void initPage() throws FatalErrorException, RedirectException,
		StartMicrotranException
	{
		// This must run first. It sets _microtran or throws, so the step checks below never see a
		// null microtran.
		retrieveMicrotran();
		
		// Check validity of microtran
		String microtranStep = getMicrotranStep();
		if (microtranStep != null) {
			// Correct parsing of microtran step
			long step;
			try {
				// A step that is not a long gives the corrupt-format error, not the invalid-step
				// error.
				step = Long.parseLong(microtranStep);
			}
			catch (NumberFormatException exception) {
				throw new FatalErrorException(
					LCL_CORRUPT_MICROTRAN_STEP_FORMAT,
					new Object[]{ microtranStep });
			}
			// Check for correctness of parent page request
			if (_microtran.isCorrectStep(step)) {
				// Only requests other than submitAction record their URL as the current page. That
				// URL is where a wrong-step request is sent to continue.
				String pageAction = (String)getParameter("pageAction");
				if (pageAction == null || !pageAction.equals("submitAction")) {
					_microtran.setCurrentPageURL(getRequestURL());
				}
				super.initPage();
			}
			else {
				// On a wrong step the error carries the last recorded page URL, encoded with this
				// microtran's reference.
				HTTPURL continuationURL = _microtran.getCurrentPageURL();
				_microtran.encodeURL(continuationURL);
				throw new FatalErrorException(
					LCL_INVALID_MICROTRAN_STEP,
					continuationURL);
			}
		}
		else {
			throw new FatalErrorException(
				LCL_MISSING_MICROTRAN_STEP,
				new Object[]{ getServletPath() });
		}
	}
	
	/**
	 * Get the microtran step of the current request.
	 */
	protected String getMicrotranStep() {
		return (String)getParameter("microtranStep");
	}
	
	/**
	 * Get a parameter from the microtran.
	 */
	protected Object getMicrotranParameter(String key) {
		return getMicrotran().getAttribute(key);
	}
	
	/**
	 * Set a parameter to the microtran.
	 */
	protected void setMicrotranParameter(String key, Object value) {
		getMicrotran().setAttribute(key, value);
	}
	
	/**
	 * Remove a parameter from the microtran and return it.
	 */
	protected Object removeMicrotranParameter(String key) {
		// The value is read before removal so it can be returned. It is null if the key was not
		// set.
		Object value = getMicrotranParameter(key);
		getMicrotran().removeAttribute(key);
		return value;
	}
	
	/**
	 * Get a parameter from the microtran. If the specified
	 * parameter can not be found in the microtran, it is
	 * retrieved via the superclass.
	 */
	protected Object get(String key) {
		// Microtran attributes shadow the superclass value. A null attribute falls through to
		// super.get.
		Object value = getMicrotranParameter(key);
		return (value != null) ? value : super.get(key);
	}
	
	/**
	 * Set a parameter to the microtran.
	 */
	protected void set(String key, Object value) {
		// Writes go only to the microtran, never to the superclass store.
		setMicrotranParameter(key, value);
	}
	
	/**
	 * Return the error messages of the microtran.
	 */
	protected List getErrorMessages() {
		return _microtran.getErrorMessages();
	}
	
	/**
	 * Return the error references of the microtran.
	 *
	 * @see #getErrorMessages()
	 */
	protected Map getErrorReferences() {
		return _microtran.getErrorReferences();
	}
	
	/**
	 * Dispatch an action. If the action is to start a submit action
	 * of the page, all errors are unregistered from the microtran.
	 */
	protected void dispatchAction(String action) throws FatalErrorException,
		RedirectException, StartMicrotranException
	{
		// Errors from the previous submit are cleared before dispatch, so only errors saved during
		// this action remain.
		if (action.equals("submitAction")) {
			_microtran.unregisterErrors();
		}
		super.dispatchAction(action);
	}
	
	/**
	 * Return an URL for this page with the specified action.
	 */
	public HTTPURL getURL(String action) {
		HTTPURL url = super.getURL(action);
		// Every action URL of this page carries the microtran reference.
		_microtran.encodeURL(url);
		return url;
	}
	
	/**
	 * Get the URL for page <code>pageName</code>.
	 *
	 * @param pageName Name of the target page
	 */
	public HTTPURL getURLForPage(String pageName) {
		return getURLForPage(pageName, true);
	}
	
	/**
	 * Get the URL for page <code>pageName</code>.
	 *
	 * @param pageName Name of the target page
	 * @param wantsMicrotranReference if true, the URL will contain
	 * the microtran Id
	 */
	public HTTPURL getURLForPage(String pageName, boolean wantsMicrotranReference) {
		return getURLForPage(pageName, null, wantsMicrotranReference);
	}
	
	/**
	 * Get the URL for page <code>pageName</code> relative
	 * to the specified action.
	 *
	 * @param pageName Name of the target page
	 * @param pageAction Name of the target action
	 */
	public HTTPURL getURLForPage(String pageName, String pageAction) {
		return getURLForPage(pageName, pageAction, true);
	}
	
	/**
	 * Get the URL for page <code>pageName</code> relative
	 * to the specified action.
	 *
	 * @param pageName Name of the target page
	 * @param pageAction Name of the target action
	 * @param wantsMicrotranReference if true, the URL will contain
	 * the microtran Id
	 */
	public HTTPURL getURLForPage(String pageName, String pageAction,
		boolean wantsMicrotranReference)
	{
		HTTPURL url = super.getURLForPage(pageName, pageAction);
		// With false the URL is built without the microtran reference. retrieveMicrotran rejects a
		// request that lacks microtranId.
		if (wantsMicrotranReference) {
			_microtran.encodeURL(url);
		}
		return url;
	}
	
	/**
	 * Return the form fields of the superclass followed by hidden
	 * fields for the microtran Id and the current microtran step.
	 */
	protected String getFormField(String action) {
		String htmlCode = super.getFormField(action);
		// include microtran id
		Input inputField = new Input("HIDDEN", "microtranId",
			_microtran.getId());
		inputField.addAttribute("ID", "microtranId");
		htmlCode = htmlCode+"\n"+inputField.toString();
		// include microtran step
		inputField = new Input("HIDDEN", "microtranStep",
			String.valueOf(_microtran.getCurrentStep()));
		htmlCode = htmlCode+"\n"+inputField.toString();
		return htmlCode;
	}
	
	/**
	 * Return the current microtran.
	 */
	protected Microtran getMicrotran() {
		return _microtran;
	}
	
	/**
	 * Set the microtran.
	 */
	protected void setMicrotran(Microtran microtran) {
		_microtran = microtran;
	}

	/**
	 * Retrieves the microtran from the microtran container using the
	 * microtran Id
	 */
	protected void retrieveMicrotran() throws FatalErrorException {
		// A missing id, an unknown id and a finished (invalid) microtran all throw. Only the
		// finished case gives the error the microtran's after-abortion URL.
		String microtranId = (String)getParameter("microtranId");
		if (microtranId != null) {
			// Retrieve the microtran from the container
			MicrotranContainer container = getMicrotranContainer();
			Microtran microtran = container.getMicrotran(microtranId);
			if (microtran != null) {
				if (microtran.isValid()) {
					_microtran = microtran;
				}
				else {
					throw new FatalErrorException(
						LCL_NO_VALID_MICROTRAN_FOUND,
						microtran.getAfterAbortionURL(),
						new Object[] { microtranId });
				}
			}
			else {
				throw new FatalErrorException(LCL_NO_VALID_MICROTRAN_FOUND,
					new Object[] { microtranId });
			}
		}
		else {
			throw new FatalErrorException(LCL_MISSING_MICROTRAN_ID,
				new Object[] { getServletPath() });
		}
	}
	
	/**
	 * Register a normal error exception with the microtran.
	 */
	protected void saveNormalError(NormalErrorException exception) {
		// This replaces the microtran's error lists with the exception's own collections rather
		// than merging them.
		_microtran.setErrorMessages(exception.getErrorMessages());
		_microtran.setErrorReferences(exception.getErrorReferences());
	}

    /**
     * Redirect to the specified subpage of the current page.
     *
     */
    protected void redirectToSubPage (String subPage)
    	throws RedirectException
    {
    	// No page action and no after-completion or after-abortion actions are recorded.
    	redirectToSubPage(subPage, null, null, null);
    }
    
    /**
     * Redirect to the specified subpage of the current page with
     * the specified action relative to this subpage.
     */
    protected void redirectToSubPage(String subPage, String pageAction,
    	String afterCompletionAction, String afterAbortionAction)
    	throws RedirectException
    {
    	// Create the URL forwarding
		HTTPURL url = getURLForPage(subPage, pageAction);
		// Progress to next step
		_microtran.progress();
		// encodeURL runs after progress(), so the reference is taken from the advanced microtran.
		// The current request URL is then stored as the parent to return to.
		_microtran.encodeURL(url);
		// initialize the first page stage
		_microtran.activateInitialStageForPage(subPage);
		// Set the parent page so we know where to get back to
		_microtran.addToParentPageHistory(
			getRequestURL(), afterCompletionAction, afterAbortionAction);
    	// This method never returns normally. Every path ends by throwing the redirect.
    	throw new RedirectException(url);
    }
    
    /**
     * Return to the parent page of the current subpage.
     */
    protected final void returnFromSubPage() throws RedirectException {
		// As in redirectToSubPage, progress() comes before encodeURL, so the parent URL carries
		// the advanced state.
		HTTPURL parentPageURL =
			_microtran.getAfterCompletionParentPageURL(true);
		//
		// Progress to next stage
		//
		_microtran.progress();
		_microtran.encodeURL(parentPageURL);
		throw new RedirectException(parentPageURL);
    }
    
    /**
     * Abort the current subpage and return to its parent page.
     */
    protected final void abortSubPage() throws RedirectException {
		HTTPURL parentPageURL =
			_microtran.getAfterAbortionParentPageURL(true);
		//
		// Progress to next stage
		//
		_microtran.progress();
		_microtran.encodeURL(parentPageURL);
		throw new RedirectException(parentPageURL);
    }
    
    /**
     * Finish the microtran and redirect to its after completion URL.
     */
    protected final void returnFromMicrotran() throws RedirectException {
		// The start page fallback is built through getURLForPage, so it carries this microtran's
		// reference. It is built before the microtran is finished.
		HTTPURL afterCompletionURL = _microtran.getAfterCompletionURL();
		MicrotranContainer container = getMicrotranContainer();
		// If no afterCompletionURL has been set, we redirect to the
		// start page
		if (afterCompletionURL == null) {
			HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
			afterCompletionURL = getURLForPage(deployer.getStartPage());
		}
		// finish microtran
		container.finishMicrotran(_microtran);
		throw new RedirectException(afterCompletionURL);
    }
    
    /**
     * Finish the microtran and redirect to its after abortion URL.
     */
    protected final void abortMicrotran() throws RedirectException {
		HTTPURL afterAbortionURL = _microtran.getAfterAbortionURL();
		MicrotranContainer container = getMicrotranContainer();
		// If no afterAbortionURL has been set, we redirect to the
		// start page
		if (afterAbortionURL == null) {
			HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
			afterAbortionURL = getURLForPage(deployer.getStartPage());
		}
		// finish microtran
		container.finishMicrotran(_microtran);
		throw new RedirectException(afterAbortionURL);
    }
    
	/**
	 * Return the currently valid header view.
	 *
	 * @return HeaderView Header view page
	 */
	protected HeaderView getHeaderView() {
		// A new view is created and has the header manipulator installed on every call.
		HeaderView view = new HeaderView();
		installHeaderManipulator(view);
		return view;
	}
}
