/*
 * Builds XML-API payloads as DOM documents that callers can use directly as a Document. Each
 * Document and Node method shown forwards to an inner JAXP document, so elements made through this
 * object can be appended to it. The constructor builds a skeleton: a prefixed payload root with a
 * generated payload-id, a timestamp and a version attribute, then a header holding a sender taken
 * from the config. Subclasses add content through the convenience factories, and write serializes
 * the inner document unchanged through an identity Transformer. The protected hooks
 * setAttributesToPayloadElement and createHeaderElement run inside the base constructor, before
 * any subclass fields are initialized.
 */
package com.belbelio.libs.xmlapi;

import com.belbelio.libs.id.DefaultIdFactory;
import com.belbelio.libs.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Base class for XMLAPI payloads.
 */
public abstract class XMLAPIPayload implements Document {

    /**
     * Local names: createPrefixedElement maps element names to full names through the config,
     * while attribute names are used as they stand.
     */
    public static final String XML_ELEMENT_PAYLOAD              = "payload";
    public static final String XML_ELEMENT_HEADER               = "header";
    public static final String XML_ELEMENT_AUTHENTICATION       = "authentication";
    public static final String XML_ATTRIBUTE_PAYLOAD_ID         = "payload-id";
    public static final String XML_ATTRIBUTE_LOGIN              = "login";
    public static final String XML_ATTRIBUTE_PASSWORD           = "password";
    public static final String XML_ATTRIBUTE_TOKEN              = "token";
    public static final String XML_ATTRIBUTE_SESSION            = "session";
    public static final String XML_ELEMENT_SENDER               = "sender";
    public static final String XML_ELEMENT_RECEIVER             = "receiver";
    public static final String XML_ATTRIBUTE_TIMESTAMP          = "timestamp";
    public static final String XML_ATTRIBUTE_VERSION            = "version";
    public static final String XML_ATTRIBUTE_SENDER_ID          = "sender-id";
    public static final String XML_ATTRIBUTE_RECEIVER_ID        = "receiver-id";
    public static final String XML_ATTRIBUTE_NAME               = "name";



    /** This id is unique for this payload */
    protected String           _payloadId;

    /**
     * The real DOM behind this wrapper; every delegating method below acts on it.
     */
    protected Document         _document;

    /**
     * Set by createHeaderElement during construction; createSenderElement and
     * createReceiverElement append into it, so an override of createHeaderElement must assign it.
     */
    protected Element          _headerElement;

    /**
     * Supplies the element prefix and full names, the server version, and the sender id and name.
     */
    protected XMLAPIConfig     _config;

    /**
     * Uses a non-validating builder to make an empty document, then fills it with the payload
     * skeleton as the last constructor step.
     */
    public XMLAPIPayload(XMLAPIConfig config) {
        super();

        this._config = config;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            _document = factory.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e) {
            // Should never be reached.
            throw new RuntimeException(e.toString());
        }

