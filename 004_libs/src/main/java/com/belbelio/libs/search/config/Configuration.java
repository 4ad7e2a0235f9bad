/*
 * Holds the settings of one search: a condition, the result fields, sort criteria, collection
 * names, paging and score limits, a parser name and an optional query log. The public constructor
 * copies the given sets and list so that later changes by the caller do not reach this object.
 * Collection names are kept internally as Collection objects and turned back into plain names each
 * time they are read.
 */
package com.belbelio.libs.search.config;

import com.belbelio.libs.search.Condition;
import com.belbelio.libs.tracking.QueryLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Configuration {
  private Condition[] _condition;
  private Set _resultFields;
  private List _sort;
  private Set _collections;
  private Integer _pageSize;
  private Integer _maxHits;
  private Float _minScore;
  private String _parser;
  private QueryLog _log;

  public Configuration(Condition condition,
                       Set resultFields,
                       Set collectionNames,
                       List sortCriteria,
                       Integer pageSize,
                       Integer maxHits,
                       Float minScore,
                       String parser) {
    // The single condition is wrapped in a one-element array and getCondition reads it back from
    // index 0.
    _condition = new Condition[] {condition};
    // resultFields must not be null, because the HashSet copy constructor needs a collection.
    _resultFields = new HashSet(resultFields);
    // A null sort list stays null, so callers can tell "no sorting" apart from an empty list.
    _sort = (sortCriteria == null) ? null : new ArrayList(sortCriteria);
    _collections = asCollectionObjects(collectionNames);
    _pageSize = pageSize;
    _maxHits = maxHits;
    _minScore = minScore;
    _parser = parser;
  }

  /**
   * Leaves every field null, including the log.
   */
  private Configuration() {
  }

  public final Condition getCondition() {
    return _condition[0];
  }

  public final Set getResultFields() {
    return _resultFields;
  }

  public final List getSortCriteria() {
    return _sort;
  }

  public final Integer getPageSize() {
    return _pageSize;
  }

  public final Set getCollections() {
    // A new name set is built on each call, so changes to the returned set do not affect this
    // object.
    return asCollectionNames(_collections);
  }

  public final Integer getMaxHits() {
    return _maxHits;
  }

  public final Float getMinScore() {
    return _minScore;
  }

  public final String getParser() {
    return _parser;
  }

  /**
   * The query log entry read from the <code>&lt;log&gt;</code> element; null when it is missing.
   */
  public final QueryLog getLog() {
    return _log;
  }

  private static Set asCollectionNames(Set collections) {
    if (collections == null) {
      // The shared empty set is immutable, so callers must not add names to it.
      return Collections.EMPTY_SET;
    }
    Set result = new HashSet();
    for (Iterator i = collections.iterator(); i.hasNext();) {
      Collection collection = (Collection) i.next();
      result.add(collection.getName());
    }
    return result;
  }

  private static Set asCollectionObjects(Set names) {
    if (names == null) {
      return null;
    }
    Set result = new HashSet();
    for (Iterator i = names.iterator(); i.hasNext();) {
      String name = (String) i.next();
      // Duplicate names are already merged by the incoming Set, so each name yields one
      // Collection.
      result.add(new Collection(name));
    }
    return result;
  }
}
