/*
 * Pairs a field name with an ascending or descending order, stored as two nullable fields holding
 * the nested Direction constants.
 */
package com.belbelio.libs.search;

public class SortCriterion {

    public static final Direction ASCENDING = new Direction();

    public static final Direction DESCENDING = new Direction();

    private String _field;

    private Direction _ascending;

    private Direction _descending;

    private SortCriterion() {}

    public SortCriterion(String fieldName, Direction direction) {
        _field = fieldName;
        // Any direction other than the two constants leaves both fields null, so isDescending
        // returns false.
        _descending = (direction == DESCENDING ? DESCENDING : null);
        _ascending = (direction == ASCENDING ? ASCENDING : null);
    }

    public String getFieldName() {
        return _field;
    }

    public boolean isDescending() {
        if (_descending != null && _ascending != null) {
            throw new IllegalStateException(
                "ascending and descending set at the same time");
        }
        return _descending != null;
    }

    /**
     * Nested marker type, distinct from the top-level Direction class; instances matter only by
     * identity.
     */
    public static class Direction {

        protected Direction() {}

    }

}
