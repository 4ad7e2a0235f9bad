/*
 * Mutable bundle of search parameters that a caller fills and hands to a search engine. Defaults
 * are page size 10, page index 0, max hits -1 and minimum score 0. The result-field and collection
 * getters return an empty set instead of null, so callers can iterate them without a null check.
 */
package com.belbelio.libs.search;

import com.belbelio.libs.tracking.QueryLog;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SearchQuery {

	private Condition _condition;
	private List _sortCriteria;
	private Set _resultFields;
	private int _pageSize = 10;
	private int _pageIndex = 0;
	/**
	 * -1 means no limit, and AdvancedCmSearchEngine sends it as unlimited.
	 */
	private int _maxHits = -1;
	private float _minScore = 0f;
	private Direction _direction;
	private Set _collections;
	private String _parser;
	private QueryLog _queryLog;

	
	public Condition getCondition() {
		return _condition;
	}

	public void setCondition(Condition condition) {
		_condition = condition;
	}

	public List getSortCriteria() {
		return _sortCriteria;
	}

	public void setSortCriteria(List sortCriteria) {
		_sortCriteria = sortCriteria;
	}
	
	public Set getResultFields() {
		// Returns the stored set itself, so later changes to it are visible here.
		return _resultFields == null ? Collections.EMPTY_SET : _resultFields;
	}

	public void setResultFields(Set resultFields) {
		_resultFields = resultFields;
	}

	public int getPageSize() {
		return _pageSize;
	}

	public void setPageSize(int pageSize) {
		_pageSize = pageSize;
	}

	public int getPageIndex() {
		return _pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		_pageIndex = pageIndex;
	}

	public int getMaxHits() {
		return _maxHits;
	}

	public void setMaxHits(int maxHits) {
		_maxHits = maxHits;
	}

	public float getMinScore() {
		return _minScore;
	}

	public void setMinScore(float score) {
		_minScore = score;
	}

	public Direction getDirection() {
		return _direction;
	}

	public void setDirection(Direction direction) {
		_direction = direction;
	}

	/**
	 * Zero-based offset of the first hit on the current page. For example, page size 10 and page
	 * index 2 give 20. Engines that count from one add 1.
	 */
	public int getStartIndex() {
		return _pageSize * _pageIndex;
	}

	public final Set getCollections() {
		return _collections == null ? Collections.EMPTY_SET : _collections;
	}

	public final void setCollections(Set collections) {
		_collections = collections;
	}

	public final void setParser(String parser) {
		_parser = parser;
	}

	public String getParser() {
		return _parser;
	}

	/**
	 * The log entry TrackingWrapper writes for this query; null when none is configured.
	 */
	public QueryLog getLog() {
		return _queryLog;
	}

	public void setLog(QueryLog log) {
		_queryLog = log;
	}

}
