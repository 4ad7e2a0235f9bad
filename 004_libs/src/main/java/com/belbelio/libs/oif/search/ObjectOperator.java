package com.belbelio.libs.oif.search;

/**
 * An operator which additionally carries a query fragment used when no
 * entity is given.
 *
 * @see Operator
 */
public class ObjectOperator extends Operator {

    private String _sesQueryFragment;

    String getQueryFragment() {
        return _sesQueryFragment;
    }

    public void setQueryFragment(final String query) {
        this._sesQueryFragment = query;
    }

    /**
     * Checks whether the fragment needed for the given kind of search is set:
     * the query fragment when using the SES, the restriction fragment otherwise.
     * @param usingSES whether to use the SES or not
     * @return <code>true</code>, if the needed fragment is set
     */
    private boolean isAvailable(boolean usingSES) {
        // A null entity means the SES is used, which needs the query fragment instead of the
        // restriction fragment.
        return usingSES ?
            _sesQueryFragment != null : getRestrictionFragment() != null;
    }

    public boolean isAvailableFor(AbstractField operand, String entityName) {
        return  isAvailable(entityName == null) && super.isAvailableFor(
            operand, entityName);
    }

    /**
     * Unlike the base class, either fragment alone is enough here, and modifier with valueType is
     * not refused.
     */
    public void afterPropertiesSet() throws IllegalStateException {
        if (getFieldTypes() == null || getFieldTypes().isEmpty()) {
            throw new IllegalStateException("Property fieldTypes is not set!");
        }
        if ((_sesQueryFragment == null || _sesQueryFragment.length() == 0)
                        && (getRestrictionFragment() == null || getRestrictionFragment().length() == 0)) {
            throw new IllegalStateException(
                    "Property queryFragment and restrictionFragment are not set!");
        }
    }

}
