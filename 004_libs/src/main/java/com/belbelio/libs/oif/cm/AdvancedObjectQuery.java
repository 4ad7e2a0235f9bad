/*
 * Represents an object search that either carries a ready-made query string or is assembled from
 * match items, object types, object classes and attribute names. MatchItem pairs a MatchType (all,
 * any or not any) with Token values. createVerityQueryString joins those items with each type's
 * operator and then limits the match to the listed attributes, object types and classes. buildXml
 * writes, and the Element constructor reads, the same child order (queryType, match items,
 * objectType, objClass, attribute, maxResults, verityString), so a query can be stored and loaded
 * again. addQueryToElement puts the resulting string and the result limit into an obj-search
 * element. The error recorded with setLastError after execution decides wasLastExecSuccessful.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdvancedObjectQuery implements ObjectQuery {
    /**
     * Name of the attribute on the query element that stores _isFixed; it is read with
     * XmlUtil.parseBoolean and written with String.valueOf.
     */
    private static final String IS_FIXED = "isFixed";
    public static final String QUERY_TYPE_ADVANCED = "advanced";

    /**
     * Holds MatchItem values. The empty defaults are immutable, so a query made with the
     * no-argument constructor gets its lists only through the setters. Those setters wrap the
     * given list in an unmodifiable view rather than copying it.
     */
    private List _items = Collections.EMPTY_LIST;
    private List _objectTypes = Collections.EMPTY_LIST;
    private List _objClasses = Collections.EMPTY_LIST;
    private List _attributes = Collections.EMPTY_LIST;
    /**
     * When non-null, createVerityQueryString returns this string unchanged and ignores the items,
     * types, classes and attributes; setVerityString stores an empty string as null.
     */
    private String _verityString = null;
    /**
     * Default limit of 50 results; zero means addQueryToElement writes no offsetLength element.
     */
    private int _maximumResultsSize = 50;
    
    private static final String MATCH_ITEM = "match";
    private static final String OBJECT_TYPE = "objectType";
    private static final String OBJ_CLASS = "objClass";
    private static final String ATTRIBUTE = "attribute";
    private static final String VERITY_STRING = "verityString";
    
    /**
     * Null means the last execution succeeded, which is what wasLastExecSuccessful checks.
     */
    private LocalizedString _lastError;
    private boolean _isFixed = false;
    
    /**
     * One condition of the query: a match type applied to an ordered list of tokens. The token
     * list is copied and made unmodifiable at construction, so later changes to the caller's list
     * do not reach the item.
     */
    public static class MatchItem {
        private final MatchType _type;
        private final List _tokens;
        
        private static final String TOKEN = "token";
        
        public MatchItem(MatchType type, List tokens) {
            assert type != null;
            assert tokens != null;
            _type = type;
            _tokens = Collections.unmodifiableList(new ArrayList(tokens));
        }

        public String toString() {
            return "(" + _type + ", tokens = '" + _tokens + "')";
        }

        public MatchType getType() {
            return _type;
        }

        public List getTokens() {
            return _tokens;
        }
        
        /**
         * Writes a match element holding the type element first and then one token element per
         * token, which is the order parseXml expects.
         */
        public void buildXml(Element parent) {
            Document doc = parent.getOwnerDocument();
            Element itemElement = doc.createElement(MATCH_ITEM);
            parent.appendChild(itemElement);
            _type.buildXml(itemElement);
            Iterator i = _tokens.iterator();
            while(i.hasNext()) {
                Token token = (Token) i.next();
                token.buildXml(itemElement);
            }
        }

        /**
         * Reads the type from the first type child and parses tokens from the element after it
         * when one exists; a match element with only a type gives an item with an empty token
         * list.
         */
        static MatchItem parseXml(Element itemElement) throws ParseException {
            assert MATCH_ITEM.equals(itemElement.getNodeName());
            Element typeElement = XmlUtil.getFirstElementChild(itemElement, MatchType.TYPE);
            MatchType type = MatchType.parseXml(typeElement);
            List tokens = new ArrayList(2);
            Element tokenElement = XmlUtil.getNextElementSibling(typeElement);
            if (null != tokenElement) {
                XmlUtil.parseList(tokens, tokenElement, TOKEN, new XmlUtil.ElementParser() {
                    public Object parse(Element e) throws ParseException {
                        return Token.parseXml(e);
                    }
                });
            }
            return new MatchItem(type, tokens);
        }

        /**
         * Items are equal when their types are the same instance and their tokens are equal in the
         * same order, which agrees with a hashCode built from the type and the token list.
         */
        public boolean equals(Object o) {
            if (null != o && o instanceof MatchItem) {
                MatchItem item = (MatchItem) o;
                return item._type.equals(_type)
                        && new ArrayList(item._tokens).equals(new ArrayList(_tokens));
            }
            return false;
        }

        public int hashCode() {
            return _type.hashCode() + _tokens.hashCode();
        }
    }
    
    /**
     * Closed set of match types, each pairing the name stored in XML with the operator written
     * before its token list in the query string. The constructor is private, so only the three
     * constants exist and comparing by identity in equals is enough.
     */
    public static class MatchType {
        private static final String TYPE = "type";
        
        private final String _type;
        private String _verityOperator;
        
        public static MatchType CONTAINS_ALL =
                new MatchType("all", "<#ALL>");
        public static MatchType CONTAINS_ANY =
                new MatchType("any", "<#ANY>");
        public static MatchType NOT_CONTAINS_ANY =
                new MatchType("not_any", "<#NOT><#ANY>");
        private static Map _typeByName;
        
        static {
            Map typeByName = new HashMap();
            typeByName.put(CONTAINS_ALL.getName(), CONTAINS_ALL);
            typeByName.put(CONTAINS_ANY.getName(), CONTAINS_ANY);
            typeByName.put(NOT_CONTAINS_ANY.getName(), NOT_CONTAINS_ANY);
            _typeByName = Collections.unmodifiableMap(typeByName);
        }
        
        private MatchType(String type, String verityOperator) {
            _type = type;
            _verityOperator = verityOperator;
        }

        public String getName() {
            return _type;
        }

        public String getVerityOperator() {
            return _verityOperator;
        }

        /**
         * Looks up a type by its XML name, for example any gives CONTAINS_ANY. An unknown or null
         * name throws IllegalArgumentException instead of returning null.
         */
        public static MatchType get(String name)
                throws IllegalArgumentException {
            MatchType result = (MatchType) _typeByName.get(name);
            if (null == result) {
                throw new IllegalArgumentException("A match type with name '"
                        + name + "' is not known.");
            }
            return result;
        }

        public String toString() {
            return "Match type = " + _type;
        }
        
        void buildXml(Element parent) {
            XmlUtil.appendTextElement(parent, TYPE, _type);
        }

        /**
         * Turns an unknown type name into a ParseException, so code reading XML has to handle only
         * one exception type.
         */
        static MatchType parseXml(Element typeElement) throws ParseException {
            assert TYPE.equals(typeElement.getNodeName());
            try {
                return get(XmlUtil.getExistingText(typeElement));
            }
            catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage());
            }
        }
        
        public boolean equals(Object o) {
            return this == o;
        }
        
        public int hashCode() {
            return _type.hashCode();
        }
    }
    
    /**
     * A search word or phrase. The string is filtered at construction, so getString and the XML
     * form never contain double quotes, tabs or line breaks.
     */
    public static class Token {
        private boolean _isPhrase;
        private String _string;
        
        private static final String STRING = "string";
        private static final String IS_PHRASE = "isPhrase";
        
        public Token(String string, boolean isPhrase) {
            assert string != null;
            _string = filterString(string);
            _isPhrase = isPhrase;
        }
        
        /**
         * Appends the token to the query: a phrase is wrapped in double quotes, so the phrase bar
         * baz becomes "bar baz", while other tokens are copied character by character.
         */
        public void createVerityString(StringBuffer sb) {
            if (_isPhrase) {
                sb.append('"');
                sb.append(_string);
                sb.append('"');
            }
            else {
                quoteNonPhrase(sb, _string);
            }
        }

        public boolean isPhrase() {
            return _isPhrase;
        }

        public String getString() {
            return _string;
        }

        public String toString() {
            return "(string='" + _string + "', isPhrase=" + _isPhrase + ")";
        }

        public boolean equals(Object o) {
            if (null != o && o instanceof Token) {
                Token t = (Token) o;
                return t._string.equals(_string)
                        && t._isPhrase == _isPhrase;
            }
            return false;
        }

        /**
         * Uses only the string, so two tokens that differ only in isPhrase share a hash code but
         * are not equal.
         */
        public int hashCode() {
            return _string.hashCode();
        }
        
        void buildXml(Element parent) {
            Document doc = parent.getOwnerDocument();
            Element itemElement = doc.createElement(MatchItem.TOKEN);
            parent.appendChild(itemElement);
            XmlUtil.appendTextElement(itemElement, STRING, _string);
            XmlUtil.appendTextElement(itemElement, IS_PHRASE,
                    Boolean.toString(_isPhrase));
        }

        /**
         * Expects a string child followed by an isPhrase sibling. Boolean.valueOf yields false for
         * any text other than a case-insensitive true, and the string passes through the
         * constructor's filter again.
         */
        static Token parseXml(Element tokenElement) throws ParseException {
            assert MatchItem.TOKEN.equals(tokenElement.getNodeName());
            Element stringElement =
                    XmlUtil.getFirstElementChild(tokenElement, STRING);
            String string = XmlUtil.getText(stringElement);
            Element isPhraseElement =
                    XmlUtil.getNextElementSibling(stringElement, IS_PHRASE);
            boolean isPhrase =
                    Boolean.valueOf(XmlUtil.getText(isPhraseElement))
                    .booleanValue();
            return new Token(string, isPhrase);
        }

        /**
         * Requires a non-empty string, which is checked only when assertions are enabled.
         */
        private static void quoteNonPhrase(StringBuffer sb, String str) {
            assert str.length() > 0;
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                switch (ch) {
                case '\'':
                    sb.append("'");
                    break;
                default:
                    sb.append(ch);
                }
            }
        }
        
        /**
         * Replaces double quotes with spaces so an embedded quote cannot end a phrase early once
         * createVerityString wraps it in quotes. Tabs and line breaks also become spaces so the
         * token stays on one line; for example a"b becomes a b.
         */
        private static String filterString(String string) {
            String result = string;
            result = result.replace('"', ' ');
            result = result.replace('\t', ' ');
            result = result.replace('\n', ' ');
            result = result.replace('\r', ' ');
            return result;
        }
    }

    /**
     * Leaves all lists empty and immutable, with no query string and a limit of 50.
     */
    public AdvancedObjectQuery() {
    }

    /**
     * Parses a query element whose children must come in a fixed order: queryType, match elements,
     * the objectType, objClass and attribute lists, an optional maxResults and an optional final
     * verityString. Each step starts from the element where the previous step stopped.
     */
    public AdvancedObjectQuery(Element element) throws ParseException {
        assert "query".equals(element.getNodeName());
        Element typeElement =
                XmlUtil.getFirstElementChild(element, "queryType");
        assert XmlUtil.getExistingText(typeElement).equals(QUERY_TYPE_ADVANCED);
        _items = new ArrayList();
        _objectTypes = new ArrayList();
        _objClasses = new ArrayList();
        _attributes = new ArrayList();
        _isFixed = XmlUtil.parseBoolean(element.getAttribute(IS_FIXED));
        Element e = XmlUtil.getNextElementSibling(typeElement);
        // Consumes consecutive match elements; the first element that is not a match element is
        // where the object type list starts.
        while (null != e && MATCH_ITEM.equals(e.getNodeName())) {
            _items.add(MatchItem.parseXml(e));
            e = XmlUtil.getNextElementSibling(e);
        }
        e = XmlUtil.parseTextList(_objectTypes, e, OBJECT_TYPE);
        e = XmlUtil.parseTextList(_objClasses, e, OBJ_CLASS);
        e = XmlUtil.parseTextList(_attributes, e, ATTRIBUTE);
        
        // maxResults is optional, and when it is absent the limit stays at 50. Text that is not an
        // integer becomes a ParseException that quotes the text.
        if (e != null && "maxResults".equals(e.getNodeName())) {
            String numberString = XmlUtil.getExistingText(e);
            try {
                _maximumResultsSize = Integer.parseInt(numberString);
            }
            catch(NumberFormatException ex) {
                throw new ParseException("Cannot parse the number '" 
                        + numberString + "' contained in element '" 
                        + "maxResults" + "': " + ex.getMessage());
            }
            e = XmlUtil.getNextElementSibling(e);
        }
        
        // Anything left after maxResults must be verityString, so an unexpected or misplaced
        // element makes the parse fail instead of being ignored.
        if (null != e) {
            if (!VERITY_STRING.equals(e.getNodeName())) {
                throw new ParseException("The last element inside an 'query' for the "
                        + "advanced object search must be 'verityString'.");
            }
            _verityString = XmlUtil.getText(e);
        }
        else {
            _verityString = null;
        }
    }

    public String getEntityName() {
        return "obj";
    }

    public boolean isFixed() {
        return _isFixed;
    }

    public boolean wasLastExecSuccessful() {
        return null == _lastError;
    }
    
    /**
     * Compares items, types, classes, attributes, query string and limit; _isFixed and _lastError
     * take no part. The first check returns false when only one side has a query string, so the
     * later equals call is reached only when both are null or this side is non-null.
     */
    public boolean equals(Object o) {
        if (null != o && o instanceof AdvancedObjectQuery) {
            AdvancedObjectQuery q = (AdvancedObjectQuery) o;
            if (_verityString == null && q._verityString != null 
                    || _verityString != null && q._verityString == null) {
                return false; 
            }
            return _items.equals(q._items)
                    && _objectTypes.equals(q._objectTypes)
                    && _objClasses.equals(q._objClasses)
                    && _attributes.equals(q._attributes)
                    && ((_verityString == null && q._verityString == null) || _verityString.equals(q._verityString))
                    && _maximumResultsSize == q._maximumResultsSize;
        }
        return false;
    }
    
    /**
     * XOR of the hash codes of the same fields that equals compares, using 0 for a missing query
     * string.
     */
    public int hashCode() {
        return  _items.hashCode()
                ^ _objectTypes.hashCode()
                ^ _objClasses.hashCode()
                ^ _attributes.hashCode()
                ^ (_verityString != null ? _verityString.hashCode() : 0)
                ^ _maximumResultsSize;
    }

    /**
     * Fills an obj-search element with the string from createVerityQueryString plus fixed parser,
     * return option and maxDocs values. A limit of 50 adds offsetLength 50, while 0 adds no
     * offsetLength element.
     */
    public void addQueryToElement(Element searchElement) {
        String nodeName = searchElement.getNodeName();
        String queryString = createVerityQueryString();
        assert nodeName.equals("obj-search") :
                "Node name '" + nodeName + "' is not 'obj-search'.";
        XmlUtil.appendTextElement(searchElement, "query", queryString);
        XmlUtil.appendTextElement(searchElement, "parser", "simple");
        XmlUtil.appendTextElement(searchElement, "returnOption", "objects");
        if (_maximumResultsSize > 0) {
            XmlUtil.appendTextElement(searchElement, "offsetLength",
                    Integer.toString(_maximumResultsSize));
        }
        XmlUtil.appendTextElement(searchElement, "maxDocs", "unlimited");
    }

    /**
     * Writes children in the same order the Element constructor reads them, with isFixed as an
     * attribute. maxResults is always written, and verityString only when it is set.
     */
    public void buildXml(Element parent) {
        Document doc = parent.getOwnerDocument();
        Element queryElement = doc.createElement("query");
        queryElement.setAttribute(IS_FIXED, String.valueOf(_isFixed));
        parent.appendChild(queryElement);
        XmlUtil.appendTextElement(queryElement, "queryType", QUERY_TYPE_ADVANCED);
        Iterator i = _items.iterator();
        while (i.hasNext()) {
            MatchItem item = (MatchItem) i.next();
            item.buildXml(queryElement);
        }
        XmlUtil.appendTextList(queryElement, OBJECT_TYPE, _objectTypes);
        XmlUtil.appendTextList(queryElement, OBJ_CLASS, _objClasses);
        XmlUtil.appendTextList(queryElement, ATTRIBUTE, _attributes);
        XmlUtil.appendTextElement(queryElement, "maxResults", Integer.toString(_maximumResultsSize));
        if (_verityString != null) {
            XmlUtil.appendTextElement(queryElement, VERITY_STRING, _verityString);
        }
    }
    
    public String toString() {
        return "(" + "AdvancedObjectQuery: items = " + _items
                + ", object types = " + _objectTypes 
                + ", obj classes = " + _objClasses
                + ", attributes = " + _attributes
                + ", search string = '" + _verityString + "'"
                + ", max results = " + _maximumResultsSize 
                + ", last error = " + _lastError + ")";
    }

    public LocalizedString getLastError() {
        return _lastError;
    }
    
    public void setLastError(LocalizedString description){
        _lastError = description;
    }
    
    public String getVerityString() {
        return _verityString;
    }

    /**
     * An empty string is stored as null, so createVerityQueryString then builds the query from the
     * structured parts.
     */
    public void setVerityString(String string) {
        if ("".equals(string)) {
            string = null;
        }
        _verityString = string;
    }

    public List getMatchItems() {
        return _items;
    }

    /**
     * Expects a list of MatchItem; the stored view is unmodifiable but still shows later changes
     * made to the given list.
     */
    public void setMatchItems(List items) {
        assert items != null;
        _items = Collections.unmodifiableList(items);
    }

    public List getObjectTypes() {
        return _objectTypes;
    }
    
    /**
     * Rejects negative values; zero is accepted and stops addQueryToElement from writing
     * offsetLength.
     */
    public void setMaximumResultsSize(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("The number '" + n
                    + "' is not positive.");
        }
        _maximumResultsSize = n;
    }
    
    public int getMaximumResultsSize() {
        return _maximumResultsSize;
    }

    public void setObjectTypes(List types) {
        assert types != null;
        _objectTypes = Collections.unmodifiableList(types);
    }

    public List getObjClasses() {
        return _objClasses;
    }

    public void setObjClasses(List classes) {
        assert classes != null;
        _objClasses = Collections.unmodifiableList(classes);
    }

    public List getAttributes() {
        return _attributes;
    }

    public void setAttributes(List attributes) {
        assert attributes != null;
        _attributes = Collections.unmodifiableList(attributes);
    }

    public String getSearchCommand() {
        return "search";
    }

    /**
     * Returns the stored query string when one is set. Otherwise it builds <#ACCRUE>(<#AND>(words
     * <#IN> fields, optional type filter, optional class filter)). For example, one CONTAINS_ALL
     * item with the token foo and the phrase bar baz, no attributes and the object type document
     * gives <#ACCRUE>(<#AND>(<#AND>(<#ALL>(foo, "bar baz")) <#IN> (*), <#OR>(document) <#IN>
     * objType)).
     */
    public String createVerityQueryString() {
        String result;
        if (_verityString != null) {
            result = _verityString;
        }
        else {
            StringBuffer sb = new StringBuffer();
            sb.append("<#ACCRUE>(<#AND>(");
            // With no items the word part is *; if there are items but every one has an empty
            // token list, the part becomes an empty <#AND>().
            if (!_items.isEmpty()) {
                sb.append("<#AND>(");
                boolean hasPrevious = false;
                Iterator i = _items.iterator();
                while (i.hasNext()) {
                    MatchItem item = (MatchItem) i.next();
                    List tokens = item.getTokens();
                    if (!tokens.isEmpty()) {
                        // The separator is added only between items that have tokens, so an item
                        // with no tokens is skipped without leaving extra commas.
                        if (hasPrevious) {
                            sb.append(", ");
                        }
                        hasPrevious = true;
                        sb.append(item.getType().getVerityOperator());
                        sb.append('(');
                        Iterator j = tokens.iterator();
                        while (j.hasNext()) {
                            Token t = (Token) j.next();
                            t.createVerityString(sb);
                            if (j.hasNext()) {
                                sb.append(", ");
                            }
                        }
                        sb.append(')');
                    }
                }
                sb.append(")");
            }
            else {
                sb.append('*');
            }
            
            // Without attribute names, the words are searched in all fields through (*).
            if (!_attributes.isEmpty()) {
                sb.append(" <#IN> (");
                for (Iterator i = _attributes.iterator(); i.hasNext();) {
                    String attributeName = (String) i.next();
                    sb.append(attributeName);
                    if (i.hasNext()) {
                        sb.append(", ");
                    }
                }
                sb.append(')');
            }
            else {
                sb.append(" <#IN> (*)");
            }
            
            // Object types and object classes each add an optional OR filter, and an empty list
            // adds nothing, so it does not narrow the search.
            if (!_objectTypes.isEmpty()) {
                sb.append(", <#OR>(");
                for (Iterator i = _objectTypes.iterator(); i.hasNext();) {
                    String type = (String) i.next();
                    sb.append(type);
                    if (i.hasNext()) {
                        sb.append(", ");
                    }
                }
                sb.append(") <#IN> objType");
                
            }
            
            if (!_objClasses.isEmpty()) {
                sb.append(", <#OR>(");
                for (Iterator i = _objClasses.iterator(); i.hasNext();) {
                    String type = (String) i.next();
                    sb.append(type);
                    if (i.hasNext()) {
                        sb.append(", ");
                    }
                }
                sb.append(") <#IN> objClass");
            }

            // Closes the <#AND>( and <#ACCRUE>( opened at the start.
            sb.append("))");
            
            result = sb.toString();
        }
        return result;
    }
    
    /**
     * Only a query string or at least one match item counts as a restriction; object types,
     * classes and attributes alone do not.
     */
    public boolean hasRestriction() {
        return null != _verityString || !_items.isEmpty();
    }
}
