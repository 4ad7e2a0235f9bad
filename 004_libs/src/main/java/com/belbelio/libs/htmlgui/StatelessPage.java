package com.belbelio.libs.htmlgui;

import com.belbelio.libs.base64.Base64Util;
import com.belbelio.libs.htmlgui.views.InternalErrorPageServlet;
import com.belbelio.libs.http.HelpFilter;
import com.belbelio.libs.http.HttpUtil;
import com.belbelio.libs.id.DefaultIdFactory;
import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.HttpJspPage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ecs.html.Input;

/**
 * <p>This class is a HTTP servlet that handles requests by post, get or head.
 * It is intended to be used as a superclass for JSP pages, that means the pages are
 * written in JSP. But there is also a standard way to use this servlet class via
 * register event handler methods. For more information see {@link com.belbelio.libs.htmlgui.EventPage}.
 *
 * <p>Sub classes should override the methods {@link #initSession()},
 * {@link #initPage()}, {@link #actionDefaultPage()} and
 * {@link #actionSubmitButton()}.  {@link #actionDefaultPage()} and
 * {@link #actionSubmitButton()} represent actions carried out for
 * {@link #PAGE_ACTION_DEFAULT_PAGE} and {@link #PAGE_ACTION_SUBMIT}. Calling
 * functions like {@link #dispatchAction(String)} is not recommended, since
 * those functions include more than just dispatching the requating action!
 *
 * <p>In addition to {@link #getParameter(String)}, the following special keys
 * are supported:
 * <dl>
 *  <li>copyrightMessage: Html text about the copyright of the application. The
 *    message is located at a different location everthing is rebuilt.</li>
 * </dl>
 */

/*******************************************************************************
 *  P r o g r a m m   P u r p o s e : Abstract super class of JSP pages.
 ******************************************************************************/

public abstract class StatelessPage extends View implements HttpJspPage, HasSorter {

	/** Logger for the class. */
	public static Log _log = LogFactory.getLog(StatelessPage.class);

	public static final String CONFIG_SERVLET_PATH_KEY = "config-servlet-path";

	private static final String KEY_HEADER_EXPIRES = "Expires";
	/** Key to get the copyright message from the HTML templates  */

	protected static final String KEY_COPYRIGHT_MESSAGE = "copyrightMessage";

	// private constants
	private static final String KEY_MICROTRAN_CONTAINER =
			"microtranContainer";
	private static final String KEY_APP_INITIALIZER =
			"com.belbelio.libs.htmlgui.appInitializer";
	private static final String KEY_APP_INITIALIZER_FACTORY =
			"com.belbelio.libs.htmlgui.appInitializerFactory";
	private static final String KEY_APP_AUTHENTICATION_METHOD =
			"com.belbelio.libs.htmlgui.authenticationMethod";
	private static final String KEY_APP_AUTHENTICATION_REALM =
			"com.belbelio.libs.htmlgui.authenticationRealm";
	private static final String KEY_ERROR_MESSAGES = "errorMessages";
	private static final String KEY_ERROR_REFERENCES = "errorReferences";

	/**
	 * Use this constant to specify the page action parameter. {@link
	 * #getFormField} generates HTML code to put this variable into a form.
	 * Typically, the page action parameter indicates whether the default or a
	 * submit button action shall be executed.
	 */
	public static final String KEY_PAGE_ACTION = "pageAction";
	protected static final String KEY_FATAL_ERROR_ID = "errorId";
	protected static final String KEY_FATAL_ERROR_MESSAGE = "fatalErrorMessage";
	protected static final String KEY_FATAL_ERROR_CAUSE = "fatalErrorCause";
	protected static final String KEY_FATAL_ERROR_CONTINUATION_URL = "continuationURL";

	/**
	 * This parameter value indicates that {@link #actionDefaultPage()}
	 * shall be invoked. By default, {@link #actionDefaultPage()} just
	 * calls {@link #initDisplayFrames()}.  Hence — in most cases —
	 * {@link #actionDefaultPage()} is only called in the first call of a page.
	 */
	protected static final String PAGE_ACTION_DEFAULT_PAGE =
			"defaultPageAction";

	/**
	 * This parameter value indicates that {@link #actionSubmitButton} shall be
	 * invoked.  {@link #actionSubmitButton} may either be called directly or
	 * indirectly. Indirectly, it is invoked when a submit button is pressed.
	 */
	public static final String PAGE_ACTION_SUBMIT = "submitAction";

	/**
	 * This postfix is used for submit button parameter for HTML image buttons.
	 */
	private static final String EXTENSION_IMAGE_BUTTON =
			".x";

	/**
	 * the view id to access the header view.
	 */
	public static final String VIEW_HEADER = "viewHeader";

	/**
	 * the view id to access the footer view.
	 */
	public static final String VIEW_FOOTER = "viewFooter";

	/**
	 * key value for basic authentication.
	 */
	private static final String KEY_AUTHENTICATION_BASIC = "basic";

	/**
	 * user interface
	 */
	private static final String LCL_UNKNOWN_PAGE_ACTION =
			"unknown_page_action";
	/**
	 * user interface
	 */
	protected static final String LCL_UNKNOWN_SUBMIT_BUTTON =
			"unknown_submit_button";
	/**
	 * user interface
	 */
	protected static final String LCL_REDIRECTING_YOU_WITHIN_3_SECONDS =
			"redirecting_you_within_3_seconds";
	/**
	 * user interface
	 */
	protected static final String LCL_START_PAGE = "start_page";
	/**
	 * user interface
	 */
	protected static final String LCL_PLEASE_USE_THE_LINK =
			"please_use_the_link";

	// instance variables
	private HttpServletRequest _request;
	/**
	 * Use rarely ... {@link HTTPURL} offers a more comfortable interface.
	 */
	protected HttpServletResponse _response;
	private ServletConfig _config;
	/**
	 * Use rarely ... {@link SessionData} offers a more comfortable interface.
	 */
	protected HttpSession _session;
	private boolean _mustInvalidate = false;
	private boolean _hasHandledSubmitButton;
	private RequestParameters _parameters;
	/** A single application instance. */
	private static AppInitializer _appInitializer;

	protected void resetInstance() {
		super.resetInstance();
		_parameters = null;
		_hasHandledSubmitButton = false;
		_mustInvalidate = false;
		_session = null;
		_response = null;
		_request = null;
	}

	/**
	 * Return the model.
	 */
	public final SystemInfo getSystemInfo() {
		return SystemInfo.getInstance(getSessionData());
	}

	/**
	 * Get the current user login.
	 */
	public final String getLogin() {
		return getSystemInfo().getLogin();
	}

	/**
	 * Return the HTTP request's URL. See class <tt>HTTPURL</tt>.
	 */
	protected final HTTPURL getRequestURL() {
		return new HTTPURL(_request);
	}

	/**
	 * The servlet info.
	 */
	public final String getServletInfo() {
		return "";
	}