        createPayloadElement();
    }


    /**
     * Each payload is identified with an id.
     * <p>
     * This method is called to request such an id for the payload.
     * 
     */
    static synchronized String getPayloadLevelUniqueId() {
        // Static and synchronized, so concurrent payload constructions request ids from
        // DefaultIdFactory one at a time.
        return DefaultIdFactory.factory.createId().toString();
    }


    public String getPayloadId() {
        return _payloadId;
    }


    public XMLAPIConfig getConfig() {
        return _config;
    }


    /**
     * Creates an empty payload element. Including version, timestamp, payload-id
     * and the header element with its subelements.
     * 
     */
    private void createPayloadElement() {

        Element payload = createPrefixedElement(XML_ELEMENT_PAYLOAD);
        // Goes through this class's appendChild to the inner document, making the payload element
        // its root; a Document accepts only one root element.
        appendChild(payload);
        setAttributesToPayloadElement(payload);

        createHeaderElement(payload);
    }


    protected void setAttributesToPayloadElement(Element payload) {

        // A new id is generated for every payload constructed and kept for getPayloadId.
        _payloadId = getPayloadLevelUniqueId();
        payload.setAttribute(XML_ATTRIBUTE_PAYLOAD_ID, _payloadId);
        payload.setAttribute(XML_ATTRIBUTE_TIMESTAMP, StringUtils
                .getISODateTimeStringFromCalendar(Calendar.getInstance()));
        // The attribute name is the prefix, a dot and "version"; for example, prefix "p" gives
        // "p.version".
        payload.setAttribute(_config.getElementPrefix() + "."
                + XML_ATTRIBUTE_VERSION, _config.getServerVersion());
    }


    protected void createHeaderElement(Element payload) {

        _headerElement = createPrefixedElement(XML_ELEMENT_HEADER);

        payload.appendChild(_headerElement);
        // The sender is appended first, so receivers added later through createReceiverElement
        // follow it in the header.
        createSenderElement();
    }


    private void createSenderElement() {

        Element sender = createPrefixedElement(XML_ELEMENT_SENDER);
        _headerElement.appendChild(sender);

        // Sender Attributes:
        sender.setAttribute(XML_ATTRIBUTE_SENDER_ID, _config.getSenderId());
        sender.setAttribute(XML_ATTRIBUTE_NAME, _config.getSenderName());
    }


    /**
     * Each call appends one more receiver element to the header; a null id or name is written as
     * an empty string.
     */
    public void createReceiverElement(String receiverId, String receiverName) {

        Element receiver = createPrefixedElement(XML_ELEMENT_RECEIVER);
        _headerElement.appendChild(receiver);

        // Receiver Attributes:
        receiver.setAttribute(XML_ATTRIBUTE_RECEIVER_ID, receiverId == null ? ""
                : receiverId);
        receiver.setAttribute(XML_ATTRIBUTE_NAME, receiverName == null ? ""
                : receiverName);
    }


    // ######## convenience methods ########

    /**
     * Returns a new <code>Element</code> with the full element name as
     * given by the config.
     * 
     * @param elementName
     * @return the created element
     */
    public Element createPrefixedElement(String elementName) {

        // The full tag name comes from the config's getFullName for the given local name.
        return createElement(_config.getFullName(elementName));
    }


    /**
     * Creates a new <code>Element</code> containing the encoded text.
     * 
     * @param elementName
     * @param text text to encode into the new element
     */
    public Element createTextElement(String elementName, String text) {
        Element result = createElement(elementName);
        // How the text is placed in the element is decided by XMLAPIEncoder; the element name is
        // not prefixed.
        XMLAPIEncoder.encodeString(text, result);
        return result;
    }


    /**
     * Creates a new <code>Element</code> containing the encoded boolean value.
     * 
     * @param elementName
     * @param value value to encode into the new element
     */
    public Element createBooleanElement(String elementName, Boolean value) {
        Element result = createElement(elementName);
        XMLAPIEncoder.encodeBoolean(value, result);
        return result;
    }


    // ######## implementation of Document interface ########


    public Attr createAttribute(String name) {
        return _document.createAttribute(name);
    }


    public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
        return _document.createAttributeNS(namespaceURI, qualifiedName);
    }


    public CDATASection createCDATASection(String data) {
        return _document.createCDATASection(data);
    }


    public Comment createComment(String data) {
        return _document.createComment(data);
    }


    public DocumentFragment createDocumentFragment() {
        return _document.createDocumentFragment();
    }


    public Element createElement(String tagName) {
        return _document.createElement(tagName);
    }


    public Element createElementNS(String namespaceURI, String qualifiedName) {
        return _document.createElementNS(namespaceURI, qualifiedName);
    }


    public EntityReference createEntityReference(String name) {
        return _document.createEntityReference(name);
    }


    public ProcessingInstruction createProcessingInstruction(String target,
            String data) {
        return _document.createProcessingInstruction(target, data);
    }


    public Text createTextNode(String data) {
        // The assertion is checked only when assertions are enabled; otherwise null reaches the
        // inner document.
        assert data != null;

        return _document.createTextNode(data);
    }


    public DocumentType getDoctype() {
        return _document.getDoctype();
    }


    public Element getDocumentElement() {
        return _document.getDocumentElement();
    }


    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return _document.getElementsByTagNameNS(namespaceURI, localName);
    }


    public NodeList getElementsByTagName(String tagname) {
        return _document.getElementsByTagName(tagname);
    }


    public Element getElementById(String elementId) {
        return _document.getElementById(elementId);
    }


    public String getNamespaceURI() {
        return _document.getNamespaceURI();
    }


    public String getLocalName() {
        return _document.getLocalName();
    }


    public void setPrefix(String prefix) throws DOMException {
        _document.setPrefix(prefix);
    }


    public boolean hasAttributes() {
        return _document.hasAttributes();
    }


    public String getPrefix() {
        return _document.getPrefix();
    }


    public DOMImplementation getImplementation() {
        return _document.getImplementation();
    }


    public Node appendChild(Node newChild) throws DOMException {
        assert newChild != null;
        // Same assertion rule as createTextNode; every root or child added to this payload passes
        // through here.
        return _document.appendChild(newChild);
    }


    public void normalize() {
        _document.normalize();
    }


    /**
     * Clones the inner document, so the result is a plain Document and not an XMLAPIPayload.
     */
    public Node cloneNode(boolean deep) {
        return _document.cloneNode(deep);
    }


    public boolean isSupported(String feature, String version) {
        return _document.isSupported(feature, version);
    }


    public NamedNodeMap getAttributes() {
        return _document.getAttributes();
    }


    public NodeList getChildNodes() {
        return _document.getChildNodes();
    }


    public Node getFirstChild() {
        return _document.getFirstChild();
    }


    public Node getLastChild() {
        return _document.getLastChild();
    }


    public Node getNextSibling() {
        return _document.getNextSibling();
    }


    public String getNodeName() {
        return _document.getNodeName();
    }


    public short getNodeType() {
        return _document.getNodeType();
    }


    public String getNodeValue() throws DOMException {
        return _document.getNodeValue();
    }


    public Document getOwnerDocument() {
        return _document.getOwnerDocument();
    }


    public Node getParentNode() {
        return _document.getParentNode();
    }


    public Node getPreviousSibling() {
        return _document.getPreviousSibling();
    }


    public boolean hasChildNodes() {
        return _document.hasChildNodes();
    }


    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        return _document.insertBefore(newChild, refChild);
    }


    public Node removeChild(Node oldChild) throws DOMException {
        return _document.removeChild(oldChild);
    }


    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        return _document.replaceChild(newChild, oldChild);
    }


    public void setNodeValue(String nodeValue) throws DOMException {
        _document.setNodeValue(nodeValue);
    }


    public Node importNode(Node importedNode, boolean deep) {
        return _document.importNode(importedNode, deep);
    }


    public void write(OutputStream stream) throws IOException {
        // Output is buffered in 8192-byte blocks. A Transformer made without a stylesheet copies
        // the DOM as is, and a TransformerException becomes an InternalError.
        OutputStream bufferedOutputStream = new BufferedOutputStream(stream,
                8192);
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(_document), new StreamResult(
                    bufferedOutputStream));
        }
        catch (TransformerException e) {
            // Should never be reached.
            throw new InternalError(e.toString());
        }
    }


    public String toString() {
        // Serializes into memory and decodes the bytes as UTF-8, the default output encoding of
        // the JAXP identity Transformer.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out);
            out.close();
        }
        catch (IOException e) {
            // An IOException from an in-memory stream is reported as an InternalError, with only
            // its message kept.
            throw new InternalError(e.getMessage());
        }

        try {
            return new String(out.toByteArray(), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // This can never happen, as every
            // java implementation has to support UTF8 according to API
            RuntimeException runtimeException = new RuntimeException(
                    "This can never happen: " + e.getMessage());
            runtimeException.initCause(e);
            throw runtimeException;
        }
    }
}
