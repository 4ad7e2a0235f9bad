package com.belbelio.libs.oif.search;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants shared by the search components.
 */
public final class SearchConstants {

    /**
     * The types of fields and values that {@link QueryFragment} takes values for.
     */
    public static final Set VALID_FIELD_TYPES = Collections.unmodifiableSet(new HashSet(
            Arrays.asList(new String[] {"string", "text", "enum", "multienum", "date"})));

    /**
     * Never instantiated; only the constants are used.
     */
    private SearchConstants() {
    }

}
