package com.belbelio.libs.htmlgui;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.jif.cache.CMCachedUserData;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.page.SessionManager;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores informations about the current system state.
 */
public abstract class SystemInfo {
	/**
	 * Logger shared by all SystemInfo instances.
	 */
	private static Log _log = LogFactory.getLog(SystemInfo.class);

	private static final String KEY_PREFERENCES = "userManagement.preferences";

	private static final String KEY_POOL_SIZE = "com.belbelio.libs.httpconnectivity.cacheSize";

	private static final String KEY_UPDATE_TIME_INTERVAL = "com.belbelio.libs.htmlgui.updateTimeInterval";

	private static final String KEY_STRICT_LOCALIZER = "com.belbelio.libs.htmlgui.strictLocalizer";

	private static final long DEFAULT_UPDATE_TIME_INTERVAL = 100;

	private static final String DEFAULT_LANGUAGE = "de";

	public static final String KEY_LANGUAGES = "languages";

	public static final String KEY_APACHE_PREVIEW_PREFIX = "com.belbelio.libs.apache.previewPrefix";

	public static final String KEY_ROOT_URL_PREFIX = "com.belbelio.libs.rootURLPrefix";

	protected String _login;

	protected String _sessionId;

	protected CMCachedUserData _userData;

	private List _preferredLocales;

	protected XmlConfig _preferences;

	protected boolean _isAuthenticated;

	protected Localizer _localizer;

	protected Map _configuration;

	private boolean _isJavaScriptChecked = false;

	private boolean _isJavaScriptEnabled = false;

	private String _rootFrameName = null;

	/**
	 * Static, so one cache is shared by every SystemInfo in the JVM. It is filled once by the
	 * first initUserData call, and null means not filled yet.
	 */
	protected static Map _systemConfigCache = null;

	/**
	 * -1 means the preferences have never been loaded, which makes the next updatePreferences call
	 * reload them whatever force is.
	 */
	private long _lastUpdate;

	private XMLAPIConfig _xmlapiConfig;

	private XMLAPIClient _client;

	/**
	 * The key for the system info in the SessionData.
	 */
	private static final String KEY_SYSTEM_INFO = "systemInfo";

	/**
	 * Creates a SystemInfo object.
	 * 
	 * @param configuration
	 *            this map must contain the properties
	 *            <ul>
	 *            <li>com.belbelio.libs.htmlgui.strictLocalizer</li>
	 *            <li>com.belbelio.libs.httpconnectivity.cacheSize</li>
	 *            <li>com.belbelio.libs.htmlgui.updateTimeInterval</li>
	 *            <li>cmHost</li>
	 *            <li>cmHttpPort</li>
	 *            </ul>
	 */
	public SystemInfo(Map configuration) {
		HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();

		// A missing setting counts as "false"; any text other than "true", in any case, also turns
		// strict mode off.
		String isStrict = (String)configuration.get(KEY_STRICT_LOCALIZER);

		if(isStrict == null)
			isStrict = "false";

		_preferences = null;
		_lastUpdate = -1;
		_login = null;
		_sessionId = null;
		_isAuthenticated = false;

		_configuration = configuration;
		// These Localizer settings are static, so each new SystemInfo changes them for the whole
		// application.
		Localizer.setIsStrict(Boolean.valueOf(isStrict).booleanValue());
		Localizer.setResourcesBaseName(deployer.getApplicationName());
		_localizer = Localizer.getLocalizer();

		_xmlapiConfig = new XMLAPIConfig("cm", "5", "4711", "gui");
		// The port must be an Integer in the map while the pool size is a String to parse; a
		// missing entry fails with NullPointerException, and a non-numeric pool size fails with
		// NumberFormatException.
		_client = new XMLAPIClient((String)configuration.get("cmHost"),
			((Integer)configuration.get("cmHttpPort")).intValue(), Integer
					.parseInt((String)configuration.get(KEY_POOL_SIZE)));
		URL cmUrl = _client.getHttpClient().getServerUrl();
		_log.info(new StringBuffer("CM connection ").append(
			cmUrl.toExternalForm()).toString());
	}

	public XMLAPIConfig getXmlapiConfig() {
		return _xmlapiConfig;
	}

