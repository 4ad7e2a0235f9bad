/*
 * Turns query fragments into the query text of an SES search and writes it, with fixed parser and
 * result options, into an XML search element. Each fragment's SES field names are expanded through
 * a fresh SESValueReplacer per name. Several names are joined in an <#OR> group and several
 * fragments in an <#AND> group. Field and operator lists come from the SearchRegistry singleton,
 * so createInstance must have run first.
 */
package com.belbelio.libs.oif.search;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.cm.ObjectQuery;
import com.belbelio.libs.xml.XmlUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class SESObjectQuery
    extends GenericQuery
    implements ObjectQuery {

    public SESObjectQuery(SearchRegistry registry) {
        super(registry, "obj");
    }

    public List getValidFields() {
        return SearchRegistry.getInstance().getAllFieldsFor(null);
    }

    public List getAvailableOperatorsFor(AbstractField field) {
        return SearchRegistry.getInstance().getAllOperatorsFor(field, null);
    }

    /**
     * Any operator that is not an ObjectOperator, or one not available for the field with no
     * entity, is rejected with IllegalStateException; getUnparsedFragmentString relies on this
     * when it casts without a check.
     */
    protected void checkFragment(QueryFragment fragment) {
        Operator op = fragment.getOperator();
        AbstractField f = fragment.getField();
        if (op instanceof ObjectOperator) {
            ObjectOperator objectOperator = (ObjectOperator) op;
            if (!objectOperator.isAvailableFor(f, null)) {
                throw new IllegalStateException("Operator " + op.getId()
                    + " is not available for SES field " + f.getId());
            }
        }
        else {
            throw new IllegalStateException("Operator " + op.getId()
                + " is not available for SES search!");
        }
    }

    protected String getUnparsedFragmentString(QueryFragment fragment) {
        return ((ObjectOperator) fragment.getOperator()).getQueryFragment();
    }

    protected String getFragmentString(QueryFragment fragment) throws ParseException {
        Map vars = new HashMap(2);
        List names;
        // A Field may map to several SES names, while any other field is cast to AttributeField
        // and contributes exactly one.
        if (fragment.getField() instanceof Field) {
            names = ((Field) fragment.getField()).getSesFields();
        } else {
            names = Collections.singletonList(((AttributeField) fragment.getField()).getSesField());
        }
        StringBuffer query = new StringBuffer();
        // Example: names [a, b] give "<#OR> ( qa , qb )", where qa is the fragment text parsed
        // with field=a. A single name gives qa alone, and an empty list gives an empty string.
        if (names.size() > 1) {
            query.append( "<#OR> ( " );
        }
        for (Iterator i = names.iterator(); i.hasNext(); ) {
            vars.put("field", i.next());
            ValueReplacer replacer = new SESValueReplacer(getValueContainer(vars, fragment));
            query.append(replacer.parse(getPreparedFragmentString(fragment, replacer)));
            if (i.hasNext()) {
                query.append(" , ");
            }
        }
        if (names.size() > 1) {
            query.append( " )" );
        }
        return query.toString();
    }

    public void addQueryToElement(Element searchElement) throws ParseException {
        StringBuffer queryString = new StringBuffer();
        // Fragments f1 and f2 give "<#AND> ( f1, f2 )", and a single fragment is written without
        // the group. A ParseException from any fragment stops before anything is appended to the
        // element.
        final boolean multiple = getFragmentsSet().size() > 1;
        if (multiple) {
            queryString.append("<#AND> ( ");
        }
        for (Iterator i = getFragmentsSet().iterator(); i.hasNext(); ) {
            queryString.append(getFragmentString((QueryFragment) i.next()));
            if (i.hasNext()) {
                queryString.append( ", " );
            }
        }
        if (multiple) {
            queryString.append(" )");
        }
        // append query string
        XmlUtil.appendTextElement(searchElement, "query", queryString.toString());
        // append the other tags ...
        XmlUtil.appendTextElement(searchElement, "parser", "simple");
        XmlUtil.appendTextElement(searchElement, "returnOption", "objects");
        XmlUtil.appendTextElement(searchElement, "maxDocs", "unlimited");
    }

    public LocalizedString getLastError() {
        return null;
    }

    public void setLastError(LocalizedString description) {
    }

    public String getSearchCommand() {
        return "search";
    }
}