	/**
	 * The servlet initialization.
	 */
	public void init(ServletConfig config) throws ServletException {
		_config = config;
		jspInit();
		initAppInitializer();
	}

	/**
	 * A SessionData is created at most once per HTTP session; later requests reuse the stored
	 * instance.
	 */
	private void initSessionData() {
		if (getSessionData() == null) {
			new SessionData().storeInSession(_session);
		}
	}

	/**
	 * The AppInitializer is created once per servlet context. The first page to initialize stores
	 * it as a context attribute, and later pages skip creation. The static _appInitializer is
	 * assigned only on that first creation.
	 */
	private void initAppInitializer() throws ServletException {
		ServletContext context = _config.getServletContext();
		// register an AppInitializer
		if (context.getAttribute(KEY_APP_INITIALIZER) == null) {
			// the AppInitializer is not yet in the capsule
			String factoryClassName =
					context.getInitParameter(KEY_APP_INITIALIZER_FACTORY);

			// A missing factory parameter stops servlet initialization, because service() calls
			// _appInitializer on every request.
			if (factoryClassName == null) {
				throw new ServletException("missing context parameter '"
						+ KEY_APP_INITIALIZER_FACTORY + "'");
			}
			else {
				try {
					Class factoryClass = Class.forName(factoryClassName);
					AppInitializerFactory factory = (AppInitializerFactory)
							factoryClass.newInstance();
					_appInitializer = factory.getAppInitializer();
					_appInitializer.initializeApplication(context);
					context.setAttribute(KEY_APP_INITIALIZER, _appInitializer);
				}
				catch (Exception exception) {
					throw new ServletException(exception);
				}
			}
		}
	}

	/**
	 * Forwards to method {@link #jspDestroy}.
	 */
	public final void destroy() {
		jspDestroy();
	}

	/**
	 * Returns this pages <code>ServletConfig</code> object.
	 */
	public final ServletConfig getServletConfig() {
		return _config;
	}

	/**
	 * Returns a BufferedReader containing body of the request.
	 */
	public final BufferedReader getBodyReader()
	throws IOException {
		return _request.getReader();
	}

	/**
	 * Return an InputStream object for reading data from the body
	 * of the current request.
	 */
	public final ServletInputStream getBodyInputStream()
	throws IOException {
		return _request.getInputStream();
	}

	/**
	 * Returns the Character Encoding used by the data in the body
	 * of the current request.
	 */
	public final String getCharacterEncoding() {
		return _request.getCharacterEncoding();
	}

	/**
	 * Return the length of the body of the current request.
	 */
	public final int getBodyLength() {
		return _request.getContentLength();
	}

	/**
	 * The main entry for handling HTTP requests.
	 */
	public final synchronized void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException {
		// Instances are shared across requests, so they are served one at a time and every
		// per-request field is cleared first; nothing from the previous request may leak into this
		// one.
		resetInstance();
		_request = (HttpServletRequest) req;
		_response = (HttpServletResponse) res;
		// getServletConfig() returns the _config set in init(), so this assignment keeps the value
		// and does not read anything from the request.
		_config = getServletConfig();

		_log.debug("Received request from browser. "
				+ "Session='" + _request.getSession(true).getId() +
				"', "
				+ "thread='" + Thread.currentThread().getName() +
				"', " +
				"request URI=' "
				+ _request.getRequestURI() + "', "
				+ "query string ='" + _request.getQueryString() + "'");
		try {
			_session = _request.getSession(true);
			initSessionData();
			// disable browser cache
			_response.setDateHeader(KEY_HEADER_EXPIRES, 0);
			try {
				// The order matters. Sub views are reset before anything registers one. The
				// session and SystemInfo exist before parameters are read. Parameters exist before
				// initPage and dispatchAction consult them. Output is produced only after the
				// action has run.
				initInstanceVariables();
				_appInitializer.requestReceived(this, _request, _config);
				initSession();
				initParameters();
				initPage();
				dispatchAction();
				generateOutput();
				// The session is invalidated only after output is generated, because the JSP still
				// reads session data while rendering.
				if (_mustInvalidate) {
					_session.invalidate();
				}
			}
			catch (AuthenticationRequiredException exception) {
				sendUnauthorized(_response);
			}
			catch (XMLAPIAuthenticationException exception) {
				sendUnauthorized(_response);
			}
			catch (StartMicrotranException exception) {
				redirectToMicrotran(exception.getMicrotran());
			}
			catch (RedirectException exception) {
				redirectToURL(exception.getRedirectURL(),
						exception.getWantSessionIdInURL());
			}
			catch (FatalErrorException exception) {
				redirectToFatalErrorPage(exception, _request, _response, getLocalizer());
			}
			catch (ServletException exception) {
				Throwable rootCause = exception.getRootCause();
				if (rootCause instanceof com.belbelio.libs.htmlgui.FatalErrorException) {
					_log.fatal("FatalErrorException: " + rootCause.getMessage());
					redirectToFatalErrorPage((FatalErrorException) rootCause,
							_request, _response, getLocalizer());
				}
				else {
					throw exception;
				}
			}
		}
		catch (Throwable t) {
			// An internal error page must not redirect to itself. It rethrows to the container, so
			// a failing error page cannot loop.
			if (isInternalErrorPage()) {
				_log.fatal("Caught unhandled exception.", t);
				if (t instanceof ServletException) {
					throw ((ServletException) t);
				}
				else {
					throw new ServletException(t);
				}
			}
			else { // this page is not an internal error page itself,
				   // so send back the internal error page to the browser.
				_log.error("About to redirect to error page for exception", t);
				redirectToInternalErrorPage(t, _request, _response, getLocalizer());
			}
		}
		finally {
			// getSession(false): a session invalidated by the page is not created again after
			// the response has been sent.
			_log.debug("Request has been handled.  "
					+ "Session='" + (_request.getSession(false) == null ? null
							: _request.getSession(false).getId()) +
					"', "
					+ "thread='" + Thread.currentThread().getName() +
					"'");
		}
	}

	/**
	 * Generates the page output by calling <code>_jspService</code>.
	 */
	public void generateOutput()
	throws ServletException, IOException {
		_jspService(_request, _response);
	}

	/**
	 * Called by Servlet spec method <code>init</code> of HtmlGUI pages in
	 * order to initialize page specific resources. This HtmlGUI
	 * <code>init()</code> cannot be overridden by JSP pages. Code could be
	 * placed within the JSP declaration and should override this method there:
	 * <BLOCKQUOTE><PRE>
	 * &lt;%! public void jspInit() {
	 * ...
	 * }
	 * %></PRE></BLOCKQUOTE>
	 *
	 * The main <code>init()</code> Servlet spec method is used by HtmlgUI and
	 * should not be overridden or used otherwise.
	 */
	public void jspInit() {
	}