	/**
	 * Returns the login name of the user.
	 * 
	 * @return the user name
	 */
	public String getLogin() {
		return _login;
	}

	/**
	 * Sets the name of the user.
	 * 
	 * @param login
	 *            the login name of the user for which the SystemInfo object
	 *            stands
	 */
	public synchronized void setLogin(String login) {
		_login = login;
		_client.setLogin(login);
		_userData = new CMCachedUserData(login, new CMUserProxyAccessor(
			_client));
	}

	/**
	 * Sets the current session id.
	 * 
	 * @param sessionId
	 *            the session id to set
	 */
	public synchronized void setSessionId(String sessionId) {
		_sessionId = sessionId;
		_client.setSession(sessionId);
	}

	/**
	 * Returns the current localizer.
	 * 
	 * @return the current localizer
	 */
	public Localizer getLocalizer() {
		return _localizer;
	}

	/**
	 * Returns the current language.
	 * 
	 * @return the current language
	 */
	public String getLanguage() {
		return getLocale().getLanguage();
	}

	/**
	 * Returns the current locale.
	 * 
	 * @return the current locale
	 */
	public Locale getLocale() {
		// Valid only after updateLocalizer has run; before that the list is null and this call
		// throws NullPointerException.
		return (Locale)_preferredLocales.get(0);
	}

	/**
	 * Returns the list of the users current preferred locales.
	 * 
	 * @return the current preferred locales
	 */
	public List getPreferredLocales() {
		return _preferredLocales;
	}

	public XmlConfig getPreferences() {
		return _preferences;
	}

	public XMLAPIClient getClient() {
		return _client;
	}

	public Map getConfiguration() {
		return _configuration;
	}

	/**
	 * Returns the users user data cache.
	 * 
	 * @return the users user data cache
	 */
	public CMCachedUserData getUserData() {
		return _userData;
	}

	protected abstract TokenManager getTokenManager();

	/**
	 * Authenticates the user with the given password.
	 * 
	 * @param password
	 *            the password of the user
	 * @throws FatalErrorException
	 *             an internal exception occurred
	 * @throws XMLAPIAuthenticationException
	 *             the password does not match the given login
	 */
	public synchronized void authenticate(String password, HttpSession session)
			throws FatalErrorException, XMLAPIAuthenticationException {
		// A null password is sent as an empty string.
		if(password == null) {
			password = "";
		}

		try {
			// Once authenticated, later calls do nothing and the password is not checked again,
			// until unauthenticate is called.
			if(!_isAuthenticated) {
				Application.getInstance().authenticate(getLogin(), password,
					session);
				_isAuthenticated = true;
			}
		} catch(XMLAPIAuthenticationException e) {
			_isAuthenticated = false;

			throw e;
		} catch(LocalizableException e) {
			throw new FatalErrorException(e);
		}
	}

	/**
	 * Authenticates the user by checking that the user exists.
	 * 
	 * @throws XMLAPIAuthenticationException
	 * @throws FatalErrorException
	 */
	public synchronized void authenticate(HttpSession session)
			throws FatalErrorException, XMLAPIAuthenticationException {
		try {
			if(!_isAuthenticated) {
				Application.getInstance().existsUser(getLogin(), session);
				_isAuthenticated = true;
			}
		} catch(XMLAPIAuthenticationException e) {
			_isAuthenticated = false;
			throw e;
		} catch(LocalizableException e) {
			throw new FatalErrorException(e);
		}
	}

	/**
	 * Initializes the user data of this SystemInfo.
	 * 
	 * @param session
	 *            the session to be registered with the SessionManager, may be
	 *            null
	 */
	public synchronized void initUserData(HttpSession session)
			throws FatalErrorException {
		_log.debug(new StringBuffer("initUserData, session id: ").append(
			session != null ? session.getId() : null).toString());
		// The token manager must be set on the client before the cache and preferences are loaded
		// through it.
		_client.setTokenManager(getTokenManager());

		try {
			// Only the first caller fills the shared cache. It is built in a local map and
			// published only when complete, so a failed fill leaves the cache unfilled.
			if(!cacheIsFilled()) {
				Map cache = new HashMap();

				fillSystemConfigCache(cache);
				_systemConfigCache = cache;
			}

			// A forced load makes sure locales and localizer exist before this object is used.
			updatePreferences(true);

			if(session != null) {
				SessionManager.getInstance().add(getLogin(), session);
			}
		} catch(LocalizableException exception) {
			throw new FatalErrorException(exception);
		}
	}

