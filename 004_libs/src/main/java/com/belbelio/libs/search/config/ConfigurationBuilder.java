/*
 * Contract for turning a property map into a parsed search Configuration.
 */
package com.belbelio.libs.search.config;

import com.belbelio.libs.search.SearchException;

import java.util.Map;

public interface ConfigurationBuilder {
		public abstract Configuration build(Map properties) throws SearchException;
}