	/**
	 * Called by Servlet spec method <code>destroy</code> of HtmlgUI pages in
	 * order to destroy page specific resources. This method should be
	 * overridden via jsp declarations with <code>public void jspDestroy() {...}
	 * </code>.
	 *
	 * The main <code>destroy()</code> Servlet spec method is used by HtmlGUI
	 * and should not be overridden or used otherwise.
	 */
	public void jspDestroy() {
	}

	/**
	 * The internal redirection to an error message page.
	 */
	public static void redirectToInternalErrorPage(Throwable t,
			HttpServletRequest request,
			HttpServletResponse response,
			Localizer localizer)
				throws ServletException, IOException {

		HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
		String occurrenceId = DefaultIdFactory.factory.createId().toString();
		HTTPURL internalErrorPageURL = HtmlGUIUtils.urlForPage(
				deployer.getInternalErrorPage(),
				request);

		_log.fatal("\n***\n*** Encountered an internal error with the occurrence id "
				+ occurrenceId + " :\n***\n" + StatelessPage.stackTraceToString(t));

		// The response is still uncommitted, so a redirect is possible. The throwable is parked in
		// the session under a fresh occurrence id, and the error page looks it up through the
		// errorId parameter.
		if (!response.isCommitted()) {
			HttpSession session = request.getSession(true);
			session.setAttribute(occurrenceId, t);
			internalErrorPageURL.setValueForParameter(
					KEY_FATAL_ERROR_ID, occurrenceId);
			HttpUtil.sendRedirect(response,
					internalErrorPageURL.toRedirectURLString(response));
		}
		else {
			InternalErrorPageServlet.writeInline(
					response.getWriter(),
					t,
					occurrenceId,
					request,
					localizer);
		}
	}

	/**
	 * Returns a localized error message for a
	 * given localizable exception.
	 *
	 * @return The localized message.
	 */
	public String getLocalizedErrorMessage(LocalizableException ex) {
		Localizer localizer = getSystemInfo().getLocalizer();
		return ex.getLocalizedMessage(localizer);
	}


	/**
	 * The internal redirection to the fatal error page. A fatal error causes
	 * that the current request cannot be handled successfully. The redirection
	 * transfers information as a hash map with the keys corresponding to the
	 * key parameters in <code>FatalErrorPage</code>, i.e. {@link
	 * #KEY_FATAL_ERROR_MESSAGE}, {@link #KEY_FATAL_ERROR_CAUSE}, {@link
	 * #KEY_FATAL_ERROR_CONTINUATION_URL}.
	 * <p>Fatal errors can only be reported if they {@link
	 * com.belbelio.libs.util.LocalizableException LocalizableExceptions}.
	 */
	public static void redirectToFatalErrorPage(com.belbelio.libs.htmlgui.FatalErrorException aException,
			HttpServletRequest request,
			HttpServletResponse response,
			Localizer localizer)
				throws ServletException, IOException {

		HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
		HTTPURL fatalErrorPageURL = HtmlGUIUtils.urlForPage(
				deployer.getFatalErrorPage(), request);
		String occurrenceId = DefaultIdFactory.factory.createId().toString();
		HashMap errorInfo = new HashMap();
		// The localized message decides the outcome. With a message, the user is redirected to the
		// fatal error page. Without one, the exception is rethrown to the container.
		String message = aException.getLocalizedMessage(localizer);

		// The cause is recorded in errorInfo even when there is no message, but in that case the
		// map is discarded.
		if (aException.getCause() != null) {
			errorInfo.put(KEY_FATAL_ERROR_CAUSE, aException.getCause());
		}
		if (message != null) {
			errorInfo.put(KEY_FATAL_ERROR_MESSAGE, message);
			if (aException.getContinuationURL() != null) {
				errorInfo.put(KEY_FATAL_ERROR_CONTINUATION_URL,
						aException.getContinuationURL());
			}
			if (_log.isFatalEnabled()) {
				String out =
						StatelessPage.stackTraceToString(aException);
				_log.fatal("***\n*** Encountered internal error with "
						+ "occurrence id " + occurrenceId + " : " + out);
			}
			HttpSession session = request.getSession(true);
			// The error details travel through the session under a one-off occurrence id rather
			// than in the URL; only the id is put on the redirect URL.
			session.setAttribute(occurrenceId, errorInfo);
			fatalErrorPageURL.setValueForParameter(
					KEY_FATAL_ERROR_ID, occurrenceId);
			HttpUtil.sendRedirect(response,
					fatalErrorPageURL.toRedirectURLString(response));
		}
		else {
			throw new ServletException(aException);
		}
	}


	/**
	 * This method attempts to retrieve the needed login data from the HTTP
	 * header and create the corresponding {@link SystemInfo} object. This is
	 * executed even if the current page's HtmlGUIServletPath does not provide
	 * any config data. If all goes right, the {@link SystemInfo} object will
	 * be authenticated. You may override this method.
	 *
	 * <p> This method may also be used to trigger additional tasks that
	 * need to be carried out on a regular basis. Carrying out these additional
	 * tasks even when the page does not provide any config data. For example,
	 * all microtrans of the system info are processed. Superflous or garbage
	 * microtrans are cleaned up.
	 *
	 * @throws FatalErrorException
	 *             if config data is missing.
	 */
	protected void initSession()
	throws FatalErrorException, AuthenticationRequiredException {
		initializeSystemInfo();
		performRepeatingTasks();
	}

	// deliver both the parameters from the context HashMap and from the
	// properties as they come from the properties file.
	private HashMap getConfigurationFromContext(ServletContext context) {
		Enumeration enumeration =
				context.getInitParameterNames();
		HashMap configuration = new HashMap();
		String key;

		while (enumeration.hasMoreElements()) {
			key = (String) enumeration.nextElement();
			configuration.put(key, context.getInitParameter(key));
		}
		// now add whatever is used in the "properties" file.
		configuration.putAll(Application.getInstance().getConfig());
		return configuration;
	}

	/**
	 * Determine whether the "basic authentication" option is set
	 * in the web.xml context parameters.
	 *
	 * @return True, if basic authentication has been selected; false, otherwise.
	 */
	public boolean basicAuthenticationSelected() {
		String authenticationMethod = _config.getServletContext().
				getInitParameter(KEY_APP_AUTHENTICATION_METHOD);
		return KEY_AUTHENTICATION_BASIC.equals(authenticationMethod);
	}

	/**
	 * Check for the "single signon via http header mechanism".
	 *
	 * @throws FatalErrorException in case of corrupt configuration.
	 */
	protected void ssoAuthentication()
	throws FatalErrorException {
		// getRemoteUser() is non-null only when the container or a front end has already
		// authenticated the user. No password is checked here.
		String login = _request.getRemoteUser();
		if (login != null) {
			SystemInfo systemInfo = getSystemInfo();
			// Authentication happens once per session. An already authenticated SystemInfo is kept
			// even if the remote user differs.
			if (!systemInfo.isAuthenticated()) {
				try {
					systemInfo.setLogin(login);
					systemInfo.setSessionId(getSessionId());
					systemInfo.authenticate(_session);
					systemInfo.initUserData(_session);
					_log.info("[sso auth] User authenticated: " + login);
				}
				catch (XMLAPIAuthenticationException e) {
					_log.warn("[sso auth] The user '" + login +
							"' given in the request does not exist.");
				}
			}
		}

	}

