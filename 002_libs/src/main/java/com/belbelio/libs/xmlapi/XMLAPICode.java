package com.belbelio.libs.xmlapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a status code element.
 */
public class XMLAPICode implements Cloneable {

    /**
     * Name of status code XML elements.
     */
    public static final String XML_ELEMENT_CODE = "code";

    /**
     * Name of the attribute that stores the numeric value of a status code.
     */
    public static final String XML_ATTRIBUTE_NUMERIC = "numeric";

    /**
     * Name of the attribute that stores a status code's error mesage.
     */
    public static final String XML_ATTRIBUTE_PHRASE = "phrase";

    /**
     * Minimum number of payload-level status code.
     */
    private static final int MIN_PAYLOAD_ERROR_NUMBER = 10000;

    /**
     * Maximum status code number that indicates a payload-level error.
     */
    private static final int MAX_PAYLOAD_ERROR_NUMBER = 10999;

    // Localizable exception messages
    private static final String LCL_EXCEPTION_WRONG_TYPE_FOR_NUMERIC = "wrong_type_for_numeric";

    // names of elements and attributes
    private static final String XML_ELEMENT_ERROR_STACK = "errorStack";
    private static final String XML_ELEMENT_ERROR = "error";
    private static final String XML_ELEMENT_NUMERIC = "numeric";
    private static final String XML_ELEMENT_PHRASE = "phrase";
    private static final String XML_ELEMENT_INFO = "info";
    
    /** The found status code. */
    private int _statusCode;

    /** The found status code error message. */
    private String _errorMessage;

    /**
     * The error stack.
     */
    private ErrorStack _errorStack;

    /** The element 'code'. */
    private Element _codeElement;

    /**
     * Creates an instance of {@link XMLAPICode} to represents the given status code information.
     *
     * @param response the response payload to which the status code element will later be added
     * @param statusCode the numerical status code
     * @param errorMessage the corresponding error message
     */
    public XMLAPICode(XMLAPIResponse response, int statusCode, String errorMessage) {
        XMLAPIPayload payload = response.getPayload();
        this._statusCode = statusCode;
        this._errorMessage = errorMessage;
        _codeElement = payload.createPrefixedElement(XML_ELEMENT_CODE);
        _codeElement.setAttribute(XML_ATTRIBUTE_NUMERIC, String.valueOf(statusCode));
        _codeElement.setAttribute(XML_ATTRIBUTE_PHRASE, errorMessage);
        // A locally built code always carries a one-entry error stack that mirrors the code
        // itself, with no info element.
        List<ErrorStackEntry> stack = new ArrayList<ErrorStackEntry>(1);
        stack.add(new ErrorStackEntry(statusCode, errorMessage, null));
        this._errorStack = new ErrorStack(stack);
    }

    /**
     * Creates an instance of {@link XMLAPICode} to represent the given XML element as a status
     * code.
     *
     * @param codeElement the DOM element
     * @throws XMLAPISyntaxException if the element is not a valid status code
     */
    public XMLAPICode(Element codeElement) throws XMLAPISyntaxException {

        try {
            // A missing or non-numeric numeric attribute is reported as XMLAPISyntaxException, as
            // is a non-numeric stack entry.
            _statusCode = Integer.parseInt(codeElement.getAttribute(XML_ATTRIBUTE_NUMERIC));
            _errorMessage = codeElement.getAttribute(XML_ATTRIBUTE_PHRASE);
            _codeElement = codeElement;
            Element stackElement = XMLAPIUtils.getChild(codeElement, XML_ELEMENT_ERROR_STACK);
            // Without an errorStack child, _errorStack stays null.
            if (stackElement != null) {
                List stack = XMLAPIUtils.getChildren(stackElement, XML_ELEMENT_ERROR);
                List errorList = new ArrayList(stack.size());
                for (Iterator i = stack.iterator(); i.hasNext(); ) {
                    Element e = (Element) i.next();
                    Element statusElement = XMLAPIUtils.getExistingChild(e, XML_ELEMENT_NUMERIC);
                    int statusCode =
                            Integer.parseInt(XMLAPIDecoder.decodeString(statusElement));

                    Element messageElement = XMLAPIUtils.getExistingChild(e, XML_ELEMENT_PHRASE);
                    String errorMessage = XMLAPIDecoder.decodeString(messageElement);

                    Element infoElement = XMLAPIUtils.getChild(e, XML_ELEMENT_INFO);
                    if (infoElement != null) {
                         // clone element, so we don't change original document when adding an
                         // associated stack element later on
                        infoElement = (Element)infoElement.cloneNode(true);
                    }

                    errorList.add(new ErrorStackEntry(statusCode, errorMessage, infoElement));
                }
                _errorStack = new ErrorStack(errorList);
            }
        }
        catch (NumberFormatException exception) {
            throw new XMLAPISyntaxException(LCL_EXCEPTION_WRONG_TYPE_FOR_NUMERIC);
        }
    }

    /**
     * Returns the numerical status code.
     *
     * @return the status code
     */
    public int getStatusCode() {
        return _statusCode;
    }

    /**
     * Returns a corresponding error message.
     *
     * @return the error message
     */
    public String getErrorMessage() {
        return _errorMessage;
    }

    /**
     * Returns the {@link ErrorStack} associated with this status code, or <code>null</code> if
     * this code has no associated error stack.
     *
     * @return the error stack
     */
    public ErrorStack getErrorStack() {
        return _errorStack;
    }

