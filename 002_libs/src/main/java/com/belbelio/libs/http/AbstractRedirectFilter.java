package com.belbelio.libs.http;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractRedirectFilter extends HttpFilter {

    /**
     * Gibt die Lage der übergebenen .properties Datei an. Ist der Parameter nicht gesetzt, so
     * wird eine IllegalStateException geworfen.
     */
    private static final String PROPERTIES_PATH = "propertiesPath";

    /**
     * Wird eine Seite angefordert, die nicht in den Properties steht, so wird die hier angegebene
     * Seite als fester Wert zurückgeliefert. Ist dieser Parameter nicht vorhanden, wird die
     * Anfrage unverändert weitergereicht.
     */
    private static final String DEFAULT_DOC = "defaultDoc";
    
    private String _propertiesPath;
    private String _defaultDoc;
    protected Properties _properties;
    protected long _lastModified;

    public void init(FilterConfig config) throws ServletException {
        super.init(config);
        
        _propertiesPath = config.getInitParameter(PROPERTIES_PATH);
        _defaultDoc = config.getInitParameter(DEFAULT_DOC);
        // A missing propertiesPath fails init, whereas defaultDoc is optional and may stay null.
        if (_propertiesPath == null) {
            throw new IllegalStateException("Init parameter " + PROPERTIES_PATH + " has not been set!");
        }
}

    protected void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
        throws IOException, ServletException {
        String redirectKey = getRedirectKey(req);
        String redirect = getRedirect(req, redirectKey);
        if (redirect == null) {
            chain.doFilter(req, res);
        }
        else {
            res.sendRedirect(redirect);
        }
    }

    protected String getRedirect(HttpServletRequest request, String redirectKey) throws IOException {
        // Runs on every request before the lookup, so subclasses can reload _properties here;
        // _properties must be non-null whenever the key is non-null.
        adjustProperties(_propertiesPath);
        // A null key skips the lookup and falls through to the default.
        String redirect = redirectKey == null ? null : _properties.getProperty(redirectKey);
        // Unmapped keys go to defaultDoc. If that is unset too, null is returned and the request
        // is passed on unchanged.
        if (redirect == null) {
            redirect = _defaultDoc;
        }
        return redirect;
    }

    protected abstract void adjustProperties(String propertiesPath) throws IOException;

    /**
     * The lookup key defaults to the requested path; subclasses may use another key.
     */
    protected String getRedirectKey(HttpServletRequest request) {
    	return getRequestedPath(request);
    }

}