	/**
	 * Check for basic authentication and, if present and the system information does
	 * not carry this authentication yet, create the system information used
	 * during the current HTTP session.
	 *
	 * @throws FatalErrorException in case of corrupt configuration.
	 */
	protected void basicAuthentication()
	throws FatalErrorException {
		String authorization = _request.getHeader("Authorization");
		if (authorization != null) {
			// This skips the six characters of the "Basic " scheme prefix. For example, "Basic
			// dTpw" leaves "dTpw", which decodes to "u:p", giving login "u" and password "p". A
			// header shorter than six characters throws StringIndexOutOfBoundsException.
			String encodedNamePassword = authorization.substring(6);
			String unencodedNamePassword;
			try {
				unencodedNamePassword = new String(Base64Util.decode(encodedNamePassword));
			}
			catch (RuntimeException ioe) {
				throw new FatalErrorException("Could not decode login "
						+ "data from header: " + ioe.toString());
			}
			// The login ends at the first ':' and the password is the rest, which may contain ':'.
			// For "u:a:b" the password is "a:b", and for ":p" the login becomes "p" and the
			// password is empty.
			StringTokenizer st = new StringTokenizer(
					unencodedNamePassword, ":");
			String login = st.hasMoreTokens() ? st.nextToken() : "";
			String password = st.hasMoreTokens() ? st.nextToken("").substring(1) : "";

			SystemInfo systemInfo = getSystemInfo();
			// The user authenticates again when the session is unauthenticated or when the
			// header names a different login than the one stored, so switching users in the
			// browser takes effect.
			if (!systemInfo.isAuthenticated()
					|| !systemInfo.getLogin().equals(login)) {
				// either we are not authenticated, or the user is different
				systemInfo.setLogin(login);
				systemInfo.setSessionId(getSessionId());
				try {
					// system info should also exist at this point
					systemInfo.authenticate(password, _session);
					systemInfo.initUserData(_session);
					_log.info("[basic auth] User authenticated: " + login);
				}
				catch (XMLAPIAuthenticationException exception) {
					_log.info("[basic auth] Authentication failed"
							+ " for user: " + login);
				}
			}
		}
	}


	/**
	 * Method to create the system info object and initialize it.
	 * This method will call {@link #basicAuthentication()}
	 * if basic authentication is selected in the web.xml context.
	 *
	 * @throws FatalErrorException in case of unsuccesful authentication.
	 */
	private void initializeSystemInfo()
	throws FatalErrorException, AuthenticationRequiredException {
		SystemInfo systemInfo = getSystemInfo();

		// SystemInfo is created once per session from the merged configuration and then stored in
		// SessionData for later requests.
		if (systemInfo == null) {
			HashMap configuration = getConfigurationFromContext(
					_config.getServletContext());
			HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
			systemInfo = deployer.createSystemInfo(configuration);
			systemInfo.storeInSessionData(getSessionData());
		}

		// SSO is tried before basic authentication. If SSO succeeds, basicAuthentication still
		// runs but does nothing unless the header names another login.
		if (requiresAuthentication()) {
			ssoAuthentication();
		}

		if (requiresAuthentication() && basicAuthenticationSelected()) {
			basicAuthentication();
		}

		// This is the single point where an unauthenticated request is refused for pages that
		// require authentication.
		if (requiresAuthentication() && !systemInfo.isAuthenticated()) {
			throw new AuthenticationRequiredException();
		}
	}

	/**
	 * Carry out tasks that need to be executed regularly with every request.
	 *
	 * @throws FatalErrorException if the preferences cannot be updated.
	 */
	protected void performRepeatingTasks() throws FatalErrorException {
		SystemInfo sInfo;
		try {
			sInfo = getSystemInfo();
			// Preferences and the userAuthenticated callback run on every request, but only for
			// authenticated sessions. Microtran cleanup runs in every case.
			if (sInfo._isAuthenticated) {
				sInfo.updatePreferences(false);
				_appInitializer.userAuthenticated(this, _request, getSystemInfo());
			}
		}
		catch (LocalizableException le) {
			throw new FatalErrorException(le);
		}
		catch (java.io.IOException ioe) {
			throw new FatalErrorException(ioe);
		}
		getMicrotranContainer().cleanUpMicrotrans();
	}

	/**
	 * You may override this method to avoid authentication.
	 *
	 * @return True, if authentication is required.
	 */
	protected boolean requiresAuthentication() {
		return true;
	}

	/**
	 * Reads the request parameters.
	 */
	protected void initParameters()
	throws ServletException, FatalErrorException {
		// Parameters are built from both the request and the session. The wash hook runs before
		// any action reads them.
		_parameters = new RequestParameters(_request, _session);
		washParameters(_parameters);
	}

	/**
	 * Initialize the page based on the HTTP request. You may
	 * override this method and redirect to another page.
	 */
	protected void initPage()
	throws FatalErrorException, RedirectException, StartMicrotranException {
	}

	/**
	 * Return the session's identifier key.
	 */
	public String getSessionId() {
		return _session.getId();
	}

	/**
	 * Returns a map of session key and value pairs.
	 */
	public SessionData getSessionData() {
		return SessionData.getInstance(_session);
	}

	/**
	 * Initialize the instance variables for the current request.
	 */
	protected void initInstanceVariables() throws FatalErrorException {
		// Sub view collections are replaced per request so views registered by an earlier request
		// are dropped.
		_hasHandledSubmitButton = false;
		subViews = new HashMap();
		subViewList = new Vector();
	}

	/**
	 * Initialize the header and footer views based on the HTTP request.  You
	 * may override this method to adapt the header and footer views.
	 */
	protected void initDisplayFrames() {
		if (wantsHeaderView()) {
			initHeaderView();
		}
		if (wantsFooterView()) {
			initFooterView();
		}
	}

	/**
	 * Returns true if this view initializes the header view.
	 */
	protected boolean wantsHeaderView() {
		return true;
	}

	/**
	 * Returns true if this view initializes the footer view.
	 */
	protected boolean wantsFooterView() {
		return true;
	}

	/**
	 * Initialize the header view.
	 */
	protected void initHeaderView() {
		try {
			HeaderView headerView = getHeaderView();
			registerSubView(headerView, VIEW_HEADER);
			headerView.initializeAll();
		}
		catch (NameAlreadyUsedException exception) {
			// Registering the header view twice in one request is treated as a programming error,
			// not a page error.
			throw new RuntimeException(exception.toString(), exception);
		}
	}

	/**
	 * Initialize the footer view.
	 */
	protected void initFooterView() {
		try {
			FooterView footerView = getFooterView();
			registerSubView(footerView, VIEW_FOOTER);
			footerView.initializeAll();
		}
		catch (NameAlreadyUsedException exception) {
			throw new RuntimeException(exception.toString(), exception);
		}
	}

