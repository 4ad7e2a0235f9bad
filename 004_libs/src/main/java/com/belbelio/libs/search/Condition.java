/*
 * Declares a search condition that renders itself as text through renderForSes.
 */
package com.belbelio.libs.search;

public interface Condition {

    String renderForSes();

}
