/*
 * Base class for search engines that send XML request strings through an XMLAPI accessor and turn
 * the reply into a SearchResult. Subclasses build request strings with createXmlString and
 * createQueryString, send them through fetchResult, and turn the returned element into results
 * with createHit or getEmptyResult. The default accessor is built on the first fetchResult from
 * the host, port, user and token manager set at that moment. Set those values before the first
 * search, or call setAccessor to supply a different accessor.
 */
package com.belbelio.libs.search;

import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIAccessor;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessor;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public abstract class CrulBasedSearchEngine {

	private static Logger _log = Logger.getLogger(CrulBasedSearchEngine.class);

	private final XMLAPIConfig _config;
	private final String _resultElementName;
	private XMLAPIAccessor _accessor;
	private String _host;
	private int _port;
	private String _user;
	private TokenManager _tokenManager;

	
	public CrulBasedSearchEngine(String commandPrefix, String resultElementName) {
		// Only the command prefix differs between subclasses, and every payload this instance
		// sends uses this one config.
		_config = new XMLAPIConfig(commandPrefix, "", "", "");
		_resultElementName = resultElementName;
	}
	
	
	public abstract SearchResult search(SearchQuery query) throws SearchException;

	
	public void setHost(String host) {
		_host = host;
	}
	
	public void setPort(int port) {
		_port = port;
	}
	
	public final void setUser(String user) {
		_user = user;
	}
	
	public final void setTokenManager(TokenManager tokenManager) {
		_tokenManager = tokenManager;
	}
	
	/**
	 * Pretty-prints the element and trims surrounding whitespace. Any IOException is rethrown as
	 * an unchecked IllegalStateException, so callers need no throws clause.
	 */
	protected String createXmlString(Element element) {
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			StringWriter out = new StringWriter();
			XMLWriter writer = new XMLWriter(out, format);
	        writer.write(element);
	        writer.close();
	        return out.toString().trim();
		} catch(IOException e) {
			throw (IllegalStateException)
				new IllegalStateException("Cannot write to StringWriter.").initCause(e);
		}
	}
	
	/**
	 * A query with no condition renders as an empty query string instead of failing.
	 */
	protected String createQueryString(SearchQuery query) {
		Condition condition = query.getCondition();
		return condition == null ? "" : condition.renderForSes();
	}
	
	/**
	 * Registers all given strings as one request in a single payload, and reads only the first
	 * response of the reply. Returns null when that response reports no entries. Other
	 * unsuccessful responses throw SearchException, carrying the first code's error stack when
	 * there is a code. LocalizableException from the transport is wrapped in SearchException.
	 */
	public org.w3c.dom.Element fetchResult(String[] xmls) throws SearchException {
		_log.debug("Request: " + Arrays.asList(xmls));
		try {
			XMLAPIRequestPayload payload = new XMLAPIRequestPayload(_config);
			payload.createAndRegisterRequest(xmls);
			XMLAPIResponse response = getAccessor().performRemoteAction(payload).getResponseByIndex(0);
			org.w3c.dom.Element result = response.getResponseBody();
			// The no-entries check runs before the success check, so that status gives null (an
			// empty result for subclasses) and not an exception.
			if (hasNoEntries(response)) {
				return null;
			} else if (!response.isSuccessful()) {
				throw new SearchException(
						"Search returned error: " + result,
						response.getCodeCount() > 0 ? response.getCodeAtIndex(0).getErrorStack() : null);
			}
			return result;
		} catch(LocalizableException e) {
			throw new SearchException("Search failure", e);
		}
	}
	
	protected abstract SearchResult buildSearchResult(SearchQuery query, org.w3c.dom.Element result) 
		throws SearchException;
	
	/**
	 * A hit count of 0 yields zero pages, so the result's current page is null.
	 */
	protected final SearchResult getEmptyResult(SearchQuery query) {
		return new SearchResult(Collections.EMPTY_LIST, 0, query.getPageSize(), 0);
	}
	
	private boolean hasNoEntries(XMLAPIResponse response) {
		return response.getCodeAtIndex(0).getStatusCode() == XMLAPIRemoteAccessor.CODE_NO_ENTRIES_FOUND;
	}

	/**
	 * The default accessor is built once and reused. Host, port, user or token manager set later
	 * do not reach it.
	 */
	private XMLAPIAccessor getAccessor() {
		if (_accessor == null) {
			_log.debug("Host: " + _host);
			_log.debug("Port: " + _port);

			_accessor = new DefaultAccessor();
		}
		return _accessor;
	}

	public void setAccessor(XMLAPIAccessor accessor) {
		_accessor = accessor;
	}


	/**
	 * Maps each child element's name to its text, and a repeated name keeps the last text. For
	 * example, a record with title A and id 7 gives {title=A, id=7}.
	 */
	protected final Hit createHit(Element record) {
		Map entries = new HashMap();
		List fields = record.elements();
		for (Iterator i = fields.iterator(); i.hasNext(); ) {
			Element field = (Element) i.next();
			entries.put(field.getName(), field.getText());
		}
		return new Hit(entries);
	}
	
	/**
	 * Reads the enclosing engine's connection fields while it is being constructed, so it reflects
	 * their values at first use.
	 */
	private class DefaultAccessor extends XMLAPIRemoteAccessor {
		public DefaultAccessor() {
			super(new XMLAPIClient(_host, _port));
			client.setLogin(_user);
			client.setTokenManager(_tokenManager);
		}

		public String getXMLName() {
			return _resultElementName;
		}
	}
}
