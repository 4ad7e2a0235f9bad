package com.belbelio.libs.oif.search;

/**
 * A {@link ValueReplacer} for queries of the search server's simple parser: the query is sent as
 * the text of an element, which escapes XML characters itself, so they are put in unchanged; the
 * quotes and the backslash of the query language get a backslash, so a value stays one term.
 */
class SESValueReplacer extends ValueReplacer {

    SESValueReplacer(ValueContainer values) {
        super(values);
        addEntity('&', "&");
        addEntity('<', "<");
        addEntity('>', ">");
        // A value a"b is put in as a\"b, so it stays inside its quoted term.
        addEntity('\\', "\\\\");
        addEntity('"', "\\\"");
        addEntity('`', "\\`");
    }

}
