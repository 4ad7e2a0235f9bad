package com.belbelio.libs.oif.search;

import com.belbelio.libs.bean.Bean;

/**
 * Marks the beans a {@link SearchRegistry} holds: fields, operators and modifiers.
 */
public interface SearchComponent extends Bean {
}
