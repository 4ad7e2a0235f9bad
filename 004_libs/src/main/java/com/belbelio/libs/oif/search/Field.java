/*
 * Describes a search field configured as a Spring bean: its title, its enum values, the field name
 * used for entity queries and the field names used when no entity is given. SEARCH_FIELDS lists,
 * per entity, which field names are accepted, and isValidFor checks the field against it.
 * afterPropertiesSet requires the type and titles to be set, and the values too wherever
 * supportsValues is true.
 */
package com.belbelio.libs.oif.search;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;

/**
 * A component which represents a field ready for being used in search queries.
 *
 * @see Operator
 */
public class Field extends AbstractField implements InitializingBean {

    /**
     * Keys are entity names; values are the sets of names that getCmField may return for a field
     * to be valid for that entity.
     */
    static final Map SEARCH_FIELDS = new HashMap();

    static {
        SEARCH_FIELDS.put("obj",
                new HashSet(Arrays.asList(new String[] {"name", "title", "nameOrTitle", "objType", "objClass", "state"})));
        SEARCH_FIELDS.put("objClass",
                new HashSet(Arrays.asList(new String[] {"name", "title", "objType"})));
        SEARCH_FIELDS.put("attribute",
                new HashSet(Arrays.asList(new String[] {"name", "title", "attrType"})));
    }

    private LocalizedString _title;

    private Map _enumValues;

    private String _cmField;

    private List _sesFields;

    final String getCmField() {
        // Defaults to the field id when no name was configured.
        return _cmField == null ? getId() : _cmField;
    }

    public final void setCmField(String field) {
        this._cmField = field;
    }

    final List getSesFields() {
        return _sesFields == null ? Collections.singletonList(getId()) :
                _sesFields;
    }

    /**
     * null restores the default (the id), and "" stores an empty list, which makes the field
     * invalid for searches without an entity. Any other string becomes a one-element list.
     */
    public final void setSesField(String field) {
        if (field == null) {
            setSesFields(null);
        } else if (field.length() == 0) {
            setSesFields(Collections.EMPTY_LIST);
        } else {
            setSesFields(Collections.singletonList(field));
        }
    }

    public final void setSesFields(List fields) {
        this._sesFields = fields;
    }

    final Map getValues() {
        return _enumValues;
    }

    public final void setValues(Map values) {
        // Values are validated by checkValues before they replace the stored map.
        checkValues(values);
        this._enumValues = values;
    }

    public final LocalizedString getTitle() {
        return _title;
    }

    public final void setTitles(Map titles) {
        this._title = new LocalizedText(titles);
    }

    public boolean isValidFor(String entityName) {
        if (entityName == null) {
            // Without an entity, the field is valid unless its SES field list was explicitly
            // emptied.
            return _sesFields == null || !_sesFields.isEmpty();
        }

        Set validNames = (Set) SEARCH_FIELDS.get(entityName);
        // An entity name missing from SEARCH_FIELDS is an error rather than false. For example,
        // "objClass" accepts a field whose name is "title" but rejects one named "state".
        if (validNames == null) {
            throw new IllegalArgumentException("Entity '" + entityName
                    + "' not supported!");
        }
        return validNames.contains(getCmField());
    }

    public void afterPropertiesSet() throws IllegalStateException {
        if (getType() == null) {
            throw new IllegalStateException("Property type not set!");
        }
        if (supportsValues() && _enumValues == null) {
            throw new IllegalStateException("Property values not set!");
        }
        if (_title == null) {
            throw new IllegalStateException("Property titles not set!");
        }
    }

}
