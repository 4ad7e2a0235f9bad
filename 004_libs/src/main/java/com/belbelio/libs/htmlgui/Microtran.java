package com.belbelio.libs.htmlgui;

import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.id.DefaultIdFactory;
import com.belbelio.libs.util.InternalImplementationError;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class <code>Microtran</code> supports the handling of multiple microtranxions. It gathers
 * all of the parameters related to a microtranxion.
 */
public final class Microtran {
	
	// const.
	private static final String KEY_PARENT_PAGE_URL = "parentPageUrl", 
								KEY_AFTER_COMPLETION_ACTION = "afterCompletionAction", 
								KEY_AFTER_ABORTION_ACTION = "afterAbortionAction";
	
	/**
	 * The key text is "errorMessage", singular, even though the constant name is plural.
	 */
	private static final String KEY_ERROR_MESSAGES = "errorMessage";
	private static final String KEY_ERROR_REFERENCES = "errorReferences";
	
	/**
	 * These two names are the URL parameters written by encodeURL.
	 */
	public static final String KEY_MICROTRAN_ID = "microtranId";
	public static final String KEY_MICROTRAN_STEP = "microtranStep";
	private static final String JSP_SUFFIX = ".jsp";
		
	// instance vars. ------------------------------------------------------------------------------
	
	private String id;
		
	/**
	 * General attribute store. The error list and the error reference map are kept in it under
	 * reserved keys.
	 */
	private Map attributes;
	
	/**
	 * Pages visited in this microtran, newest on top. Only available in single commit mode.
	 */
	private Stack pageHistory;
		
	/**
	 * Parent pages in nested order, newest on top. Each entry is a map holding the URL and the two
	 * actions.
	 */
	private Stack parentPageHistory;
	
	private HTTPURL afterAbortionURL;
		
	private HTTPURL afterCompletionURL;
		
	private HTTPURL currentPageURL;
		
	/**
	 * Starts at 0 and is increased only by progress(). Step 0 is the only point at which
	 * redirectToMicrotran is allowed.
	 */
	private long currentStep;
	
	private String startPage;
		
	private boolean isSingleCommitMicrotran;
	
	/**
	 * Maps a page name without ".jsp" to whether that page is still in its initial stage.
	 */
	private HashMap initialStageMap;
	
	private boolean isValid;
	
	private static Log _log = LogFactory.getLog(Microtran.class);
	
	// constructor  --------------------------------------------------------------------------------
	
	/**
	 * Creates a new <code>Microtran</code> object starting at <code>startPage</code>.
	 */
	public Microtran(String startPage, String afterCompletionURL, String afterAbortionURL)
		throws InvalidParameterException {
		// The string URLs are turned into HTTPURLs before delegating, so an invalid URL throws
		// before any state is created.
		this(startPage, new HTTPURL(afterCompletionURL), new HTTPURL(afterAbortionURL));
	}
	
	/**
	 * Creates a new <code>Microtran</code> object starting at <code>startPage</code>.
	 */
	public Microtran(String startPage, HTTPURL afterCompletionURL, HTTPURL afterAbortionURL) {
		
		this.startPage = startPage;
		// Each microtran receives a fresh id from the default id factory. The id is sent with
		// every encoded URL.
		this.id = DefaultIdFactory.factory.createId().toString();
		this.currentStep = 0;
		this.attributes = new HashMap();
		
		this.afterAbortionURL = afterAbortionURL;
		this.afterCompletionURL = afterCompletionURL;
		this.currentPageURL = null;
		
		this.isSingleCommitMicrotran = true;
		this.pageHistory = new Stack();
		this.parentPageHistory = new Stack();
		this.initialStageMap = new HashMap();
		
		this.isValid = true;
		
		// The start page is marked as being in its initial stage when the microtran is created.
		this.activateInitialStageForPage(startPage);
		
		// The error attributes are filled in here, so the getters do not return null unless
		// something later replaces or removes them.
		this.setAttribute(KEY_ERROR_MESSAGES, new Vector(0));
		this.setAttribute(KEY_ERROR_REFERENCES, new HashMap());
	}
	
	// public  methods -----------------------------------------------------------------------------
	
