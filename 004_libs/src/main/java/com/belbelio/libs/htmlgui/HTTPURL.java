package com.belbelio.libs.htmlgui;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * This class represents an URL according to RFC 2396, with helper methods
 * for easier access to the query string parameters. The URL is created from
 * a string, and may be reconstructed as a string again by the <code>to...String()</code> methods.
 *
 * For any parameter that might be set by the methods described in this class (any <code>setXXX</code>,
 * <code>addXXX</code>, etc.) <code>null</code> is a valid parameter value.
 */
public class HTTPURL implements Cloneable {
    /**
     * The query parameters map each name to a Vector of values; the two flags mark which parts
     * must be rebuilt before the URI is used.
     */
    private URI _uri;
    private HashMap _queryStringParameters;
    private String _ref = null;
    private String _path = null;
    private String _queryString = null;
    private boolean _rebuildURL = true;
    private boolean _queryStringChanged = true;
    
    /**
     * Creates a new HTTPURL from the given URL string. This URL might be relative.
     *
     * @param spec the URL string
     * @throws IllegalArgumentException if the URL cannot be converted to an URI.
     */
    public HTTPURL(String spec) {
        this(URI.create(spec));
    }
    
    /**
     * Parses the query once, so the parameter map always matches the query string given at
     * construction.
     */
    private HTTPURL(URI url) {
    	_uri = url;
    	_queryString = url.getRawQuery();
        _ref = url.getFragment();
        _path = url.getPath();
        parseQueryString();
    }
    
    /**
     * Creates a new HTTPURL from the Request URL contained in the given <code>request</code>.
     * @param request the servlet request
     */
    public HTTPURL(HttpServletRequest request) {
        // The request URI contains no query, so the request's query string is set on its own
        // afterwards; a null query becomes empty.
        this(request.getRequestURI());
        setQueryString(request.getQueryString());
    }
    
    private void parseQueryString() {
        _queryStringParameters = new HashMap();
        if (_queryString != null) {
            // The servlet helper returns a String array per name, and each one is converted into a
            // Vector.
            HashMap parametersMap = new HashMap(HttpUtils.parseQueryString(_queryString));
            Set parameters = parametersMap.keySet();
            Iterator iterator = parameters.iterator();
            while (iterator.hasNext()) {
                Object parameter = iterator.next();
                Object value = parametersMap.get(parameter);
                List vector = null;
                // Single values are wrapped as well, so every map entry is a Vector whichever form
                // the parser returned.
                if (!value.getClass().isArray()) {
                    vector = new Vector(1);
                    vector.add(value);
                } else {
                    vector = new Vector(Arrays.asList((Object[]) value));
                }
                _queryStringParameters.put(parameter, vector);
            }
        }
    }
    
