/*
 * Wraps a raw statement string as a Condition and renders it for SES by putting it in parentheses,
 * with no quoting or checking. The nested Converter lets XStream store a VqlStatement as its bare
 * statement text and rebuild it through the public constructor.
 */
package com.belbelio.libs.search.config.operator;

import com.belbelio.libs.search.Condition;
import com.thoughtworks.xstream.converters.basic.AbstractBasicConverter;

public class VqlStatement implements Condition {
    private String _statement;

    private VqlStatement() {
        // needed for xstream
    }

    public VqlStatement(String statement) {
        _statement = statement;
    }

    /**
     * Returns the text statement of this VqlStatement.
     * 
     * @return the text statement.
     */
    public final String getStatement() {
        return _statement;
    }

    public String renderForSes() {
        return new StringBuffer().append("(").append(_statement).append(")")
                .toString();
    }

    /**
     * Converter which transforms the statement using XStream.
     */
    public static class Converter extends AbstractBasicConverter {
        public boolean canConvert(Class type) {
            // On the first call the class is loaded by name and cached in vqlStatementClass. The
            // match is exact, so subclasses are not converted.
            return type.equals(VqlStatement.vqlStatementClass == null
                ? (VqlStatement.vqlStatementClass
                    = VqlStatement.loadClass(
                        "com.belbelio.libs.search.config.operator.VqlStatement"))
                : VqlStatement.vqlStatementClass);
        }

        protected final String toString(Object obj) {
            return ((VqlStatement)obj)._statement;
        }

        protected Object fromString(String str) {
            return new VqlStatement(str);
        }
    }
    static Class vqlStatementClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            // A failed lookup is rethrown as an Error, keeping the ClassNotFoundException as its
            // cause.
            throw((NoClassDefFoundError)new NoClassDefFoundError().initCause(exc));
        }
    }
}