	/**
	 * Return the page specific focus Id.
	 */
	public String getFocusId() {
		return null;
	}

	/**
	 * Use this method to add an Header Manipulator, which might differ from the default one
	 * if a page would not generate and embed a focus related java script function call to
	 * set the focus within the page's forms.
	 * <p>Overwrite this method if you do *NOT* want any java script.
	 * By default it returns a header manipulator for setting the focus via java script.
	 * See {@link #getFocusId()} in terms of identifying the control.
	 * </p>
	 * This method will always be used during construction of the HeaderView
	 * as returned by getHeaderView
	 *
	 * @param headerView  the header view for which the header manipulator is for
	 */
	protected void installHeaderManipulator(HeaderView headerView) {
		if (getFocusId() != null) {
			JavaScriptHeaderManipulator manipulator =
					new JavaScriptHeaderManipulator();
			manipulator.setFocusId(getFocusId());
			headerView.registerHeaderManipulator(manipulator);
		}
	}

	/**
	 * override this in order to supply your own header view
	 *
	 * @return the header view to be used for this page
	 */
	protected HeaderView getHeaderView() {
		HeaderView view = new HeaderView();
		installHeaderManipulator(view);
		return view;
	}

	/**
	 * Returns the FooterView for this page.
	 * Override this in order to supply your own footer view
	 *
	 * @return the footer view to be used for this page
	 */
	protected FooterView getFooterView() {
		return new FooterView();
	}

	/**
	 * Returns any extra path information associated with the URL the client
	 * sent when it made this request. The extra path information follows the
	 * servlet path but precedes the query string.
	 */
	protected String getPathInfo() {
		return _request.getPathInfo();
	}

	/**
	 * Returns any extra path information after the servlet name but before the
	 * query string, and translates it to a real path. Same as the value of the
	 * CGI variable PATH_TRANSLATED.
	 */
	protected String getPathTranslated() {
		return _request.getPathTranslated();
	}

	/**
	 * Returns an array containing all of the <code>Cookie</code> objects the
	 * client sent with this request. This method returns <code>null</code> if
	 * no cookies were sent.
	 */
	protected Cookie[] getCookies() {
		return _request.getCookies();
	}

	/**
	 * Return the value for the current session and current pages
	 * class for the current key.
	 */
	protected Object getSessionParameter(String key) {
		return getSessionParameter(key, getClass().getName());
	}

	/**
	 * Return the value for the current session and the given
	 * page name for the current key.
	 */
	public Object getSessionParameter(
			String key,
			String pageName) {
		// Session keys are namespaced as "pageName.key", so pages share one SessionData without
		// collisions. For example, key "sort" on page "a.B" is stored as "a.B.sort".
		return getSessionData().get(pageName + "." + key);
	}

	/**
	 * For the current session and current page's class name, store the
	 * given value for the given key.
	 */
	protected void setSessionParameter(String key, Object value) {
		setSessionParameter(key, value, getClass().getName());
	}

	/**
	 * For the current session and given class,
	 * store the given value for the given key.
	 */
	protected void setSessionParameter(
			String key,
			Object value,
			Class aClass) {
		setSessionParameter(key, value, aClass.getName());
	}

	/**
	 * For the current session and given page name, store the given value
	 * for the given key.
	 */
	public void setSessionParameter(
			String key,
			Object value,
			String pageName) {
		getSessionData().put(pageName + "." + key, value);
	}

	/**
	 * Remove the value stored for the given key and the current page's
	 * class name and return it.
	 *
	 * @see #setSessionParameter(String,Object)
	 */
	protected Object removeSessionParameter(String key) {
		return removeSessionParameter(key, getClass().getName());
	}

	/**
	 * Remove the value stored for the given key and the given page name
	 * and return it.
	 *
	 * @see #setSessionParameter(String,Object,String)
	 */
	protected Object removeSessionParameter(
			String key,
			String pageName) {
		// The value is read before removal so it can be returned; a missing key returns null.
		Object value = getSessionParameter(key, pageName);

		getSessionData().remove(pageName + "." + key);
		return value;
	}

	/**
	 * Return the servlet path of the current request.
	 */
	protected String getServletPath() {
		return _request.getServletPath();
	}

	/**
	 * the context path
	 */
	public String getContextPath() {
		return _request.getContextPath();
	}

	/**
	 * Gives access to the (wrapped) <tt>HttpServletRequest</tt>. It is
	 * recommended to use the wrapper's methods, e.g. {@link #getSessionId()},
	 * to access the <tt>HttpServletRequest</tt>.
	 */
	public HttpServletRequest getRequest() {
		return _request;
	}

	/**
	 * Returns true if the given URL is relative or points to the host of the current request.
	 */
	protected boolean isLocalURLString(String urlString) {
		try {
			URI uri = new URI(urlString);
			// A URL with no scheme and no authority, such as "/list?x=1", counts as local. A
			// scheme-relative URL such as "//host/x" has an authority and is checked against the
			// host.
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String host = uri.getHost();
			String scheme = uri.getScheme();
			// Only http and https on the same server name are accepted; the port is not compared.
			return host != null && scheme != null
					&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& host.equalsIgnoreCase(getRequest().getServerName());
		} catch (URISyntaxException e) {
			// A URL that cannot be parsed is treated as not local.
			return false;
		}
	}

	/**
	 * Gives access to the <tt>HttpServletResponse</tt>.
	 */
	public HttpServletResponse getResponse() {
		return _response;
	}

	// actually, this method keeps little added value
	public final String getRequestHeader(String name) {
		return  _request.getHeader(name);
	}

	/**
	 * Query all values of the given parameter. Makes no
	 * difference between GET and POST parameters.
	 *
	 * @return The parameter values.
	 */
	public final Object[] getParameterValues(String key) {
		return getParameters().getAsArray(key);
	}

	/**
	 * Query the value of the given parameter. Makes no
	 * difference between GET and POST parameters.
	 *
	 * @return The parameter value or <code>null</code>, if not found.
	 */
	public final Object getParameter(String key) {
		return getParameters().get(key);
	}

