package com.belbelio.libs.search.config.operator;

import com.belbelio.libs.search.Condition;

/**
 * Defines a logical AND operator between multiple search conditions.
 *
 * @see com.belbelio.libs.search.config.operator.Or
 * @see com.belbelio.libs.search.config.operator.Not
 */
public final class And extends LogicalOperator implements Condition {
    /**
     * Creates a new empty logical AND.
     */
    public And() {
        // needed for xstream
    }

    /**
     * Creates a new logical AND for the specified search conditions.
     *
     * @param condition1 search condition.
     * @param condition2 another search condition.
     * @throws IllegalArgumentException if <code>condition1</code> or
     *                                  <code>condition2</code> is an illegal
     *                                  condition for this operator.
     */
    public And(Condition condition1, Condition condition2) {
        // Both operands pass through add, so anything that is not a Condition makes the
        // constructor throw IllegalArgumentException.
        super(condition1, condition2);
    }

    /**
     * Placed between operands by LogicalOperator.renderForSes, so two operands render as "(a <AND>
     * b)".
     */
    protected String getSesOperator() {
        return "<AND>";
    }
}