    /**
     * Returns the status code's DOM element for internal use.
     *
     * @return the element
     */
    Element getCodeElement() {
        return _codeElement;
    }

    /**
     * Returns a clone of the status code's DOM element for external use.
     *
     * @return the cloned element
     */
    public Element getCodeElementClone() {
        return (Element) _codeElement.cloneNode(true);
    }

    /**
     * Determines if the code contains a payload-level error.
     *
     * @return <code>true</code> if status code indicates a payload-level error
     */
    public boolean containsPayloadLevelError() {
        // The range is inclusive, 10000 to 10999.
        return _statusCode >= MIN_PAYLOAD_ERROR_NUMBER
            && _statusCode <= MAX_PAYLOAD_ERROR_NUMBER;
    }

    /**
     * Determines if the code contains an authentication error.
     *
     * @return <code>true</code> if status code indicates an authentication error
     */
    public boolean containsAuthenticationError() {
        // These three literal codes are the only ones treated as authentication errors.
        return _statusCode == 20002 || _statusCode == 85004
            || _statusCode == 10006;
    }

    /**
     * Creates a new element with the given name that is a child of the status code.
     *
     * @param elementName the element's name
     * @return the new element
     */
    public Element createAndRegisterElement(String elementName) {
        Document document = _codeElement.getOwnerDocument();
        // The assert only runs when assertions are enabled; createElement itself gets the name
        // unchanged.
        assert elementName != null;
        Element element = document.createElement(elementName);
        appendChild(element);
        return element;
    }

    /**
     * Appends a child to the status code element. Obtaining a <code>Node</code> object from a
     * different XML DOM implementation may result in unexpected behaviour, or an object of another
     * implementation will be returned instead of the new <code>Node</code>.
     *
     * @param node the child to append
     * @return the same <code>node<code>
     */
    public Node appendChild(Node node) {
        assert node != null;
        return _codeElement.appendChild(node);
    }

    /**
     * Clones a status code element. The clone is not registered as a child of the same payload this
     * element is associated with.
     *
     * @return a <code>XMLAPICode</code> object
     */
    public Object clone() {
        try {
            // The clone is parsed from a copied element, so it does not belong to the original
            // payload; a syntax error cannot normally occur, since this element was already valid.
            return new XMLAPICode(getCodeElementClone());
        }
        catch (XMLAPISyntaxException exception) {
            throw new RuntimeException(exception.toString());
        }
    }

    /**
     * Represents error stack element by a string for logging purpose.
     *
     * @return the resulting string.
     */
    public String toString() {
        return "Code: numeric = " + _statusCode + ", phrase = " + _errorMessage
               + ", stack = " + _errorStack;
    }

    /**
     * Represents the error stack of an XMLAPI acknowledgment code.
     */
    public class ErrorStack {

        /**
         * The stack entries.
         */
        private List stack;

        /**
         * Returns the error stack entry with the specified number. Entries are numbered from zero to
         * {@link #size()} minus one, where zero denotes the initial error, with monotonical increasing
         * stack numbers.
         */
        public ErrorStackEntry get(int i) throws IndexOutOfBoundsException {
            return (ErrorStackEntry) stack.get(i);
        }

        /**
         * Returns the number of {@link ErrorStackEntry} elements in this stack.
         */
        public int size() {
            return stack.size();
        }

        /**
         * Returns an iterator over all {@link ErrorStackEntry} elements of this stack.
         */
        public Iterator iterator() {
            return stack.iterator();
        }

        /**
         * Returns the error messages of all entries, in stack order.
         */
        public Collection<String> getErrorMessages() {
            List<String> messages = new ArrayList<String>(stack.size());
            for (Iterator i = stack.iterator(); i.hasNext(); ) {
                messages.add(((ErrorStackEntry) i.next()).getErrorMessage());
            }
            return messages;
        }

        ErrorStack(List stack) {
            // The wrapper is read-only, but it is a view on the caller's list, not a copy.
            this.stack = Collections.unmodifiableList(stack);
        }

        /**
         * Returns the stack as string.
         */
        public String toString() {
            return stack.toString();
        }
    }

    /**
     * Represents a single error stack entry.
     */
    public class ErrorStackEntry { // NOPMD small helper class: no inner class

        /**
         * The error stack entry's status code number.
         */
        private int statusCode;

        /**
         * The error stack entry's associates error message.
         */
        private String errorMessage;

        /**
         * The optional info element.
         */
        private Element infoElement;

        /**
         * Returns the status code number. The number should be a reliable machine-readable
         * identifier, it is never subject to internationalisation and localisation.
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Returns the error message. The error message should give a short hint for human
         * intervention.
         */
        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Returns the optional info element. The returned element may be <code>null</code> if the
         * error stack entry does not contain an info element.
         * <p>
         * The info element allows to include or substitute error information in a already
         * internationalized form, for example a translated <code>info.phraseNumeric</code> or a
         * per locale manually given <code>info.localisedMessage</code>.
         * <p>
         * The info element should be uses for computer to computer communication only, it is not
         * intended for human intervention.
         */
        public Element getInfoElement() {
            return infoElement;
        }

        ErrorStackEntry(int code, String message, Element info) {
            this.statusCode = code;
            this.errorMessage = message;
            this.infoElement = info;
        }

        /**
         * Represents the error stack entry by a string for logging purpose.
         *
         * @return the resulting string.
         */
        public String toString() {
            return "[numeric = " + statusCode + ", phrase = " + errorMessage + "]";
        }
    }
}
