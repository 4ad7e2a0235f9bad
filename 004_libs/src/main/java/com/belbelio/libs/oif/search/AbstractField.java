package com.belbelio.libs.oif.search;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * Contains all information about a field to be searched for. A field is one
 * field in an entity (an object or a miniattibute).
 */
public abstract class AbstractField extends TypedComponent {

    /**
     * Defaults to an empty set so every operator is valid until invalid operators are configured.
     */
    private Set _invalidOperators = Collections.EMPTY_SET;

    public abstract boolean isValidFor(String entityName);

    boolean isValidFor(Operator operator) {
        return !_invalidOperators.contains(operator);
    }

    /**
     * This operators are not valid for this field. They override valid
     * operators in {@link Operator#setValidFields(Set)}.
     */
    public void setInvalidOperators(Set invalidOperators) {
        try {
            // Copying into an Operator array throws ArrayStoreException for any non-Operator
            // element, so a wrong bean type fails here at configuration time instead of later.
            new ArrayList<Operator>(invalidOperators).toArray(
                new Operator[invalidOperators.size()]);
        } catch (ArrayStoreException e) {
            throw new IllegalArgumentException(
                "Illegal operator have to be operator instances." +
                "For spring, use bean ref with a valid operator id.");
        }
        // The given set is kept as is, not copied.
        _invalidOperators = invalidOperators;
    }

    public abstract LocalizedString getTitle();

}