	/**
	 * Returns the id of this microtran.
	 */
	public String getId() { return id; }
	
	/**
	 * Returns the current step of this microtran.
	 */
	public long getCurrentStep() { return currentStep; }
	
	/**
	 * Returns the URL of the current page.
	 */
	public HTTPURL getCurrentPageURL() { return currentPageURL; }

	/**
	 * Sets the URL of the current page to <code>url</code>.
	 */
	public void setCurrentPageURL(HTTPURL url) { currentPageURL = url; }
	
	/**
	 * @return  HTTPURL  The after completion URL associated with the microtran.
	 */
	public HTTPURL getAfterCompletionURL() { return afterCompletionURL; }

	/**
	 * @return  HTTPURL  The after abortion URL associated with the microtran.
	 */
	public HTTPURL getAfterAbortionURL() { return afterAbortionURL; }

	
	/**
	 * Sets the after completion URL associated with the microtran.
	 */
	public void setAfterCompletionURL(HTTPURL url) { afterCompletionURL = url; }

	/**
	 * @param url  The after abortion URL associated with the microtran.
	 */
	public void setAfterAbortionURL(HTTPURL url) { afterAbortionURL = url; }
	
	/**
	 * @ignore
	 */
	public boolean isSingleCommitMicrotran() { return isSingleCommitMicrotran; }
	
	/**
	 * @ignore
	 */
	public void setIsSingleCommitMicrotran(boolean state) { isSingleCommitMicrotran = state; }
	
	/** 
	 * Normalizes a page name by removing a trailing '.jsp'.
	 */
	private String trimPageName(String pageName) {
		
		// Example: "edit.jsp" becomes "edit", while "edit" stays as it is. This way both spellings
		// refer to the same map entry.
		if (pageName.endsWith(JSP_SUFFIX)) {
			pageName = pageName.substring(0, pageName.lastIndexOf("."));
		}
		
		return pageName;
	}
	
	/**
	 * Returns <code>true</code> if the specified page is in its initial processing stage.
	 * A page that has not been seen yet is activated by this call and therefore
	 * reported as being in its initial stage.
	 * <p>
	 * <b>Caution:</b> Pages which are targets of <code>StatefulPage.forwardTo</code> or
	 * <code>StatefulPage.withHTTPURLForward</code> must be explicitly activated by calling
	 * <code>isInInitialStageForPage(<em>target page</em>)</code> before redirecting.
	 */
	public boolean isInInitialStageForPage(String pageName) {
		
			// A null pageName raises a NullPointerException inside trimPageName.
			pageName = trimPageName(pageName);
		
		Boolean isInInitialStage = (Boolean)initialStageMap.get(pageName);
		
		// Always activate the stage
		if (isInInitialStage == null) {
			// If the page is not in the map yet, this lookup stores it as TRUE, so the query
			// itself changes state.
			this.activateInitialStageForPage(pageName);
			isInInitialStage = (Boolean)initialStageMap.get(pageName);
		}
			return isInInitialStage.booleanValue();
	}
	
	
	/**
	 * Activates the initial stage for the specified page to be valid again. During 
	 * instance creation the start page is activated for use.
	 * @see #isInInitialStageForPage(String)
	 */
	public void activateInitialStageForPage(String pageName) {
		initialStageMap.put(trimPageName(pageName), Boolean.TRUE);
	}
	
	/**
	 * Terminates the initial stage for the specified page.
	 * @see #isInInitialStageForPage(String)
	 */
	public void terminateInitialStageForPage(String pageName) {
		initialStageMap.put(trimPageName(pageName), Boolean.FALSE);
	}
	
	/**
	 * Returns <code>true</code> if <code>step</code> is the current step.
	 */
	public boolean isCorrectStep(long step) {
		return (step == currentStep);
	}
	
	/**
	 * Associates <code>value</code> with <code>key</code> in the microtran.
	 */
	public void setAttribute(String key, Object value) { attributes.put(key, value); }
	
	/**
	 * Associates <code>value</code> with <code>key</code> in the microtran if the
	 * value is not already set.
	 */
	public void setAttributeIfUninitialized(String key, Object value) {
		// A key that is present but mapped to null counts as uninitialized and is overwritten.
		if (attributes.get(key) == null) {
			attributes.put(key, value);
		}
	}
	
