package com.belbelio.libs.search.config.operator;

import com.belbelio.libs.search.Condition;

/**
 * Defines a logical OR operator between multiple search conditions. A search
 * using this operator will only match documents that fulfill at least
 * one of the enclosed search conditions.
 *
 * @see com.belbelio.libs.search.config.operator.And
 * @see com.belbelio.libs.search.config.operator.Not
 */
public final class Or extends LogicalOperator implements Condition {
    /**
     * Creates a new empty logical OR.
     */
    public Or() {
        // needed for xstream
    }

    /**
     * Creates a new logical OR for the specified search conditions.
     *
     * @param condition1 a search condition.
     * @param condition2 another search condition.
     * @throws IllegalArgumentException if <code>condition1</code> or
     *                                  <code>condition2</code> is an illegal
     *                                  condition for this operator.
     */
    public Or(Condition condition1, Condition condition2) {
        // Both operands are checked by add; anything that is not a Condition throws
        // IllegalArgumentException.
        super(condition1, condition2);
    }

    /**
     * Placed between operands by LogicalOperator.renderForSes, so two operands render as "(a <OR>
     * b)".
     */
    protected String getSesOperator() {
        return "<OR>";
    }
}