    /**
     * Null values are dropped and names with an empty Vector disappear; parameter order follows
     * the HashMap, not the original query.
     */
    private void buildQueryString() {
        StringBuffer parameterString = new StringBuffer();
        Set parameters = _queryStringParameters.keySet();
        Iterator iterator = parameters.iterator();
        try {
            while (iterator.hasNext()){
                String parameter = (String) iterator.next();
                Vector values = (Vector)_queryStringParameters.get(parameter);
                Iterator valueIterator = values.iterator();
                parameter = URLEncoder.encode(parameter, "UTF-8");
                while (valueIterator.hasNext()){
                    String value = (String)(valueIterator.next());
                    if(value != null) {
                        // Values and names are form-encoded as UTF-8, e.g. "a b" becomes "a+b".
                        value = URLEncoder.encode(value, "UTF-8");
                        if(parameterString.length() > 0)
                            parameterString.append("&");
                        parameterString.append(parameter + "=" + value);
                    }
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
        	// UTF-8 is always supported, so this branch cannot be reached.
        	throw new InternalError("This should never happen: " + e); 
        }
        _queryString = parameterString.toString();
    }

    /**
     * Returns this URL as string with every '&amp;' quoted as <code>&amp;amp;</code>.
     * @return URL string
     */
    public String toString() {
        return quoteURL(toPureString());
    }
    
    /**
     * Returns this URL as string without any replacements.
     * @return URL string
     */
    public String toPureString() {
        rebuildURL();
        return _uri.toASCIIString();
    }

    /**
     * The query is rebuilt first because replaceFileComponent builds the URI from the current
     * query string.
     */
    private void rebuildURL() {
        if (_queryStringChanged) {
            buildQueryString();
            _queryStringChanged = false;
        }
        if (_rebuildURL) {
            replaceFileComponent();
            _rebuildURL = false;
        }
    }
    
    /**
     * Returns this URL as string for redirection purposes, without a session id.
     * @return URL string
     */
    public String toRedirectURLString(HttpServletResponse response) {
        return toRedirectURLString(response,false);
    }
    
    /**
     * Returns this URL as string for redirection purposes. If <code>wantSessionIdInURL</code>
     * is set, the session id is encoded into the URL if needed.
     * @return URL string
     */
    public String toRedirectURLString(HttpServletResponse response, boolean wantSessionIdInURL) {
        if (wantSessionIdInURL)
            return response.encodeRedirectURL(toPureString());
        else
            return toPureString();
    }
    
    /**
     * Returns this URL as string with the session id encoded into the URL if needed,
     * without quoting the query string.
     * @return URL string
     */
    public String toPureURLString(HttpServletResponse response) {
        return response.encodeURL(toPureString());
    }
    
    /**
     * Returns this URL as string with needed session id and with quoted query sring.
     * No session id will be printed, if the session is managed via cookies. 
     * @return URL string
     */
    public String toURLString(HttpServletResponse response) {
        return quoteURL(response.encodeURL(toPureString()));
    }
    
    /**
     * Clones the HTTPURL
     * @return clone copy of HTTPURL
     */
    public Object clone() {
        // The copy is reparsed from the string form, so it shares no parameter Vectors with this
        // URL.
        return new HTTPURL(toPureString());
    }
    
    private void replaceFileComponent() {
        try {
			// A relative URI with no scheme, host or port; the multi-argument constructor quotes
			// characters that are illegal in the path and fragment, and the already encoded query
			// is inserted as it is.
			URI pathAndRef = new URI(null, null, null, -1, _path, null, _ref);
			String spec = pathAndRef.getRawPath();
			if (_queryString != null)
				spec += "?" + _queryString;
			if (pathAndRef.getRawFragment() != null)
				spec += "#" + pathAndRef.getRawFragment();
			_uri = new URI(spec);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e.toString());
		}
    }
    
    /**
     * Sets the whole path component, including any preceding '/'. That character is not added
     * automatically. Of course, this URL should really start with a '/', but it is not required.
     * @param path path component (e.g. <code>/say/hello</code>)
     * @see #appendPathPart(String)
     * @see #setLastPathComponent(String)
     */
    public void setPath(String path) {
    	if (path == null) {
    	    // A null path is stored as empty, so appendPathPart never sees null after this.
    	    path = "";
    	}
   		_path = path;
   		_rebuildURL = true;
    }
    
    /**
     * Adds one part of the path, e.g. <code>goodbye</code> to <code>/say/so</code>,
     * resulting in <code>/say/so/goodbye</code>.
     * @param str string to be appended to the path
     */
    public void appendPathPart(String str) {
    	if (_path != null) {
            // A slash is added only between non-empty text and the new part: "/say/so" plus "x"
            // gives "/say/so/x", and "" plus "x" gives "x".
            if (_path.length() > 0 && _path.charAt(_path.length() - 1) != '/') {
            	_path = _path + '/' + str;
            } else {
            	_path += str;
            }
        } else {
        	_path = str;
        }
        _rebuildURL = true;
    }

    /**
     * Sets the last component of the path, e.g. <code>goodbye</code> if the path is
     * <code>/say/so</code>, resulting in <code>/say/goodbye</code>.
     * @param str the last component of the path
     * @see #setPath(String)
     */
    public void setLastPathComponent(String str) {
        String path = _path;
        int lastIndex = path.lastIndexOf('/');
        if (lastIndex < 0) {
            // With no slash the whole path is replaced, e.g. "hello" becomes str.
            lastIndex = 0;
        } else {
            // include the slash in front of the last part
            ++lastIndex;
        }
        path = path.substring(0, lastIndex) + str;
        _path = path;
   		_rebuildURL = true;
    }
    
    /**
     * Sets the complete query string (without the preceding question mark).
     * @param query query string without preceding question mark
     */
    public void setQueryString(String query) {
        if (query == null) {
            // An empty query stays empty here, but a rebuilt empty query still ends up as "?" in
            // the URI.
            query = "";
        }
        _rebuildURL = true;
        _queryStringChanged = true;
        _queryString = query;
        parseQueryString();
    }
    
    /**
     * Sets the &quot;ref&quot; component of the URL, without preceding '#'.
     * @param ref &quot;ref&quot; component of the URL
     */
    public void setRef(String ref) {
        if (ref == null) {
            ref = "";
        }
        _ref = ref;
        _rebuildURL = true;
    }
    
    /**
     * Returns the query string.
     * @return query string
     */
    public String getQueryString() {
        rebuildURL();
        return _queryString;
    }
    
    /**
     * Returns the path component of the URL.
     * @return path component (e.g. <code>/say/hello</code>)
     */
    public String getPath() {
        return _path;
    }
    
    /**
     * Returns the &quot;ref&quot; component without preceding '#'.
     * @return &quot;ref&quot; component of the URL
     */
    public String getRef() {
        return _ref;
    }

    /**
     * Sets an field value for a field name. All current field values for this field name
     * are replaced with the value.
     * @param name the name of the field
     * @param value the value of the field
     * @see #setValuesForParameter(String, Vector)
     * @see #addValueForParameter(String, String)
     */
    public void setValueForParameter(String name, String value) {
        Vector vector = new Vector(1);
        vector.addElement(value);
        setValuesForParameter(name, vector);
    }
    
    /**
     * Sets the values for a field name. All current field values for this field name
     * are replaced with the values in the given vector.
     * @param name the name of the field
     * @param values the vector with all values for this field
     * @see #addValueForParameter(String, String)
     */
    public void setValuesForParameter(String name, Vector values) {
        _queryStringParameters.put(name, values);
        _queryStringChanged = true;
        _rebuildURL = true;
    }
    
    /**
     * Adds a field value for a field name. Another field value is added to the
     * field values list of the specified field, if there is no such field name
     * this will result simply in a setValueForParameter call.
     * @param name the name of the field
     * @param value the value to be added to the list
     * @see #setValueForParameter(String, String)
     */
    public void addValueForParameter(String name, String value) {
        Vector values = getValuesForParameter(name);
        if (values != null) {
            // Appends to the stored Vector in place, so callers holding it see the new value.
            values.add(value);
            _queryStringChanged = true;
            _rebuildURL = true;
        } else {
            setValueForParameter(name, value);
        }
    }
    
    /**
     * Returns the first field value for the field name, <code>null</code> if
     * there is no such value.
     * @param name the name of the field
     * @return the requested field value (the first one)
     * @see #getValuesForParameter(String)
     * @see #getValueForParameter(String, String)
     */
    public String getValueForParameter(String name) {
        Vector values = getValuesForParameter(name);
        if (values != null) {
            // Throws when a name is mapped to an empty Vector, because firstElement needs at least
            // one element.
            return (String) values.firstElement();
        } else {
            return null;
        }
    }
    
    /**
     * Returns the first field value for the field name, or the default value if
     * there is no such value.
     * @param name the name of the field
     * @param defaultValue returned if no field value exists for this name
     * @return the requested field value (the first one)
     * @see #getValuesForParameter(String)
     * @see #getValueForParameter(String)
     */
    public String getValueForParameter(String name, String defaultValue) {
        String value = getValueForParameter(name);
        return value != null ? value : defaultValue;
    }
    
    /**
     * Returns all field values for the specified field name. The
     * returned vector should be treated as 'read-only'
     * @param name the name of the field
     * @return the requested field value
     * @see #addValueForParameter(String, String)
     * @see #setValuesForParameter(String, Vector)
     * @see #getValueForParameter(String)
     * @see #getValueForParameter(String, String)
     */
    public Vector getValuesForParameter(String name) {
        return (Vector)_queryStringParameters.get(name);
    }
    
    /**
     * Returns all field names
     * @return the field names
     */
    public Set getParameterNames() {
        // The live key set; removing from it changes the parameters without marking the query for
        // rebuilding.
        return _queryStringParameters.keySet();
    }

    /**
     * Removes all fields for the specified field name.
     * @param name the name of the field
     * @see #setValuesForParameter(String, Vector)
     */
    public void removeParameter(String name) {
        if (_queryStringParameters.remove(name) != null) {
            _queryStringChanged = true;
            _rebuildURL = true;
        }
    }
    
    /**
     * Only '&' is escaped, e.g. "a=1&b=2" becomes "a=1&amp;b=2"; any existing "&amp;" is escaped
     * again.
     */
    public static String quoteURL(String url)
    {
    	int l=url.length();
    	StringBuffer sb = new StringBuffer(2*l);
    	

    	int pos=0;
    	int lastpos=0;
    	while ((pos = url.indexOf('&', lastpos)) > -1) {
    		sb.append(url.substring(lastpos, pos));
    		sb.append("&amp;");
    		lastpos = pos+1;
        }
        sb.append(url.substring(lastpos));
    	
    	return sb.toString();
    }

}
