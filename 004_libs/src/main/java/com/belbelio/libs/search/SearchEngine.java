/*
 * Single-method contract for running a query and returning its result.
 */
package com.belbelio.libs.search;

public interface SearchEngine {

    SearchResult search(SearchQuery searchQuery) throws SearchException;
    
}
