/*
 * Holds a query as an entity name plus a map of string parameters, and turns it into XML and back.
 * The element constructor reads the entity name, fills the map from the element, then removes the
 * entity name and maxResults from the map so that it holds only search parameters. buildXml writes
 * the reverse shape: a query element carrying an isFixed attribute, an optional maxResults child,
 * one child per parameter and the entity name last. addQueryToElement instead writes the
 * parameters into a given where element and puts maxResults there as an attribute.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A simple query containing a map with query parameter pairs and some data to make it serializable
 * and executable.
 */
public class MapQuery implements Query {

	private static Log _log = LogFactory.getLog(MapQuery.class);

	private static final String IS_FIXED = "isFixed";
	private static final String ENTITY_NAME = "entityName";

	private String _entityName;
	private boolean _isFixed;
	private Map _whereData;
	/**
	 * Result limit; -1 means no limit, and only values above zero are ever written to XML, so 0
	 * and -1 both leave the limit out.
	 */
	private int _maxResults;
	
	public MapQuery(String entityName) {
		_entityName = entityName;
		_whereData = new HashMap();
		_isFixed = false;
		_maxResults = -1;
	}

	public MapQuery(String entityName, String key, String value) {
		this(entityName);
		_whereData.put(key, value);
	}

	public MapQuery(Element element) throws ParseException {
		this(XmlUtil.getExistingText(element, ENTITY_NAME));
		XmlUtil.addChildValuesFromNodeToMap (element, _whereData);
		// Removed so that the entity name is not written back out as an ordinary parameter.
		_whereData.remove(ENTITY_NAME);
		_isFixed = XmlUtil.parseBoolean(element.getAttribute(IS_FIXED));
		// maxResults is taken out of the parameter map and parsed; if it is absent the limit stays
		// -1, and a value such as "abc" logs a warning and also leaves -1.
		String maxResultsString = (String) _whereData.remove(MAXIMUM_RESULTS);
		try {
			if (maxResultsString != null) {
				_maxResults = Integer.parseInt(maxResultsString);
			}
		} catch (NumberFormatException e) {
			_log.warn("Cannot parse value '" + maxResultsString
					+ "' of " + MAXIMUM_RESULTS
					+ ". Assuming no restriction on result size.", e);
			_maxResults = -1;
		}
 	}

	public String getEntityName() {
		return _entityName;
	}
	
	public final boolean isFixed() {
		return _isFixed;
	}
	
	/**
	 * This base query has no error state, so it reports success; SimpleObjectQuery overrides this.
	 */
	public boolean wasLastExecSuccessful() {
		return true;
	}

	public final void put(String key, String value) {
		_whereData.put(key, value);
	}
	
	public final String get(String key) {
		return (String) _whereData.get(key);
	}
	
	public final void remove(String key) {
		_whereData.remove(key);
	}
	
	public void addQueryToElement(Element whereElement) {
		addQueryToElement(whereElement, _whereData);
		if (_maxResults > 0) {
			whereElement.setAttribute(MAXIMUM_RESULTS, Integer.toString(_maxResults));
		}
	}
	
	
	protected static void addQueryToElement(Element parent, Map map) {
		Set keys = map.keySet();
		Iterator i = keys.iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			String value = (String) map.get(key);
			XmlUtil.appendTextElement(parent, key, value);
		}
	}
	
	public final Collection getParameterKeys() {
		// Read-only view of the live key set, so later put or remove calls show through it.
		return Collections.unmodifiableSet(_whereData.keySet());
	}

	public void buildXml(Element parent) {
		Document doc = parent.getOwnerDocument();
		Element queryElement = doc.createElement(QUERY_ELEMENT_NAME);
		queryElement.setAttribute(IS_FIXED, String.valueOf(_isFixed));
		parent.appendChild(queryElement);
		if (_maxResults > 0) {
			XmlUtil.appendTextElement(queryElement, MAXIMUM_RESULTS, Integer.toString(_maxResults));
		}
		addQueryToElement(queryElement, _whereData);
		XmlUtil.appendTextElement(queryElement, ENTITY_NAME, _entityName);
	}


	public String getSearchCommand() {
		return "where";
	}
	
	public String toString() {
		return getClass().getName() + _whereData;
	}

	public final void setMaximumResultsSize(int n) {
		_maxResults = n;
	}
	
	public final int getMaximumResultsSize() {
		return _maxResults;
	}
	
	protected final Map getWhereData() {
		return _whereData;
	}
	
	/**
	 * Replaces the map itself; later put, get and remove calls work on the map passed in.
	 */
	protected final void setWhereData(Map m) {
		_whereData = m;
	}
}
