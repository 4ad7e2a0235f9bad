package com.belbelio.libs.oif.search;

import com.belbelio.libs.bean.AbstractBean;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An operator which can be applied to search fields in query fragments.
 *
 * @see Field
 */
public class Operator
        extends AbstractBean implements SearchComponent {

    private Set _fieldTypes;

    private String _valueType;

    private String _cmRestrictionFragment;

    private LocalizedString _label;

    private TypedComponent _modifier;

    private java.util.Set _validFields;

    public void setFieldTypes(Set types) {
        // Every type is checked before the set is stored, so an unknown type leaves the old set in
        // place.
        for (final Iterator i = types.iterator(); i.hasNext();) {
            final String fieldType = (String) i.next();
            if (!SearchConstants.VALID_FIELD_TYPES.contains(fieldType)) {
                throw new IllegalArgumentException("Unknown field type: "
                        + fieldType);
            }
        }
        this._fieldTypes = types;
    }

    protected Set getFieldTypes() {
        return _fieldTypes;
    }

    /**
     * Sets the type of the value this operator takes. The value type has to be
     * one of the valid field types.
     *
     * @param valueType the type of the value, <code>""</code> indicates that
     * the operator takes no value
     */
    public void setValueType(String valueType) {
        // valueType must not be null; "" is allowed and means the operator takes no value.
        if (valueType.length() > 0
                && !SearchConstants.VALID_FIELD_TYPES.contains(valueType)) {
            throw new IllegalArgumentException("Unknown value type: "
                    + valueType);
        }
        this._valueType = valueType;
    }

    public final String getValueType(final AbstractField field) {
        // Returns null when the operator does not apply to the field's type; otherwise the
        // modifier type wins, then the explicit value type, then the field's own type.
        if (_fieldTypes.contains(field.getType())) {
            if (this._modifier != null) {
                return this._modifier.getType();
            } else if (this._valueType != null) {
                // "" was stored for "no value" and is returned as null, so QueryFragment.isSet
                // counts such fragments as set without a value.
                return this._valueType.length() == 0 ? null : this._valueType;
            } else {
                return field.getType();
            }
        }
        return null;
    }

    public final Map getValues(final AbstractField field) {
        if (this._modifier != null) {
            return this._modifier.getValues();
        } else {
            return field.getValues();
        }
    }

    public final void setLabels(Map labels) {
        this._label = new LocalizedText(labels);
    }

    public LocalizedString getLabel() {
        return _label;
    }

    String getRestrictionFragment() {
        return _cmRestrictionFragment;
    }

    public final void setRestrictionFragment(
            final String restrictionFragment) {
        this._cmRestrictionFragment = restrictionFragment;
    }

    public TypedComponent getModifier() {
        return _modifier;
    }

    public final void setModifier(final TypedComponent modifier) {
        this._modifier = modifier;
    }

    /**
     * Sets the fields for which this operator is valid.
     * The fields have to be instances of {@link Field}.
     *
     * @param validFields the set of fields for which this operator is valid
     * @throws IllegalArgumentException if one of the <code>validFields</code> is not an instance
     * of {@link Field}
     */
    public void setValidFields(final java.util.Set validFields) {
        try {
            // Copying into a Field array throws ArrayStoreException for any element that is not a
            // Field, which checks all elements in one step.
            new ArrayList(validFields).toArray(new Field[validFields.size()]);
        } catch (ArrayStoreException e) {
            throw new IllegalArgumentException("Valid fields have to be field "
                    + "instances.For spring, use bean ref with a valid "
                    + "field id.");
        }
        this._validFields = validFields;
    }

    public boolean isAvailableFor(AbstractField operand, String entityName) {
        return _fieldTypes.contains(operand.getType())
                && operand.isValidFor(entityName)
                && operand.isValidFor(this)
                && (_validFields == null || _validFields.contains(operand));
    }

    public void afterPropertiesSet() throws IllegalStateException {
        if (_fieldTypes == null || _fieldTypes.isEmpty()) {
            throw new IllegalStateException("Property fieldTypes is not set!");
        }
        if (_cmRestrictionFragment == null
                || _cmRestrictionFragment.length() == 0) {
            throw new IllegalStateException(
                    "Property restrictionFragment is not set!");
        }
        // Both would give the value type, and getValueType would quietly ignore valueType.
        if (this._modifier != null && this._valueType != null) {
            throw new IllegalStateException(
                    "Properties modifier and valueType must not be set "
                            + "both!");
        }
    }

    public String toString() {
        return super.toString() + "@" + this._fieldTypes;
    }

}
