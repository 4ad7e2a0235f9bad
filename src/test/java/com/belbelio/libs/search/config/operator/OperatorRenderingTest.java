/*
 * Checks the text each search operator renders for the search server. Field operators quote and
 * escape their values, and ContainsMatch splits its value into wildcard terms. Logical operators
 * wrap each child in parentheses. The tests also cover the refusals for an empty field name, an
 * empty And and a child that is not a condition.
 */
package com.belbelio.libs.search.config.operator;

import junit.framework.TestCase;

public class OperatorRenderingTest extends TestCase {

    public void testFieldOperatorsQuoteTheirValues() {
        // Contains and StartsWith quote with double quotes and escape quotes and backslashes, so
        // a\b becomes "a\\b".
        assertEquals("(title <SUBSTRING> \"say \\\"hi\\\"\")", new Contains("title", "say \"hi\"").renderForSes());
        assertEquals("(title <STARTS> \"a\\\\b\")", new StartsWith("title", "a\\b").renderForSes());
        // Equals quotes with backticks and escapes a backtick inside the value.
        assertEquals("(type = `it\\`s`)", new Equals("type", "it`s").renderForSes());
        // The value is trimmed and split on runs of spaces, giving one WILDCARD term per word
        // inside PHRASE.
        assertEquals("(<PHRASE>(<WILDCARD> `ab*`, <WILDCARD> `c?d`) <IN> body)",
            new ContainsMatch("body", " ab*   c?d ").renderForSes());
        // A blank value gives a phrase with a single empty term.
        assertEquals("(<PHRASE>(``) <IN> body)", new ContainsMatch("body", "  ").renderForSes());
        try {
            new Equals("", "x");
            fail("empty field name accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testLogicalOperatorsNest() {
        Or or = new Or(new Equals("type", "doc"), new VqlStatement("size > 10"));
        // Each child is parenthesised inside its parent, so Or nested in And gives a double layer.
        assertEquals("((title <SUBSTRING> \"x\") <AND> ((type = `doc`) <OR> (size > 10)))",
            new And(new Contains("title", "x"), or).renderForSes());
        And single = new And();
        try {
            // An And with no children cannot be rendered.
            single.renderForSes();
            fail("empty operator rendered");
        } catch (IllegalStateException expected) {
        }
        single.add(new Equals("a", "b"));
        assertEquals("((a = `b`))", single.renderForSes());
        try {
            // add accepts only conditions; a plain String is refused.
            single.add("not a condition");
            fail("non-condition accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