	/**
	 * Convenience method for getParameter().
	 * @param defaultValue  the default value if no parameter with the
	 * name <tt>key</tt> is available
	 * @return the parameter value or the default value
	 */
	public final Object getParameter(String key, Object defaultValue) {
		Object value = getParameter(key);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Return all request parameters.
	 */
	protected final RequestParameters getParameters() {
		return _parameters;
	}

	/**
	 * Do parameter correction. For example, fix date parameters.
	 */
	protected void washParameters(RequestParameters parms) {
	}

	/**
	 * Return the parameter for current key from the request parameter or
	 * the session parameter.
	 */
	protected Object get(String key) {
		if (key.equals(KEY_COPYRIGHT_MESSAGE)) {
			return HtmlGUIInitializer.getDeployer()
					.getCopyrightMessageAsHTML(null); // dummy
		}
		// Request parameters take precedence over values stored in the session for this page.
		Object value = getParameter(key);
		if (value == null) {
			value = getSessionParameter(key);
		}
		return value;
	}

	/**
	 * Store the given key-value pair in the sessions unless value is
	 * <code>null</code>. In that case, the key-value pair is removed from the
	 * session.
	 */
	protected void set(String key, Object value) {
		// A null value removes the entry, so the session never holds a null for a key set through
		// this method.
		if (value != null) {
			setSessionParameter(key, value);
		}
		else {
			removeSessionParameter(key);
		}
	}

	/**
	 * The page's central action dispatcher. A call is done for each page
	 * show or page submission. Doing so, the current parameter list
	 * is inspected for recognizing the current action. The actual action is
	 * carried out by the appropriate <tt>actionXXX</tt> method.
	 */
	protected final void dispatchAction() throws FatalErrorException, RedirectException, StartMicrotranException {
		String action = (String) getParameter(KEY_PAGE_ACTION);
		// A request without a pageAction parameter, such as a first visit, runs the default page
		// action.
		if (action == null) {
			action = PAGE_ACTION_DEFAULT_PAGE;
		}
		dispatchAction(action);
	}

	/**
	 * The page's action dispatcher. A call is done for each page
	 * show or page submission. Via parameter the current action is passed in.
	 *
	 * @param action the action to dispatch.
	 * @see #actionDefaultPage
	 * @see #actionSubmitButton
	 */
	protected void dispatchAction(String action)
	throws FatalErrorException, RedirectException, StartMicrotranException {
		if (PAGE_ACTION_DEFAULT_PAGE.equals(action)) {
			actionDefaultPage();
		}
		else if (PAGE_ACTION_SUBMIT.equals(action)) {
			actionSubmitButton();
		}
		else {
			// Any pageAction value other than the two known ones aborts the request with a fatal
			// error that names the value.
			throw new FatalErrorException(LCL_UNKNOWN_PAGE_ACTION,
					new Object[] {
							action});
		}
	}

	/**
	 * Handle visits to the default page. The default action
	 * is usually carried out with the very first page access.
	 */
	protected void actionDefaultPage()
	throws FatalErrorException, RedirectException, StartMicrotranException {
		initDisplayFrames();
	}

	/**
	 * True, if the button with the given name has been pressed.
	 * Standard HTML submit images are recognized as well.
	 */
	protected boolean isButtonPressed(String button) {
		// An image submit button sends its name with a ".x" (and ".y") suffix instead of the bare
		// name, so either form counts as pressed.
		return (getParameters().get(button) != null)
		|| (getParameters().get(button + EXTENSION_IMAGE_BUTTON) != null);
	}

	/**
	 * This action is carried out if for a submit parameter value no
	 * suitable action is found.
	 */
	protected void actionNoButtonPressed()
				throws FatalErrorException, RedirectException, StartMicrotranException {
		throw new InternalImplementationError(this, "unknown submit button");
	}

	/**
	 * This action is carried out for every page submission.  Since the default
	 * action is carried out without any parameter, this method will not be
	 * reached for the very first visit.  This implementation determines which
	 * button was pressed and carries out the appropriate {@link
	 * #handleButtonOfSubview} action. If none of the pre defined actions is
	 * given in the submit request, the action dispatcher - via calling {@link
	 * #actionNoButtonPressed} -throws an {@link
	 * InternalImplementationError}. You may override or overwrite this
	 * method.
	 *
	 * @throws FatalErrorException
	 *             in case of serious problems. See method's descriptions.
	 */
	protected void actionSubmitButton()
	throws FatalErrorException, RedirectException, StartMicrotranException {
		dispatchButtonsOfSubViews();
		// The flag is set only by handleButtonOfSubview returning normally. A submit where no
		// registered button was handled ends in actionNoButtonPressed.
		if (!_hasHandledSubmitButton) {
			actionNoButtonPressed();
		}
	}

	/**
	 * A button of some sub view has been pressed with its name. So the
	 * current page (presumeably) has to take an action. This method should
	 * be overwritten in a page's View views.
	 *
	 * @param buttonName contains the submit button's name
	 * @throws FatalErrorException
	 *             On serious problems not being the user's fault.
	 * @throws NormalErrorException
	 *             Normal input error like missing field.
	 */
	protected void handleButtonOfSubview(
			String buttonName)
			throws NormalErrorException, FatalErrorException, RedirectException, StartMicrotranException {
		throw new InternalImplementationError(this,
				"missing handling of submit button '"  + buttonName + "'");
	}

	/**
	 * Register all sub views that might contain a submit button.
	 * Override this method as required.
	 */
	protected void initSubViewButtonDispatcher() {
		initSubViews();
	}

	/**
	 * Dispatch the action for every submit button if a suitable sub view action
	 * is given. For each succesful invokation of {@link
	 * #handleButtonOfSubview} the member variable {@link
	 * #_hasHandledSubmitButton} is set to true.
	 *
	 * @throws FatalErrorException
	 *             On unrecoverable errors.
	 */
	protected void dispatchButtonsOfSubViews()
				throws FatalErrorException, RedirectException, StartMicrotranException {
		initSubViewButtonDispatcher();
		Iterator iterator = getAllSubmitButtonNames().iterator();
		// Every pressed button is handled, not only the first, so more than one handler may run in
		// one submit.
		while (iterator.hasNext()) {
			String button = (String) iterator.next();
			if (isButtonPressed(button)) {
				try {
					handleButtonOfSubview(button);
					_hasHandledSubmitButton = true;
				}
				catch (NormalErrorException exception) {
					// An input error stores its messages in the session and throws
					// RedirectException, which ends the loop and redirects back to this page.
					redirectToNormalError(exception);
				}
			}
		}
	}

	/**
	 * Redirect the browser to the given URL.
	 */
	private void redirectToURL(final HTTPURL redirectURL, final boolean wantSessionIdInURL)
	throws IOException {
		HttpUtil.sendRedirect(_response, redirectURL.toRedirectURLString(_response, wantSessionIdInURL));
	}

	/**
	 * The messages are saved under this page's class namespace, where getErrorMessages and
	 * getErrorReferences read them after the redirect.
	 */
	protected void saveNormalError(NormalErrorException exception) {
		setSessionParameter(KEY_ERROR_MESSAGES, exception.getErrorMessages());
		setSessionParameter(KEY_ERROR_REFERENCES, exception.getErrorReferences());
	}

	/**
	 * Store the error in the session and redirect to the current page.
	 *
	 * @throws RedirectException
	 *             always, to redirect to the current page.
	 */
	protected void redirectToNormalError(NormalErrorException exception)
	throws RedirectException {
		saveNormalError(exception);
		throw new RedirectException(getURL());
	}

	/**
	 * Actually redirect to the given micro tran. Used in conjunction with
	 * {@link #initPage()}.
	 *
	 * @param microtran
	 *            The micro tran.
	 */
	private void redirectToMicrotran(Microtran microtran)
	throws IOException {
		microtran.redirectToMicrotran(_request, _response);
	}

	/**
	 * Create a new {@link Microtran} instance using a new Id and add
	 * it to the current microtran container. Note that the microtran
	 * is not run at all. For doing so, its redirection procedure has to be
	 * run.
	 *
	 * @return The new microtran instance.
	 */
	protected Microtran createMicrotran(
			final String startPage,
			final HTTPURL afterCompletionURL,
			final HTTPURL afterAbortionURL) {
		MicrotranContainer container = getMicrotranContainer();
		Microtran microtran = new Microtran(
				startPage, afterCompletionURL, afterAbortionURL);
		container.addMicrotran(microtran);
		return microtran;
	}

	/**
	 * Run a new micro tran for the given page name. You may use the current URL as the
	 * default error handling page. The micro tran is executed with an empty
	 * attribute list.
	 *
	 * <pre>
	 *     runMicrotranForPage(
	 *             SelectTemplatePage.HTML_PAGE_NAME,
	 *             getURL(PAGE_ACTION_DEFAULT_PAGE),
	 *             getURL(PAGE_ACTION_DEFAULT_PAGE));
	 *  </pre>
	 *
	 * @param pageName
	 *            The micro tran page, e.g. {@link SelectTemplatePage#HTML_PAGE_NAME}.
	 */
	protected void runMicrotranForPage(
			final String pageName,
			final HTTPURL afterCompletionURL,
			final HTTPURL afterAbortionURL)
	throws StartMicrotranException {
		runMicrotranForPage(pageName, afterCompletionURL, afterAbortionURL, null); // no attributes
	}

	/**
	 * Run a new micro tran for the given page name. You may use the current URL as the
	 * default error handling page.
	 *
	 * <pre>
	 *     runMicrotranForPage(
	 *             SelectTemplatePage.HTML_PAGE_NAME,
	 *             getURL(PAGE_ACTION_DEFAULT_PAGE),
	 *             getURL(PAGE_ACTION_DEFAULT_PAGE),
	 *             attributes);
	 *  </pre>
	 *
	 * @param pageName
	 *            The micro tran page, e.g. {@link SelectTemplatePage#HTML_PAGE_NAME}.
	 * @param attributes
	 *	          A map of attributes that will be attached to the microtran.
	 *	          When the microtran gets activated, each entry can be retrieved
	 *	          via a <code>getParameter(key)</code> method call.
	 */
	protected void runMicrotranForPage(
			final String pageName,
			final HTTPURL afterCompletionURL,
			final HTTPURL afterAbortionURL,
			final Map attributes)
	throws StartMicrotranException {
		Microtran microtran = createMicrotran(pageName,
				afterCompletionURL, afterAbortionURL);
		if (attributes != null) {
			microtran.setAttributes(attributes);
		}
		// The microtran is only started through this exception; service() catches it and
		// redirects. The method never returns normally.
		throw new StartMicrotranException(microtran);
	}

	protected final MicrotranContainer getMicrotranContainer() {
		MicrotranContainer container =
				(MicrotranContainer) _session.getAttribute(KEY_MICROTRAN_CONTAINER);

		// One container exists per session and is created lazily, bound to the session's current
		// SystemInfo.
		if (container == null) {
			container = new MicrotranContainer(getSystemInfo());
			_session.setAttribute(KEY_MICROTRAN_CONTAINER, container);
		}
		return container;
	}

	/**
	 * Returns the URL of the current page for the given page action.
	 *
	 * @param pageAction
	 *            The page action to put into the URL.
	 */
	public HTTPURL getURL(String pageAction) {
		return HtmlGUIUtils.urlForCurrentPage(
				pageAction, _request);
	}

	/**
	 * Determine the (private) URL of the current page.
	 *
	 * @return The HTTPURL instance.
	 */
	public  HTTPURL getURL() {
		return getURL(null);
	}

	/**
	 * The current HTTP request URL. Note that some values, e.g. the parameter
	 * may not be accessed using this method.
	 *
	 * @return The HTTPURL instance.
	 */
	public HTTPURL getCurrentRequestURL() {
		return new HTTPURL(_request);
	}

	/** Wrapper around
	 * {@link com.belbelio.libs.htmlgui.HtmlGUIUtils#baseUrlForCurrentPage} */
	public HTTPURL getBaseURL() {
		return HtmlGUIUtils.baseUrlForCurrentPage(_request);
	}

	/** Wrapper around
	 * {@link com.belbelio.libs.htmlgui.HtmlGUIUtils#baseUrlForPage} */
	public HTTPURL getBaseURLForPage(final String page) {
		return HtmlGUIUtils.baseUrlForPage(page, _request);
	}

	/**
	 * Returns URL with public location of the specified image file.
	 * @param imageFileName
	 * @return URL with public location of the specified image file.
	 */
	public HTTPURL getImageURL(final String imageFileName) {
		return HtmlGUIUtils.getImageURL(imageFileName, _request);
	}

	/**
	 * Wrapper around {@link HtmlGUIUtils#urlForPage}
	 */
	public HTTPURL getURLForPage(final String pageName) {
		return getURLForPage(pageName, null);
	}

	/**
	 * Wrapper around {@link HtmlGUIUtils#urlForPage}
	 */
	public HTTPURL getURLForPage(final String pageName, final String pageAction) {
		return HtmlGUIUtils.urlForPage(pageName, pageAction, _request);
	}

	/** @return url as a String */
	public String urlAsString(final HTTPURL url) {
		return url.toURLString(_response);
	}

	/**
	 * Create an HTML form line recording the current page action.
	 * This hidden form field has to be rendered on the generated page
	 * to be able to recognize the action dispatching after the next page
	 * refresh.
	 *
	 * @param action
	 *            The page action to store in the current page; <code>null</code>
	 *            stands for {@link #PAGE_ACTION_DEFAULT_PAGE}.
	 * @return The HTML code line fragment.
	 */
	protected String getFormField(String action) {
		if (action == null) {
			action = PAGE_ACTION_DEFAULT_PAGE;
		}
		// This hidden field carries the action back on submit; dispatchAction reads it under
		// KEY_PAGE_ACTION.
		Input inputElement = new Input("HIDDEN", KEY_PAGE_ACTION, action);
		return inputElement.toString();
	}

	/**
	 * {@link #getFormField(String)} for {@link #PAGE_ACTION_DEFAULT_PAGE}
	 */
	protected String getFormField() {
		return getFormField(null);
	}

	/**
	 * {@link #getFormField(String)} for {@link #PAGE_ACTION_SUBMIT}
	 */
	public String getFormFieldForSubmitAction() {
		return getFormField(PAGE_ACTION_SUBMIT);
	}

	/**
	 * Construct a URL String which has to be used for all sub forms with
	 * "GET" submit actions the current page renders. Side effects might be
	 * loss of submitted data in case of session time outs for current or
	 * subsequently submitted pages. Use with care, for example for error
	 * messaging mechanisms.
	 */
	public String getUrlForSubmitAction() {
		return getBaseURL().toURLString(_response);
	}

	/**
	 * A page must not use this method; it always throws.
	 */
	public String asHTML() {
		throw new InternalImplementationError(this, "A page must not use the asHTML() method");
	}

	/**
	 * The same {@link Localizer} as in {@link
	 * com.belbelio.libs.htmlgui.SessionData#getLocalizer} : the current locale
	 * for the current session.
	 */
	public Localizer getLocalizer() {
		SystemInfo sysInfo = getSystemInfo();

		// Before SystemInfo exists, for example when an error occurs early in a request, the
		// localizer falls back to the application's default resources.
		if (sysInfo != null) {
			return sysInfo.getLocalizer();
		}
		else {
			HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
			Localizer.setResourcesBaseName(deployer.getApplicationName());
			return Localizer.getLocalizer();
		}
	}

	/**
	 * Return the error messages stored for this page.
	 */
	protected List getErrorMessages() {
		return (List) getSessionParameter(KEY_ERROR_MESSAGES);
	}

	/**
	 * Return the error references stored for this page.
	 */
	protected Map getErrorReferences() {
		return (Map) getSessionParameter(KEY_ERROR_REFERENCES);
	}

	public void sortAccordingToLocale(List list) {
		// A null list is left untouched. Otherwise the sort happens in place using the locale's
		// collation order.
		if (list == null) {
			return;
		}

		Collections.sort(list, Collator.getInstance(getLocalizer().getLocale()));
	}

	/**
	 * Get the help context url for this page, as a java.net.URI.
	 * @return Absolute URI pointing to the fitting help context page.
	 */
	protected final URI getHelpContext() {
		return HelpFilter.getOnlineHelpUrl(_request, getHelpContextString());
	}

	/**
     * Returns the help context string for this page. In the majority of cases,
	 * returning the pages servlet path, stripped of the trailing file type
	 * qualifier ".faces", ".jsp" or similar, is the most logical choice.
	 * Override if necessary.
	 * @return the help context string, that this page is linked to in the
	 * online help descriptor.
	 */
	protected String getHelpContextString() {
        // This assumes the servlet path starts with "/"; an empty path throws. For example,
        // "/admin/edit.jsp" becomes "admin/edit".
        String helpContext =
                _request.getServletPath().substring(1); // skip leading slash
        int lastDotPosition = helpContext.lastIndexOf('.');
        if (lastDotPosition >= 0) {
            helpContext = helpContext.substring(0, lastDotPosition);
        }
        return helpContext;
	}

	/**
	 * Tells the StatelessPage that it should invalidate the session before
	 * sending the response.
	 */
	protected void invalidateSession() {
		_mustInvalidate = true;
	}

	/**
	 * Return a micro navigation URL, i.e. the current page URL.
	 */
	public String getUrlStringForMicroNavigation(String name) {
		return getBaseURL().toString();
	}

	/**
	 * Return an "unauthorized" response to the browser.
	 * This results in the login data appearing in the
	 * HTTP header of the next request, that is, in case the user
	 * has entered login data at all.
	 */
	protected void sendUnauthorized(HttpServletResponse response)
	throws IOException {
		sendUnauthorized(response, getRequestURL());
	}

	/**
	 * Return an "unauthorized" response to the browser.
	 * This results in the login data appearing in the
	 * HTTP header of the next request, that is, in case the user
	 * has entered login data at all.
	 */
	protected void sendUnauthorized(HttpServletResponse response, HTTPURL requestUrl)
	throws IOException {
	    HashMap configuration =
	            getConfigurationFromContext(_config.getServletContext());

	    if (basicAuthenticationSelected()) {
			_log.debug("Sending '(401) unauthorized' to browser.");
			String realm = (String) configuration.get(KEY_APP_AUTHENTICATION_REALM);
			// When no realm is configured, "NPS" is used.
			realm = (realm == null) ? "NPS" : realm ;
			response.addHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
			// The 401 status together with the WWW-Authenticate header makes the browser prompt
			// for credentials and send them in the Authorization header of the next request.
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
			// The page body shown if the user cancels the prompt refreshes to the start page after
			// 3 seconds.
			out.write("<HTML><HEAD>"
					+ "<META HTTP-EQUIV=Refresh CONTENT=\"3; URL="
					+ deployer.getStartPage() + "\">"
					+ "</HEAD><BODY>"
					+ getLocalizedString(LCL_REDIRECTING_YOU_WITHIN_3_SECONDS)
					+ " <A HREF=\"" + deployer.getStartPage() + "\">"
					+ getLocalizedString(LCL_START_PAGE) + "</A>"
					+ ".  <BR><P>" + getLocalizedString(LCL_PLEASE_USE_THE_LINK) + "."
					+ "\r\n</BODY></HTML>\r\n");
			// Session invalidation is done here as well because this path bypasses the
			// invalidation at the end of normal request handling.
			if (_mustInvalidate) {
				_session.invalidate();
			}
		}
		else {
			_log.debug("Redirecting to login page.");
			HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
			final String authenticationPageName =
					deployer.getAuthenticationPage();
			// The login microtran returns to the original request URL on completion and has no
			// abort target.
			Microtran microtran = createMicrotran(
					authenticationPageName,
					requestUrl,
					null); // no abort situation
			redirectToMicrotran(microtran);
		}
	}

	/**
	 * Override this to return true in implementations of internal error pages.
	 * By default, it returns false. If an internal error page itself throws
	 * an exception, it would otherwise redirect to the internal error page
	 * again, possibly leading to an endless loop.
	 */
	protected boolean isInternalErrorPage() {
		return false;
	}

	/**
	 * Render the stack trace of the given throwable, including the root cause
	 * of a servlet exception.
	 */
	public static String stackTraceToString(Throwable t) {
		StringWriter out = new StringWriter();
		PrintWriter pout = new PrintWriter(out);
		t.printStackTrace(pout);

		// A ServletException's root cause is printed separately; "None" marks a wrapper that has
		// no root cause.
		if (t instanceof ServletException) {
			pout.print("Root cause: ");
			Throwable rootCause = ((ServletException)t).getRootCause();
			if (rootCause != null) {
				rootCause.printStackTrace(pout);
			}
			else {
				pout.print("None");
			}
		}
		pout.flush();

		return out.toString();
	}

	protected HttpSession getSession() {
		return _session;
	}

	/**
	 * Convenience method to call {@link HttpServletResponse#sendError} on the current
	 * response. Also produces a debug log message.
	 */
	protected void sendError(int code, String message)
	throws IOException {
		_log.debug("Class " + getClass().getName() + " is sending error "
				+ "response: ["+ code + "] " + message );
		getResponse().sendError(code, message);
	}

}
