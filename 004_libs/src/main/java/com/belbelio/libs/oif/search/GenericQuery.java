/*
 * Holds an ordered list of query fragments for one entity and turns them into XML under a "where"
 * element. Fragments are added, replaced or removed by index; each one is built from a field and
 * an operator looked up by name in the registry and checked for compatibility. setFixed locks all
 * fragments present at that moment against insertion before them, replacement and removal.
 * addQueryToElement renders only the fragments that are set: each operator's restriction fragment
 * is filled with the field name and value by a ValueReplacer, parsed as XML and copied under the
 * given element.
 */
package com.belbelio.libs.oif.search;

import com.belbelio.libs.oif.cm.Query;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The class <code>GenericQuery</code> is a query implementation which can be
 * used for all entities supported by its registry.
 *
 * @see SearchRegistry
 * @see QueryFragment
 */
public class GenericQuery implements Query {

    private final SearchRegistry _registry;

    private final String _entityName;

    /**
     * Order matters here: list positions are the indexes used by the public methods and also the
     * rendering order.
     */
    private List _fragments;

    /**
     * Count of leading fragments locked by setFixed; -1 means none is locked, because no valid
     * index is below it.
     */
    private int _fixed;

    /**
     * Zero, the default, means no maxResults attribute is written.
     */
    private int _maxResults;

    private ValueContainer _dynamicValues;

    /**
     * @param registry the registry which contains the valid fragments and
     *        operators for the entity
     * @param entityName the name of the entity the query is supposed for
     */
    public GenericQuery(SearchRegistry registry, String entityName) {
        this._registry = registry;
        this._entityName = entityName;
        this._fragments = new ArrayList();
        this._fixed = -1;
        this._dynamicValues = null;
    }

    protected ValueContainer getDynamicValues() {
        return _dynamicValues;
    }

    public void setDynamicValues(ValueContainer dynamicValues) {
        this._dynamicValues = dynamicValues;
    }

    public String getEntityName() {
        return _entityName;
    }

    public List getValidFields() {
        // Delegates to the SearchRegistry singleton with this query's entity name.
        return SearchRegistry.getInstance().getAllFieldsFor(this._entityName);
    }

    public List getAvailableOperatorsFor(AbstractField field) {
        return SearchRegistry.getInstance().getAllOperatorsFor(field,
                this._entityName);
    }

