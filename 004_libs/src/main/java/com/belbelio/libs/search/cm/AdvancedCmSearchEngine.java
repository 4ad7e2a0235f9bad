/*
 * Runs a "cm" search by sending two requests together. The first is an obj-search carrying the
 * query text, paging, hit limit and collections. The second is an obj-get naming the fields to
 * return. The reply's first cm-code holds statistics with the total hit count, and each later
 * cm-code wraps one obj record that becomes a Hit. A null from fetchResult, meaning no entries,
 * becomes an empty result.
 */
package com.belbelio.libs.search.cm;

import com.belbelio.libs.search.CrulBasedSearchEngine;
import com.belbelio.libs.search.SearchEngine;
import com.belbelio.libs.search.SearchException;
import com.belbelio.libs.search.SearchQuery;
import com.belbelio.libs.search.SearchResult;
import com.belbelio.libs.search.config.ResultField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Element;

public class AdvancedCmSearchEngine extends CrulBasedSearchEngine implements SearchEngine {

	public AdvancedCmSearchEngine() {
		super("cm", "obj");
	}

	public SearchResult search(SearchQuery query) throws SearchException {
		// buildSearchResult reads statistics from the first cm-code and records from the rest, so
		// the search request comes before the get request.
		String[] xmls = new String[] { createObjSearchXml(query), createObjGetXml(query) };
		Element element = fetchResult(xmls);
		return buildSearchResult(query, element);
	}

	protected SearchResult buildSearchResult(SearchQuery query, Element element)
	throws SearchException {
		if (element == null) {
			return getEmptyResult(query);
		}
		DOMReader reader = new DOMReader();
		// Converts the whole owning DOM document to dom4j, then walks from its root down to
		// cm-response.
		Document response = reader.read(element.getOwnerDocument());
		org.dom4j.Element results = response.getRootElement().element("cm-response");
		List codeElements = results.elements("cm-code");
		org.dom4j.Element statistics = ((org.dom4j.Element) codeElements.get(0)).element("statistics");
		try {
			// Non-numeric hits text raises NumberFormatException, which becomes a SearchException
			// below.
			int totalHits = Integer.parseInt(statistics.element("hits").getText());
			// Skips the statistics code at index 0. A reply with only that code gives an empty hit
			// list.
			List hits = createHits(codeElements.subList(1, codeElements.size()));
			return new SearchResult(hits, totalHits, query.getPageSize(), query.getPageIndex());
		} catch(NumberFormatException e) {
			throw new SearchException(
					"Could not parse search answer: " + e.getMessage(), e);
		}

	}

	protected final List createHits(List records) {
		List hits = new ArrayList(records.size());
		for (Iterator i = records.iterator(); i.hasNext(); ) {
			org.dom4j.Element record = (org.dom4j.Element) i.next();
			// Each record wraps an obj element, and that element's children become the hit's
			// entries.
			record = record.element("obj");
			hits.add(createHit(record));
		}
		return hits;
	}

	private String createObjSearchXml(SearchQuery query) {
		Document document = DocumentHelper.createDocument();
		org.dom4j.Element element = document.addElement("obj-search");
		element.addElement("query").addText(createQueryString(query));
		element.addElement("parser").addText("explicit");
		element.addElement("returnOption").addText("objectsAndStatistics");
		int maxHits = query.getMaxHits();
		// Only -1 maps to unlimited. Any other value, 0 included, is sent as it is.
		element.addElement("maxDocs").addText(maxHits == -1 ? "unlimited" : String.valueOf(maxHits));
		// The remote offset counts from one, so start index 20 is sent as 21.
		element.addElement("offsetStart").setText(String.valueOf(query.getStartIndex() + 1));
		element.addElement("offsetLength").setText(String.valueOf(query.getPageSize()));
		Set collections = query.getCollections();
		if (!collections.isEmpty()) {
			// Each collection name gets a leading space, so {a, b} gives " a b" in set iteration
			// order. Each element must be a String.
			StringBuffer s = new StringBuffer();
			for (Iterator i = query.getCollections().iterator(); i.hasNext(); ) {
				s.append(" ");
				s.append((String) i.next());
			}
			element.addElement("collections").setText(s.toString());
		}
		return createXmlString(element);
	}

	private String createObjGetXml(SearchQuery query) {
		Document document = DocumentHelper.createDocument();
		org.dom4j.Element element = document.addElement("obj-get");
		// Each result field becomes an empty child named after it, so title and id give obj-get
		// with title and id children.
		for (Iterator i = query.getResultFields().iterator(); i.hasNext(); ) {
			ResultField field = (ResultField) i.next();
			element.addElement(field.getName());
		}
		return createXmlString(element);
	}

}