	/**
	 * Sets the authentication state of the system info to <code>false</code>.
	 */
	public synchronized void unauthenticate() {
		_isAuthenticated = false;
	}

	/**
	 * Tests if the user has authenticated.
	 * 
	 * @return true, if the user has successfully authenticated, else false
	 */
	public final boolean isAuthenticated() {
		return _isAuthenticated;
	}

	/**
	 * Updates the system preferences or the own user preferences (if
	 * authentication was successful).
	 * 
	 * @param force
	 *            if true, a complete reload will be executed
	 * @throws LocalizableException
	 *             an exception occurred when loading from CM
	 */
	public synchronized void updatePreferences(boolean force)
			throws LocalizableException {
		long now = System.currentTimeMillis();

		// updatePreferences needs initUserData to have filled the cache first.
		if(!cacheIsFilled()) {
			throw new IllegalStateException(
				"The system config cache has not been filled yet.");
		}

		// Worked example with the default interval of 100 ms: a call 150 ms after the last update
		// reloads, and a call 80 ms after does not.
		if(force || _lastUpdate == -1
				|| now - _lastUpdate > getUpdateTimeInterval()) {
			// Authenticated users read their own preferences; everyone else reads the system
			// preferences.
			if(isAuthenticated()) {
				readUserPreferences();
			} else {
				readSystemPreferences();
			}

			// The timestamp is taken before loading, so time spent loading counts toward the next
			// interval.
			_lastUpdate = now;

			_log.debug("Updating preferences");
			updateLocalizer();
		}
	}

	/**
	 * Retrieves the last update time.
	 * 
	 * @return the last update time if SystemInfo has been updated at least
	 *         once, otherwise the return value is -1.
	 */
	public long getLastUpdateTime() {
		return _lastUpdate;
	}

	private synchronized void updateLocalizer() throws ConfigException {
		// A missing setting gives null here, which Boolean.valueOf reads as false.
		String isStrict = (String)_configuration.get(KEY_STRICT_LOCALIZER);
		HtmlGUIDeployer deployer = HtmlGUIInitializer.getDeployer();
		List languages = _preferences.getValues(KEY_LANGUAGES);

		Localizer.setIsStrict(Boolean.valueOf(isStrict).booleanValue());
		Localizer.setResourcesBaseName(deployer.getApplicationName());

		// An empty or missing languages list falls back to "de". Otherwise the order of the list
		// decides the preferred locale, and its first entry becomes the current locale.
		if((languages != null) && (languages.size() > 0)) {
			_preferredLocales = new ArrayList(languages.size());

			Iterator i = languages.iterator();

			while(i.hasNext()) {
				_preferredLocales.add(new Locale((String)i.next(), ""));
			}
		} else {
			// An immutable list, so callers of getPreferredLocales must not change it.
			_preferredLocales = Collections.singletonList(new Locale(DEFAULT_LANGUAGE, ""));
		}
		_localizer = Localizer.getLocalizer(getLocale());
	}

	protected synchronized void readSystemPreferences()
			throws LocalizableException {
		SystemConfigAccessor accessor = new SystemConfigAccessor(_client);

		_preferences = accessor.getElements(KEY_PREFERENCES);
		_log.debug(new StringBuffer("system preferences read: ").append(
			_preferences).toString());
	}

	protected synchronized void readUserPreferences()
			throws LocalizableException {
		UserConfigAccessor accessor = new UserConfigAccessor(_client);

		_preferences = accessor.getAll();
		_log.debug(new StringBuffer("user preferences read: ").append(
			_preferences).toString());
	}

	/**
	 * A missing or non-numeric setting falls back to 100 ms; a negative value makes every call
	 * reload.
	 */
	private long getUpdateTimeInterval() {
		String updateTimeInterval = (String)_configuration
				.get(KEY_UPDATE_TIME_INTERVAL);

		if(updateTimeInterval != null) {
			try {
				return Long.parseLong(updateTimeInterval);
			} catch(NumberFormatException exception) {
				return DEFAULT_UPDATE_TIME_INTERVAL;
			}
		}
		return DEFAULT_UPDATE_TIME_INTERVAL;
	}