    /**
     * True as soon as one fragment has a value or needs none; a query with no fragments is not
     * set.
     */
    public boolean isSet() {
        for (Iterator i = _fragments.iterator(); i.hasNext();) {
            QueryFragment fragment = (QueryFragment) i.next();
            if (fragment.isSet()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return _fragments.isEmpty();
    }

    public int size() {
        return _fragments.size();
    }

    protected List getFragmentsSet() {
        // Works on a copy, so the stored list keeps unset fragments and their positions.
        final List fragments = new ArrayList(_fragments);
        for (Iterator i = fragments.iterator(); i.hasNext();) {
            QueryFragment fragment = (QueryFragment) i.next();
            if (!fragment.isSet()) {
                i.remove();
            }
        }
        return fragments;
    }

    protected void checkFragment(QueryFragment fragment) {
        final Operator op = fragment.getOperator();
        final AbstractField f = fragment.getField();
        // Throws rather than returning false, so an incompatible fragment is never stored.
        if (!op.isAvailableFor(f, this._entityName)) {
            throw new IllegalStateException("Operator '" + op.getId()
                    + "' is not available for field '" + f.getId()
                    + "' of entity '" + this._entityName + "'.");
        }
    }

    public QueryFragment addFragment(final int index,
            final String fieldName, final String operatorId) {
        int i = index;
        // A negative index appends; for example, -1 on three fragments inserts at position 3.
        if (i < 0) {
            i = _fragments.size();
        }
        // Indices below _fixed are locked, so inserts must go at or after it.
        if (this._fixed > i) {
            // This is fixed
            throw new IllegalStateException(
                    "No insertion before of a fixed query part!");
        }
        // Unknown names throw IllegalArgumentException before the list is changed.
        QueryFragment fragment = new QueryFragment(getField(fieldName),
                getOperator(operatorId));
        checkFragment(fragment);
        this._fragments.add(i, fragment);
        return fragment;
    }

    public QueryFragment replaceFragment(final int index,
            final String fieldName, final String operatorId) {
        // Same lock as for insertion: any index below _fixed throws.
        if (_fixed > index) {
            throw new IllegalStateException(
                    "No replacement of a fixed query part!");
        }
        QueryFragment fragment = new QueryFragment(getField(fieldName),
                getOperator(operatorId));
        checkFragment(fragment);
        // The index must already exist, because set does not grow the list.
        _fragments.set(index, fragment);
        return fragment;
    }

    public void removeFragment(final int index) {
        if (_fixed > index) {
            throw new IllegalStateException(
                    "No removal of a fixed query part!");
        }
        this._fragments.remove(index);
    }

    public QueryFragment getFragment(final int index) {
        return (QueryFragment) _fragments.get(index);
    }

    protected final ValueContainer getValueContainer(final Map vars,
            final QueryFragment fragment) {
        // The raw value is offered as ${value} only when the operator takes a value and has no
        // modifier. With a modifier, getPreparedFragmentString has already replaced it.
        if (fragment.getValueType() != null
                && fragment.getOperator().getModifier() == null) {
            vars.put("value", fragment.getValue());
        }
        return new MapValueContainer(vars, getDynamicValues());
    }

    /**
     * When the operator has a modifier, every ${value} in the restriction fragment is replaced by
     * the replacer's rendering of the value before the general parse.
     */
    protected final String getPreparedFragmentString(
            QueryFragment fragment, ValueReplacer replacer) {
        String result = getUnparsedFragmentString(fragment);
        if (fragment.getOperator().getModifier() != null) {
            final String replacement = replacer.getReplacement(
                    fragment.getValue());
            StringBuffer buffer = new StringBuffer(result);
            int i = buffer.indexOf("${value}");
            while (i >= 0) {
                buffer.replace(i, i
                        + "${value}".length(),
                        replacement);
                // Scanning resumes after the inserted text, so a replacement that contains
                // ${value} is not expanded again. For example, "a ${value} b ${value}" with "x"
                // gives "a x b x".
                i += replacement.length();
                i = buffer.indexOf("${value}",
                        i);
            }
            result = buffer.toString();
        }
        return result;
    }

    protected String getUnparsedFragmentString(QueryFragment fragment) {
        return fragment.getOperator().getRestrictionFragment();
    }

    protected String getFragmentString(QueryFragment fragment)
            throws ParseException {
        final Map vars = new HashMap(2);

        // The cast requires the fragment's field to be a Field. The name put under "field" is its
        // CM field name, which is the id by default.
        final String name = ((Field) fragment.getField()).getCmField();
        StringBuffer query = new StringBuffer();

        vars.put("field", name);

        ValueReplacer replacer = new ValueReplacer(
                getValueContainer(vars, fragment));
        query.append(replacer.parse(getPreparedFragmentString(
                fragment, replacer)));

        return query.toString();
    }

    protected final void parseXMLtoElement(String xml, Element parent)
            throws SAXException {
        // Wrapping the text in one root lets a fragment made of several sibling elements or text
        // parse as a single document.
        xml = "<fragment>" + xml + "</fragment>";
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory
                    .newInstance();
            builderFactory.setValidating(false);
            // fragments need no DTD, so refuse doctypes and external entities
            builderFactory.setFeature(
                    "http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = builderFactory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            final NodeList elements = document.getDocumentElement().
                    getChildNodes();
            for (int i = 0; i < elements.getLength(); i++) {
                Node node = elements.item(i);
                // Nodes must be imported into the parent's document before appending, and the deep
                // import copies their children too.
                parent.appendChild(parent.getOwnerDocument().importNode(node,
                        true));
            }
        } catch (IOException e) {
            // Parser I/O and configuration errors become unchecked, while SAX errors reach the
            // caller and become a ParseException in addQueryToElement.
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    public void addQueryToElement(Element whereElement) throws ParseException {
        if (_maxResults > 0) {
            whereElement.setAttribute("maxResults", Integer.toString(
                    _maxResults));
        }
        // Fragments are rendered in list order, skipping those without a value.
        for (final Iterator i = getFragmentsSet().iterator(); i.hasNext();) {
            String xml = getFragmentString((QueryFragment) i.next());
            try {
                parseXMLtoElement(xml, whereElement);
            } catch (SAXException e) {
                throw new ParseException(e);
            }
        }
    }

    public void buildXml(Element parent) {
        // maybe overwrite me
    }

    public boolean isFixed(int index) {
        // True for every index below the count at the last setFixed call, even after later
        // fragments were added.
        return this._fixed > index;
    }

    public boolean isFixed() {
        // True only when no fragment was added after setFixed. Before any setFixed call it is
        // false even for an empty query, because -1 differs from 0.
        return this._fixed == this._fragments.size();
    }

    public void setFixed() {
        // Locks every fragment currently present; calling it again later extends the lock to
        // fragments added since.
        this._fixed = this._fragments.size();
    }

    public boolean wasLastExecSuccessful() {
        return true;
    }

    public String getSearchCommand() {
        return "where";
    }

    public String toString() {
        // For example, "where obj?name#eq:abc + state#eq:null", using the field#operator:value
        // form of each fragment.
        StringBuffer str = new StringBuffer(getSearchCommand());
        str.append(' ');
        str.append(_entityName);
        str.append('?');
        for (Iterator i = _fragments.iterator(); i.hasNext();) {
            str.append(i.next());
            if (i.hasNext()) {
                str.append(" + ");
            }
        }
        return str.toString();
    }

    public final int getMaximumResultsSize() {
        return _maxResults;
    }

    public final void setMaximumResultsSize(final int n) {
        _maxResults = n;
    }

    private AbstractField getField(final String name) {
        try {
            AbstractField field = (AbstractField) _registry.getBean(name);
            // A null lookup result becomes "Unknown field", and a bean of another type fails the
            // cast and is reported as not a field.
            if (field == null) {
                throw new IllegalArgumentException("Unknown field: "
                        + name);
            }
            return field;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("The field name "
                    + name + " does not reference to a field!");
        }
    }

    private Operator getOperator(String id) {
        try {
            // Same lookup and error mapping as getField, but for operators.
            Operator operator = (Operator) _registry.getBean(id);
            if (operator == null) {
                throw new IllegalArgumentException(
                        "Unknown operator: " + id);
            }
            return operator;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("The operator id "
                    + id + " does not reference to an operator!");
        }
    }

}
