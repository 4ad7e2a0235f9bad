package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.search.ParseException;

import org.w3c.dom.Element;

/**
 * A query in the form of a map of search parameters that are dependent on the specific query
 * implementation. Search parameters are pairs of keys (element names) and values.
 */
public interface Query {
	final static String QUERY_ELEMENT_NAME = "query";
	
	/**
	 * Used both as a child element and as an attribute name when serialising the limit.
	 */
	final static String MAXIMUM_RESULTS = "maxResults";
	
	/**
	 * Sets the maximum result set size. -1 means no restrictions.
	 */
	void setMaximumResultsSize(int size);
	
	/**
	 * @see	#setMaximumResultsSize
	 */
	int getMaximumResultsSize();
	
	/**
	 * Returns the entity names for which this query searches. A query searches over entites of
	 * a common type, for example obj.
	 */
	String getEntityName();
		
	/**
	 * Returns true if this query cannot be changed anymore.
	 */
	boolean isFixed();
	
	/**
	 * Returns true if the last performed execution completed successfully.
	 */
	boolean wasLastExecSuccessful();
	
	/**
	 * Add all parameters that are necessary for the query to the where Element
	 */
	void addQueryToElement(Element whereElement) throws ParseException;
	
	/**
	 * Build the complete xml.
	 */
	void buildXml(Element parent);

	
	/**
	 * Returns the search command to be used, for example 'where'.
	 * @return The search command.
	 */
	String getSearchCommand();
	
}
