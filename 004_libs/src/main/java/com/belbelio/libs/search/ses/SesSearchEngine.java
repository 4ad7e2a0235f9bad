/*
 * Runs a search by turning a SearchQuery into a ses-search XML request, sending it through the
 * inherited fetchResult, and mapping the searchResults part of the reply to a SearchResult. The
 * request is built in a fixed order, and each add method writes one child element. Optional
 * elements are left out when the query holds no value for them.
 */
package com.belbelio.libs.search.ses;

import com.belbelio.libs.search.CrulBasedSearchEngine;
import com.belbelio.libs.search.Direction;
import com.belbelio.libs.search.SearchEngine;
import com.belbelio.libs.search.SearchException;
import com.belbelio.libs.search.SearchQuery;
import com.belbelio.libs.search.SearchResult;
import com.belbelio.libs.search.SortCriterion;
import com.belbelio.libs.search.config.Configuration;
import com.belbelio.libs.search.config.ResultField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Element;

public class SesSearchEngine extends CrulBasedSearchEngine implements SearchEngine {

  private static Logger _log = Logger.getLogger(Configuration.class);

  public SesSearchEngine() {
    super("ses", "searchResults");
  }

  public SearchResult search(SearchQuery query) throws SearchException {
    String xml = buildSesSearch(query);
    Element element = fetchResult(new String[] {xml});
    return buildSearchResult(query, element);
  }

  private String buildSesSearch(SearchQuery query) {
    // The order of the add calls below fixes the order of the child elements in the request.
    Document document = DocumentHelper.createDocument();
    org.dom4j.Element root = document.addElement("ses-search");

    addQueryElement(root, query);
    addMinRelevanceElement(root, query);
    addMaxDocsElement(root, query);
    addOffsetElement(root, query);
    addSortOrderElement(root, query);
    addResultRecordElement(root, query);
    addSearchDirectionElement(root, query);
    addSearchBaseElement(root, query);
    return createXmlString(root);
  }

  private void addQueryElement(org.dom4j.Element root, SearchQuery query) {
    String parser = query.getParser();
    _log.debug("using parser: " + parser);
    // When the query names no parser, the request asks for the "explicit" parser.
    if (parser == null) {
      parser = "explicit";
    }
    root.addElement("query").addAttribute("parser", parser).addText(createQueryString(query));
  }

  private void addMinRelevanceElement(org.dom4j.Element root, SearchQuery query) {
    float minScore = query.getMinScore();
    // A minimum score of exactly 0 is treated as "not set", so no minRelevance element is sent.
    if (minScore != 0f) {
      root.addElement("minRelevance").setText(String.valueOf(minScore));
    }
  }

  private void addMaxDocsElement(org.dom4j.Element root, SearchQuery query) {
    int maxHits = query.getMaxHits();
    // Any negative value leaves maxDocs out, while 0 is still sent as a limit.
    if (maxHits > -1) {
      root.addElement("maxDocs").setText(String.valueOf(maxHits));
    }
  }

  private void addOffsetElement(org.dom4j.Element root, SearchQuery query) {
    // start must be 1-based, getStartIndex is 0-based,
    // so we have to increment start index
    int start = query.getStartIndex() + 1;
    // The page length goes out unchanged. For example, start index 20 with page size 10 becomes
    // start 21, length 10.
    int length = query.getPageSize();
    org.dom4j.Element offset = root.addElement("offset");
    offset.addElement("start").setText(String.valueOf(start));
    offset.addElement("length").setText(String.valueOf(length));
  }

  private void addSortOrderElement(org.dom4j.Element root, SearchQuery query) {
    List sortCriteria = query.getSortCriteria();
    // A null list skips sortOrder entirely, but an empty list still produces an empty sortOrder
    // element.
    if (sortCriteria == null) {
      return;
    }

    org.dom4j.Element order = root.addElement("sortOrder");
    for (Iterator i = sortCriteria.iterator(); i.hasNext();) {
      SortCriterion c = (SortCriterion) i.next();
      // Each criterion becomes one sortField in list order. For example, a descending "date" gives
      // a sortField with direction "desc" and the text date.
      String direction = c.isDescending() ? "desc" : "asc";
      order.addElement("sortField").addAttribute("direction", direction).setText(c.getFieldName());
    }
  }

  private void addResultRecordElement(org.dom4j.Element root, SearchQuery query) {
    org.dom4j.Element record = root.addElement("resultRecord");
    Set fields = query.getResultFields();
    for (Iterator i = fields.iterator(); i.hasNext();) {
      ResultField field = (ResultField) i.next();
      org.dom4j.Element elem = record.addElement("resultField");
      // Each formatting attribute is written only when the field defines it.
      if (field.getFormat() != null) {
        elem.addAttribute("format", field.getFormat());
      }
      if (field.getFormatter() != null) {
        elem.addAttribute("formatter", field.getFormatter());
      }
      if (field.getTimezone() != null) {
        elem.addAttribute("timezone", field.getTimezone());
      }
      elem.setText(field.getName());
    }
    // always request at least one field
    if (fields.isEmpty()) {
      // With no configured fields the record holds just one resultField with the text score.
      org.dom4j.Element elem = record.addElement("resultField");
      elem.setText("score");
    }
  }

  private void addSearchDirectionElement(org.dom4j.Element root, SearchQuery query) {
    Direction direction = query.getDirection();
    if (direction != null) {
      // Any direction other than NEWEST, including OLDEST, is sent as "oldest".
      String start = direction == Direction.NEWEST ? "newest" : "oldest";
      root.addElement("searchDirection").addAttribute("start", start);
    }
  }

  private void addSearchBaseElement(org.dom4j.Element root, SearchQuery query) {
    // getCollections must not return null. An empty set leaves out searchBase.
    if (query.getCollections().size() > 0) {
      org.dom4j.Element baseElement = root.addElement("searchBase");
      for (Iterator i = query.getCollections().iterator(); i.hasNext();) {
        String collection = (String) i.next();
        baseElement.addElement("collection").setText(collection);
      }
    }
  }

  protected SearchResult buildSearchResult(SearchQuery query, Element element) {
    // A missing response element gives the inherited empty result instead of an error.
    if (element == null) {
      return getEmptyResult(query);
    }
    DOMReader reader = new DOMReader();
    // The whole owning DOM document is converted to dom4j, and the path is then followed from its
    // root. The reply must contain ses-response, ses-code and searchResults in that order.
    Document response = reader.read(element.getOwnerDocument());
    org.dom4j.Element results = response.getRootElement()
                              .element("ses-response")
                              .element("ses-code")
                              .element("searchResults");
    // The hits attribute carries the total hit count, which can be larger than the number of
    // record elements on this page. A missing or non-numeric value makes parseInt throw.
    int hitCount = Integer.parseInt(results.attributeValue("hits"));
    List hits = createHits(results.elements("record"));
    // Page size and page index come from the query, not from the reply.
    return new SearchResult(hits, hitCount, query.getPageSize(), query.getPageIndex());
  }

  /**
   * Keeps the order of the records, and creates each hit with the inherited createHit.
   */
  protected final List createHits(List records) {
    List hits = new ArrayList(records.size());
    for (Iterator i = records.iterator(); i.hasNext();) {
      org.dom4j.Element record = (org.dom4j.Element) i.next();
      hits.add(createHit(record));
    }
    return hits;
  }

}
