package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.Localizing;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 *
 * <p>
 * For each <i>sub view</i> which is implemented by a <i>JSP</i>, this super class must be
 * instantiated.  Each concrete class must be included into a <i>JSP</i> which represents the
 * appropriate <a href="View.html">view</a>.
 * <p>
 * The <i>JSP</i> which includes the concrete class, passes its own reference to a <a
 * href="View.html">view</a> into it.  That view is an enclosing view for the <i>JSP</i> view,
 * represented by the includedJSP view.
 */
public abstract class JSPView implements Localizing, HttpJspPage {
	
	// init parameters -----------------------------------------------------------------------------
	
	/**
	 * @shared
	 */
	private ServletConfig _config;
	
	/**
	 * @shared
	 */
	private HttpServletRequest _request;
	
	/**
	 * The reference to the <i>model</i> of a <a href="View.html">view</a>.
	 * @shared
	 * @variation direction => the enclosed view recieves the reference to the corresponding
	 * enclosing view.
	 */
	private View _view;
	
	// public instance methods ---------------------------------------------------------------------
	
	/**
	 * @return  View  <i>The model</i> of a view, which encloses the JSPView object.
	 */
	public View getView() { return _view; }
	
	// protect. instance methods -------------------------------------------------------------------
	
	/**
	 * Sets a reference to the <i>model</i> represented by the enclosing view.
	 * @shared
	 * @variation direction => the enclosing view sets the reference to the corresponding enclosed
	 * view.
	 */
	protected void setView(View view) { _view = view; }

	
	// public instance methods ---------------------------------------------------------------------
	
	/**
	 * Performs the actual request processing of this view.
	 * @shared
	 * @variation direction => the enclosing view sets the reference to the JSPView before the
	 * processing starts.
	 */
	public synchronized void service(ServletRequest request, ServletResponse response)
		throws ServletException, IOException {
			
		// The including page must put the enclosing View into the "view" request attribute before
		// dispatching here; without it rendering stops with an InternalImplementationError.
		View myView = (View) request.getAttribute("view");
		// The request is stored before the view check so getImageURL can use it while the page
		// renders.
		_request = (HttpServletRequest) request;
		if (myView != null) {
			// The view has to be set before _jspService runs, because the localizing helpers call
			// getView() during rendering.
			setView(myView);
			_jspService((HttpServletRequest)request, (HttpServletResponse)response);
		} else {
			throw new InternalImplementationError(
				this, "request must contain a reference to the view");
		}
		
	}
	
	// public instance methods ---------------------------------------------------------------------
	
	/**
	 * Destroys the processing of this view.  That is implemented by
	 * {@link #jspDestroy jspDestroy}.
	 */
	public final void destroy() { jspDestroy(); }
	
	/**
	 * @return  ServletConfig  Configuration information for the jsp implementation communicates
	 *                         with the application server.
	 * @see #init
	 */
	public final ServletConfig getServletConfig() { return _config; }
	
	/**
	 * Returns information about this servlet, which is always empty.
	 */
	public final String getServletInfo() { return ""; }
	
	/**
	 * Starts this servlet with the given configuration (<code>config</code>).  This message is
	 * split into a general part for starting a servlet and into a specific part for starting a
	 * specific view.
	 * @param config  Configuration information for the interaction with the application server.
	 * @see #jspInit
	 */
	public void init(ServletConfig config) {
		// The configuration is stored before jspInit, so subclass init code can already call
		// getServletConfig().
		_config = config;
		jspInit();
	}
	
	/**
	 * Specific initialisation for a concrete view.  Implementation is optional.
	 * @see #init
	 */
	public void jspInit() {}
	
	/**
	 * Specific destuction for a concrete view.  Implementation is optional.
	 * @see #destroy
	 */
	public void jspDestroy() {}
	
	// public instance methods ---------------------------------------------------------------------
	
	/**
	 * Calls {@link Localizer#getLocalizedString Localizer.getLocalizedString} with the correct
	 * <code>Localizer</code> (which is provided by the enclosing view) and with this
	 * <code>Localizing</code> as <i>context</i> parameter.
	 */
	public String getLocalizedString(String key) {
		// These helpers work only while a request is being served, after service has set the view;
		// before that getView() is null.
		return getView().getLocalizer().getLocalizedString(key, this);
	}
	
	/**
	 * Calls {@link Localizer#getLocalizedString Localizer.getLocalizedString} with the correct
	 * <code>Localizer</code> (which is provided by the enclosing view) and with this
	 * <code>Localizing</code> as <i>context</i> parameter.
	 */
	public String getLocalizedString(String key, Object[] params) {
		return getView().getLocalizer().getLocalizedString(key, params, this);
	}
	
	/**
	 * Calls {@link Localizer#getLocalizedList Localizer.getLocalizeList} with the correct
	 * <code>Localizer</code> (which is provided by the enclosing view) and with this
	 * <code>Localizing</code> as <i>context</i> parameter.
	 */
	public List getLocalizedList(List keyList) {
		return getView().getLocalizer().getLocalizedList(keyList, this);
	}
	
	/**
	 * Calls {@link Localizer#getLocalizedList Localizer.getLocalizeList} with the correct
	 * <code>Localizer</code> (which is provided by the enclosing view) and with this
	 * <code>Localizing</code> as <i>context</i> parameter.
	 */
	public List getLocalizedList(List keyList, List paramsList) {
		return getView().getLocalizer().getLocalizedList(keyList, paramsList, this);
	}
	
	/**
	 * Uses the request from the most recent service call, so it is valid only during rendering.
	 */
	public HTTPURL getImageURL(String fileName) {
		return HtmlGUIUtils.getImageURL(fileName, _request);
	}
	
}