	public Object getFromSystemConfigCache(String key) {
		if (!cacheIsFilled()) {
			throw new IllegalStateException(
				"The system config cache has not been filled yet.");
		}
		return _systemConfigCache.get(key);
	}

	/**
	 * Tests whether the system config cache has been filled by calling
	 * <code>fillSystemConfigCache</code>.
	 * 
	 * @return whether the system config cache has been filled
	 */
	public boolean cacheIsFilled() {
		return _systemConfigCache != null;
	}

	/**
	 * Tests whether the systems has been initialized by calling
	 * <code>initUserData</code>.
	 * 
	 * @return whether the systems has been initialized
	 */
	public boolean isInitialized() {
		// Requires both a filled cache and a loaded locale list; the fallback in updateLocalizer
		// keeps the list from being empty.
		return cacheIsFilled() && _preferredLocales != null
			&& _preferredLocales.get(0) != null;
	}

	/**
	 * Fills the system config cache with configuration properties. Called
	 * once, when the cache has not been filled yet.
	 * 
	 * @param systemConfigCache
	 *            the cache to be filled
	 */
	protected void fillSystemConfigCache(Map systemConfigCache)
			throws LocalizableException {
		// do nothing, subclasses have to override if needed
	}

	/**
	 * Checks wether it has been already checked if JavaScript is supported by
	 * the client.
	 * 
	 * @return <code>true</code>, if JavaScript enabled status has already
	 *         been checked, <code>false</code> otherwise
	 */
	public boolean isJavaScriptChecked() {
		return _isJavaScriptChecked;
	}

	/**
	 * @return <code>true</code> if JavaScript is not enabled
	 */
	public boolean isInBrowseUnitTest() {
		// Returns true both when JavaScript is disabled and when it has not been checked yet.
		return !_isJavaScriptEnabled;
	}

	/**
	 * Checks wether JavaScript is supported by the client.
	 * 
	 * @return true, if JavaScript is supported
	 */
	public boolean isJavaScriptEnabled() {
		return _isJavaScriptEnabled;
	}

	/**
	 * Set whether the client supports JavaScript or not.
	 * 
	 * @param enabled
	 *            flag indicating if client JS is enabled
	 */
	public void setJavaScriptEnabled(boolean enabled) {
		// Any call, even with false, marks the JavaScript check as done.
		_isJavaScriptChecked = true;
		_isJavaScriptEnabled = enabled;
	}

	/**
	 * Sets the name of the root target frame that references the frame layout.
	 * This is necessary to redirect according to a new frame layout. If not
	 * set, the default frame layout is used.
	 * 
	 * @param name
	 *            the name of the root target frame
	 */
	public void setRootFrameName(String name) {
		_rootFrameName = name;
	}

	/**
	 * Returns the name of the root target frame that references the frame
	 * layout. This is necessary to redirect according to a new frame layout.
	 * Returns the default frame name if not set.
	 * 
	 * @return the name of the root target frame
	 */
	public String getRootFrameName() {
		return (_rootFrameName != null) ? _rootFrameName
				: "com_belbelio_libs_htmlgui_root_frame";
	}

	/**
	 * Returns the SystemInfo that is associated with the SessionData.
	 * 
	 * @param sessionData
	 *            the SessionData from which the SystemInfo will be returned
	 * @return the SystemInfo that is associated with the given SessionData or
	 *         null if no such SystemInfo exists
	 */
	public static final SystemInfo getInstance(SessionData sessionData) {
		return sessionData == null ? null
				: (SystemInfo)sessionData.get(KEY_SYSTEM_INFO);
	}

	/**
	 * Stores this SystemInfo object in the given SessionData object.
	 * 
	 * @param sessionData
	 *            the SessionData object in which the SystemInfo shall be stored
	 */
	final public void storeInSessionData(SessionData sessionData) {
		sessionData.put(KEY_SYSTEM_INFO, this);
	}
}