	/**
	 * Returns the value associated with <code>key</code> within microtran or
	 * <code>null</code> if no value is associated with <code>key</code>.
	 */
	public Object getAttribute(String key) { return attributes.get(key); }

	/**
	 * Returns the value in microtran context associated with <code>key</code>. 
	 * If no value is associated with <code>key</code> or the associated value is 
	 * <code>null</code> <code>defaultValue</code> is returned.
	 */
	public Object getAttribute(String key, Object defaultValue) {
		Object value = attributes.get(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Removes the association with <code>key</code> in the microtran.
	 */
	public void removeAttribute(String key) { attributes.remove(key); }

	/**
	 * Stores the complete attribute <code>Map</code> inside the microtran.
	 */
	public void setAttributes(Map attributes) { this.attributes = attributes; }
	
	/**
	 * Returns <code>List</code> of errors contained by microtran.
	 */
	public List getErrorMessages() { return (List)getAttribute(KEY_ERROR_MESSAGES); }
	
	/**
	 * Returns <code>Map</code> of error references contained by microtran.
	 */
	public Map getErrorReferences() {
		return (Map) getAttribute(KEY_ERROR_REFERENCES);
	}
	
	/**
	 * Replaces all errors contained within microtran.
	 */
	public void setErrorMessages(List errorMessages) {
		setAttribute(KEY_ERROR_MESSAGES, errorMessages);
	}
	
	/**
	 * Replaces all microtran error references within microtran.
	 */
	public void setErrorReferences(Map errorReferences) {
		setAttribute(KEY_ERROR_REFERENCES, errorReferences);
	}
	
	/**
	 * Removes all errors contained by microtran.
	 */
	public void unregisterErrors() {
		setAttribute(KEY_ERROR_MESSAGES, new Vector(0));
		setAttribute(KEY_ERROR_REFERENCES, new HashMap());
	}
	
	/**
	 * Advances the microtran to the next step.
	 */
	public void progress() { currentStep++; }
	
	/**
	 * Adds given page to the page history.
	 */
	public void addToPageHistory(HTTPURL url) {
		if (isSingleCommitMicrotran) {
			// Null can be pushed, for example when addToPageHistory() is called before
			// setCurrentPageURL.
			pageHistory.push(url);
		} else {
			throw new InternalImplementationError(this,
				"page history not supported by multiple commit microtrans");
		}
	}
	
	/**
	 * Adds current page URL to the page history.
	 */
	public void addToPageHistory() { addToPageHistory(this.currentPageURL); }
	
	/**
	 * Removes last page from the page history and returns it.
	 * Returns <code>null</code> if the page history has no more entries.
	 */
	public HTTPURL removeFromPageHistory() {
		// An empty history gives null, while multiple commit mode throws. Callers must handle both
		// outcomes.
		if (isSingleCommitMicrotran) {
			if (!pageHistory.isEmpty()) {
				return (HTTPURL)pageHistory.pop();
			}
		} else {
			throw new InternalImplementationError(this,
				"page history not supported by multiple commit microtrans");
		}
		return null;
	}
	
	/**
	 * Encodes given <code>url</code> with microtran information.
	 */
	public void encodeURL(HTTPURL url) {
		// Adds both the id and the current step, so requests can be matched to this microtran and
		// to its step.
		url.setValueForParameter(KEY_MICROTRAN_ID, this.getId());
		url.setValueForParameter(KEY_MICROTRAN_STEP, String.valueOf(this.getCurrentStep()));
	}
	
	/**
	 * Redirects the user to the given microtran.
	 */
	public void redirectToMicrotran(HttpServletRequest request, 
		HttpServletResponse response) throws IOException {
		
		// Only allowed before the first progress(). Once started, the microtran cannot be
		// redirected to its start again.
		if (this.getCurrentStep() == 0) {
			HTTPURL redirectURL = HtmlGUIUtils.urlForPage(startPage, request);
			
			this.encodeURL(redirectURL);
			String redirectURLString = redirectURL.toRedirectURLString(response);
			_log.debug("redirect to URL: " + redirectURLString);
			HttpUtil.sendRedirect(response, redirectURLString);
		} else {
			throw new InternalImplementationError(this, 
				"microtran with id " + this.getId() + " has been already started");
		}
	}
	
	/**
	 * Adds a new parent page for the microtran. This parent page will be returned by
	 * <code>getAfterCompletionParentPageURL()</code> and
	 * <code>getAfterAbortionParentPageURL()</code> respectively.
	 */
	public void addToParentPageHistory(HTTPURL parentPage, String afterCompletionAction,
		String afterAbortionAction) {
		HashMap parentPageSpec = new HashMap();
		
		parentPageSpec.put(KEY_PARENT_PAGE_URL, parentPage);
		parentPageSpec.put(KEY_AFTER_COMPLETION_ACTION, afterCompletionAction);
		parentPageSpec.put(KEY_AFTER_ABORTION_ACTION, afterAbortionAction);
		
		parentPageHistory.push(parentPageSpec);
	}
	
	/**
	 * Checks if there is somethings in the parent pages history.
	 */
	public boolean hasParentPage() { return !parentPageHistory.isEmpty(); } 
	
	/*
	 * Returns a URL to the parent page specified by the action key.
	 * If the <code>remove<code> parameter is <code>true</code> the topmost
	 * parent page will be removed from the micortran. Thus, recursive calls of
	 * this method result in subsequent results from the parent page history.
	 */
	private HTTPURL getParentPageURL(String pageAction, boolean remove) {
		// With an empty parent history this returns null, whatever the remove flag is.
		if (!parentPageHistory.isEmpty()) {
			
			HashMap parentPageSpec;
			
			if (remove) {
				parentPageSpec = (HashMap)parentPageHistory.pop();
			}
			else {
				parentPageSpec = (HashMap)parentPageHistory.peek();
			}
			
			HTTPURL url = (HTTPURL)parentPageSpec.get(KEY_PARENT_PAGE_URL);
			
			// Modifies the stored URL object in place, so a peeked URL carries the last action
			// that was set on it. The action may be null.
			url.setValueForParameter("pageAction", (String)parentPageSpec.get(pageAction));
			
			return url;
		}
		return null;
	}
	
	/**
	 * Returns an URL to the parent page that has to be processed after a miktran 
	 * completion like a micortran commit.
	 * If the <code>remove<code> parameter is <code>true</code> the topmost
	 * parent page will be removed from the micortran. Thus, recursive calls of
	 * this method result in subsequent results from the parent page history.
	 */
	public HTTPURL getAfterCompletionParentPageURL(boolean remove) {
		return getParentPageURL(KEY_AFTER_COMPLETION_ACTION, remove);
	}
	
	/**
	 * Returns an URL to the parent page that has to be processed after a miktran abort.
	 * If the <code>remove<code> parameter is <code>true</code> the topmost
	 * parent page will be removed from the micortran. Thus, recursive calls of
	 * this method result in subsequent results from the parent page history.
	 */
	public HTTPURL getAfterAbortionParentPageURL(boolean remove) {
		return getParentPageURL(KEY_AFTER_ABORTION_ACTION, remove);
	}
	
	/**
	 * This flag is only stored; nothing in this class reads it to change behaviour.
	 */
	public boolean isValid() { 
		return this.isValid; 
	}
	
	public void setIsValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	/**
	 * Returns a string representation of the object.
	 */
	public String toString() {
		return "{ startPage = " + startPage + ", "
			+ "id = " + id + ", "
			+ "currentStep = " + currentStep + ", "
			+ "afterAbortionURL = " + afterAbortionURL + ", "
			+ "afterCompletionURL = " + afterCompletionURL + ", "
			+ "currentPageURL = " + currentPageURL + ", "
			+ "isSingleCommitMicrotran = " + isSingleCommitMicrotran + ", "
			+ "pageHistory = " + pageHistory + ", "
			+ "parentPageHistory = " + parentPageHistory + ", "
			+ "initialStageMap  = " + initialStageMap + ", "
			+ "isValid = " + isValid + ", "
			+ "attributes = " + attributes + "}";
	}
		
}
