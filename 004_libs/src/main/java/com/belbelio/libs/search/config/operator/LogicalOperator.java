/*
 * Keeps an ordered list of operand conditions and renders them for SES as one parenthesized group,
 * with the subclass's operator token between neighbouring operands. Operands enter only through
 * add, which accepts nothing but Condition instances. iterator, size and renderForSes all throw on
 * an empty list. Equality depends on the concrete class and on the operand list in order.
 */
package com.belbelio.libs.search.config.operator;

import com.belbelio.libs.search.Condition;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Representation of a logical operator.
 */
public abstract class LogicalOperator extends AbstractCollection {
    private List _conditions = new ArrayList();

    protected LogicalOperator() {
        // needed for xstream
    }

    protected LogicalOperator(Condition condition1, Condition condition2) {
        this();
        add(condition1);
        add(condition2);
    }

    public Iterator iterator() {
        assertNotEmpty();
        return _conditions.iterator();
    }

    /**
     * Because size and iterator throw when empty, inherited AbstractCollection methods built on
     * them, such as isEmpty or contains, also throw rather than answer.
     */
    public int size() {
        assertNotEmpty();
        return _conditions.size();
    }

    public boolean add(Object object) {
        if (!(object instanceof Condition)) {
            throw new IllegalArgumentException("condition expected");
        }
        return _conditions.add(object);
    }

    public String renderForSes() {
        assertNotEmpty();

        StringBuffer buffer = new StringBuffer();
        buffer.append("(");
        // Example: operands rendering "(a = `x`)" and "(b = `y`)" with "<AND>" give "((a = `x`)
        // <AND> (b = `y`))"; a single operand gives "((a = `x`))".
        for (Iterator conditions = iterator(); conditions.hasNext();) {
            Condition condition = (Condition)conditions.next();
            buffer.append(condition.renderForSes());
            if (conditions.hasNext()) {
                buffer.append(new StringBuffer()
                    .append(" ").append(getSesOperator()).append(" ")
                    .toString());
            }
        }
        buffer.append(")");

        return buffer.toString();
    }

    public String renderForCm() {
        throw new UnsupportedOperationException();
    }

    protected abstract String getSesOperator();

    public boolean equals(Object object) {
        if (!(object instanceof LogicalOperator)) {
            return false;
        }

        LogicalOperator other = (LogicalOperator)object;
        // An And and an Or holding the same operands are not equal.
        return getClass().equals(other.getClass())
            && _conditions.equals(other._conditions);
    }

    public int hashCode() {
        return _conditions.hashCode();
    }

    private void assertNotEmpty() {
        if (_conditions.isEmpty()) {
            throw new IllegalStateException("no operands defined");
        }
    }
}
