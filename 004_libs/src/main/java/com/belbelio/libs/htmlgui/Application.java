package com.belbelio.libs.htmlgui;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The <code>Application</code> class provides information about the application main entry points,
 * i.e. the cms host and port and the authenticated user proxy accessor.
 */
public class Application {

	// properties keys:
	static final String KEY_CM_HOST = "cmHost";
	static final String KEY_CM_PORT = "cmHttpPort";
	static final String KEY_LOGLEVEL = "logLevel";
	static final String KEY_PM_CONTEXT_PATH = "pmContextPath";
    
	/**
	 * cached values:
	 */
	private static Application _instance;
	
	private String _cmHost;
	private int _cmHttpPort;
	private String _logLevelString;
	private String _pmContextPath;
	private final TokenManager _tokenManager;
    
	/**
	 * relation between log level strings and the effective log levels
	 */
	private static final Map _logLevelStringsToLevels;
	
    
	static {
		Map logLevelStringsToLevels = new HashMap();
		logLevelStringsToLevels.put("debug", Level.DEBUG);
		logLevelStringsToLevels.put("warn", Level.WARN);
		logLevelStringsToLevels.put("error", Level.ERROR);
		logLevelStringsToLevels.put("info", Level.INFO);
		logLevelStringsToLevels.put("fatal", Level.FATAL);
		
		// Read-only so getLogLevel can look levels up without copying the map.
		_logLevelStringsToLevels = Collections.unmodifiableMap(logLevelStringsToLevels);
	}
	
	
	/**
	 * Returns the host name of the maintenance cms.
     * @return the host name of the maintenance cms
     */
    public String getCmHost() {
    	return _cmHost;
    }
	
    /**
     * Returns the http port number of the maintenance cms.
     * @return the http port number of the maintenance cms
     */
	public int getCmHttpPort() {
		return _cmHttpPort;
	}
	    
	/**
	 * Gets the log4j log level of this application. This can be either <code>debug</code>,
	 * <code>info</code>, <code>warn</code>, <code>error</code> or <code>fatal</code>.  
	 * @return the log4j log level of this application
	 */
	public Level getLogLevel() {
		// An unknown level string from the configuration yields null here; the assert only catches
		// it when assertions are enabled.
		Level level = (Level) _logLevelStringsToLevels.get(_logLevelString);
		assert level != null;
		return level;
	}

    public String getPmContextPath() {
    	return _pmContextPath;
    }

    /**
     * Rebuilds the configuration as a map keyed by the same property names createInstance reads.
     */
    Map getConfig() {
        Map config = new HashMap();
        config.put(KEY_CM_HOST, _cmHost);
        config.put(KEY_CM_PORT, new Integer(_cmHttpPort));
        config.put(KEY_LOGLEVEL, _logLevelString);
        config.put(KEY_PM_CONTEXT_PATH, _pmContextPath);
        return config;
    }
    
    /**
	 * Returns the singleton instance of <code>Application</code>. 
	 * The application object must be created first by {@link #createInstance(InputStream)} before
	 * the {@link #getInstance()} method can be invoked.
	 * @return the singleton instance of <code>Application</code>
	 */
	public static Application getInstance() {
		// Not synchronized, so the value seen here may still be null while another thread is
		// inside createInstance.
		if (_instance == null) {
			throw new IllegalStateException("Application was not created yet.");
		}
		return _instance;
	}
	
	/**
	 * Each call replaces the singleton, and the earlier instance keeps its own token manager.
	 */
	public static synchronized Application createInstance(InputStream basicConfigFile)
			throws IOException {
		Properties p = new Properties();
		p.load(basicConfigFile);
		
		int port;
        try {
			// Defaults apply when a key is missing: port 3002, host localhost, level info, context
			// path /PM.
			port = Integer.parseInt(p.getProperty(KEY_CM_PORT, "3002"));
		} catch (NumberFormatException e) {
			Logger logger = Logger.getLogger("com.belbelio");
			logger.error("NumberFormatException: " + e.getMessage());
			logger.error("NumberFormatException: using port 3002");
			// A port that is not a number falls back to the default instead of failing startup.
			port = 3002;
		}
		_instance = new Application(p.getProperty(KEY_CM_HOST, "localhost"),
				port,
				p.getProperty(KEY_LOGLEVEL, "info"),
				p.getProperty(KEY_PM_CONTEXT_PATH, "/PM"),
				p.getProperty("instanceSecret"));
		return _instance;
	}

	private Application(String cmHost, int cmPort, String logLevel, String pmContextPath,
			String instanceSecret) {
		_cmHost = cmHost;
        _cmHttpPort = cmPort;
        _logLevelString = logLevel;
        _pmContextPath = pmContextPath;
        // Each instance gets its own token manager; the secret is null when the property is
        // missing.
        _tokenManager = new TokenManager();
        _tokenManager.setSecret(instanceSecret);
	}

    public TokenManager getTokenManager() {
        return _tokenManager;
    }
    
    /**
     * The session id is passed along with the credentials; calls on one instance are serialized.
     */
    public synchronized void authenticate(String login, String password, HttpSession session)
            throws LocalizableException, XMLAPIAuthenticationException {
        CMUserProxyAccessor.authenticate(_cmHost, _cmHttpPort, login,
                password, session.getId());
    }

    public synchronized boolean existsUser(String login, HttpSession session)
            throws LocalizableException {
        return CMUserProxyAccessor.existsUser(_cmHost, _cmHttpPort, _tokenManager, login, session
                .getId());
    }
}
