/*
 * Enumeration attribute holding a fixed list of allowed values and an optional list of display
 * titles that matches it by index. The constructor stores both as unmodifiable lists and rejects
 * titles whose count differs from the values. isEditable reports false when there are no values at
 * all.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.Collections;
import java.util.List;

/**
 * Implements an enumeration attribute in the CM.
 */
public abstract class AbstractCMEnumAttribute extends CMAttribute {

    private final List _possibleValues;
    private final List _possibleValuesTitles;

    protected AbstractCMEnumAttribute(
        String name,
        String type,
        LocalizedString labelTitle,
        LocalizedString displayTitle,
        LocalizedString helpText,
        boolean isSearchableInCM,
        boolean isSearchableInTE,
        List editFieldSpecs,
        List possibleValues,
        List possibleValuesTitles) {

        super(name, type, labelTitle, displayTitle, helpText, isSearchableInCM, isSearchableInTE, editFieldSpecs);

        // possibleValues must not be null, because Collections.unmodifiableList throws
        // NullPointerException on null.
        _possibleValues = Collections.unmodifiableList(possibleValues);
        if (possibleValuesTitles != null) {
            // Title i labels value i, so three values with two titles throw here.
            if (possibleValuesTitles.size() != possibleValues.size()) {
                throw new IllegalArgumentException(
                    "The lists of the possible values and their titles do not have equal length."
                        + " values = "
                        + possibleValues
                        + ", titles = "
                        + possibleValuesTitles);
            }
            _possibleValuesTitles = Collections.unmodifiableList(possibleValuesTitles);
        } else {
            // Null means no titles were given, so callers of getPossibleValuesTitles must handle
            // null.
            _possibleValuesTitles = null;
        }
    }

    public List getPossibleValues() {
        return _possibleValues;
    }

    public List getPossibleValuesTitles() {
        return _possibleValuesTitles;
    }

    public boolean isEditable() {
        // Overrwrites the function of the CMAttribute as the enum type may be not editable
        // despite the readonly flags.
        if (getPossibleValues().size() == 0) {
            return false;
        }
        return super.isEditable();
    }

}
