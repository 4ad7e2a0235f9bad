/*
 * Wraps a W3C DOM document holding an XML API payload and implements Document by forwarding every
 * DOM call to that wrapped document. A payload is either built fresh or taken from an existing
 * document. Building fresh creates a root payload element with id, timestamp and version
 * attributes and a header holding a sender element. Taking an existing document checks that its
 * root is a payload element, reads the id and header, and hands the root to the subclass through
 * initializeFromPayloadElement. The fields _document, _headerElement, _payloadId and _config are
 * shared by all of these steps. write and toString serialize the wrapped document through a JAXP
 * transformer.
 */
package com.belbelio.libs.xmlapi;

import com.belbelio.libs.id.DefaultIdFactory;
import com.belbelio.libs.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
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
import org.w3c.dom.UserDataHandler;

/**
 * Base for {@link XMLAPIRequestPayload} and {@link XMLAPIResponsePayload}
 *
 */
public abstract class XMLAPIPayload implements Document {

  /**
   * The wrapped DOM document that every forwarder below and every element factory use; set once in
   * a constructor before anything else touches it.
   */
  protected Document _document;

  /**
   * Id of this payload: generated when building, or read from the payload-id attribute when
   * wrapping, where a missing attribute gives the empty string as DOM getAttribute does.
   */
  protected String _payloadId;

  /**
   * First header element of the payload; stays null when a wrapped document has no header, and
   * then appendHeaderElement and createReceiverElement throw NullPointerException.
   */
  protected Element _headerElement;

  /**
   * Tag names below are passed through the config's getFullName or createPrefixedElement, while
   * attribute names are set unprefixed, apart from the version attribute.
   */
  public static final String XML_ELEMENT_PAYLOAD = "payload";

  public static final String XML_ELEMENT_HEADER = "header";

  public static final String XML_ELEMENT_AUTHENTICATION = "authentication";

  public static final String XML_ATTRIBUTE_PAYLOAD_ID = "payload-id";

  public static final String XML_ATTRIBUTE_LOGIN = "login";

  public static final String XML_ATTRIBUTE_PASSWORD = "password";

  public static final String XML_ATTRIBUTE_TOKEN = "token";

  public static final String XML_ATTRIBUTE_SESSION = "session";

  public static final String XML_ELEMENT_SENDER = "sender";

  public static final String XML_ELEMENT_RECEIVER = "receiver";

  public static final String XML_ATTRIBUTE_TIMESTAMP = "timestamp";

  public static final String XML_ATTRIBUTE_VERSION = "version";

  public static final String XML_ATTRIBUTE_SENDER_ID = "sender-id";

  public static final String XML_ATTRIBUTE_RECEIVER_ID = "receiver-id";

  public static final String XML_ATTRIBUTE_NAME = "name";

  /**
   * Supplies the element prefix, full names, sender id and name, and server version; it must be
   * set before any prefixed element is created.
   */
  protected XMLAPIConfig _config;

  /**
   * Message key given to XMLAPISyntaxException when the document root is missing or is not the
   * payload element.
   */
  private static final String LCL_EXCEPTION_NO_PAYLOAD_ELEMENT = "no_payload_element";


  /** Creates object and generates unique ID for it */
  public XMLAPIPayload(XMLAPIConfig config) {
    // Assigned first because createPayloadElement below builds prefixed names and reads sender
    // data from the config.
    _config = config;
    try {
      DocumentBuilderFactory documentBuilderFactory =
        DocumentBuilderFactory.newInstance();
      // The freshly created document is empty, so turning off validation only affects how the
      // builder is configured.
      documentBuilderFactory.setValidating(false);
      _document = documentBuilderFactory.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      // Turns the checked configuration failure into an unchecked one; only the text of the
      // original exception is carried, not the exception itself.
      throw new RuntimeException(e.toString());
    }
    // Must run after _document exists, because appendChild and createElement forward to it.
    createPayloadElement();
  }


  /**
   * Wraps a document that already holds a payload element, reads its id and header, and lets the
   * subclass take its requests or responses from it.
   * @throws XMLAPISyntaxException if the root element is not a payload element
   */
  public XMLAPIPayload(XMLAPIConfig config, Document document) throws XMLAPISyntaxException {
    _config = config;
    _document = document;
    Element payloadElement = document.getDocumentElement();
    // The root tag must equal the full name the config gives for payload; a document with no root
    // element fails the same way as one with the wrong root.
    if (payloadElement == null
        || !payloadElement.getTagName().equals(config.getFullName(XML_ELEMENT_PAYLOAD))) {
      throw new XMLAPISyntaxException(LCL_EXCEPTION_NO_PAYLOAD_ELEMENT);
    }
    _payloadId = payloadElement.getAttribute(XML_ATTRIBUTE_PAYLOAD_ID);
    // getElementsByTagName searches all descendants in document order, so the first header found
    // is taken even if it is nested deeper than a direct child.
    NodeList headers = payloadElement.getElementsByTagName(config.getFullName(XML_ELEMENT_HEADER));
    _headerElement = headers.getLength() > 0 ? (Element) headers.item(0) : null;
    // Called from the superclass constructor, so subclass fields still hold their default values
    // and their initializers have not yet run when this executes.
    initializeFromPayloadElement(payloadElement);
  }


  /** Parses the payload from the reader, see {@link #XMLAPIPayload(XMLAPIConfig, Document)}. */
  public XMLAPIPayload(XMLAPIConfig config, Reader reader)
      throws XMLAPISyntaxException, IOException {
    // Reads the whole reader into one string before parsing, then checks and initializes the
    // payload in the same way as the document constructor.
    this(config, XMLAPIUtils.getXmlDocumentFromString(IOUtils.toString(reader)));
  }


  /** Takes the subclass's data (requests, responses) from the payload element. */
  protected abstract void initializeFromPayloadElement(Element payloadElement)
      throws XMLAPISyntaxException;


  /** Appends the element to the header element. */
  protected void appendHeaderElement(Element element) {
    // Precondition: a header exists, which is always the case for built payloads but not for every
    // wrapped document.
    _headerElement.appendChild(element);
  }


  /**
   * Returns a new id for a payload, created by the default id factory.
   */
  static synchronized String getPayloadLevelUniqueId() {
    // Static synchronized, so concurrent callers take turns on the class lock while asking the
    // default factory for an id.
    return DefaultIdFactory.factory.createId().toString();
  }


  /**
   * @return The id string specific for this payload.
   */
  public String getPayloadId() {
    return _payloadId;
  }


  /**
   * @return The xml api configuration representing namespace prefix and
   * sender specific parameters.
   */
  public XMLAPIConfig getConfig() {
    return _config;
  }


  /** Fills in the payload structure */
  private void createPayloadElement() {
    Element element = createPrefixedElement(XML_ELEMENT_PAYLOAD);
    // Forwards to _document, so the payload element becomes the document root; a DOM document
    // accepts only one root element, so this can run only once per document.
    this.appendChild(element);
    // Attributes are set before the header is created, so _payloadId is filled in by the time any
    // header or subclass code might read it.
    setAttributesToPayloadElement(element);
    createHeaderElement(element);
  }


  /** Fills in all attributes of the payload element */
  protected void setAttributesToPayloadElement(Element payloadElement) {
    // generate payload id now in order to use it in further processing
    _payloadId = getPayloadLevelUniqueId();
    // The same generated value is stored in the field and in the attribute, so getPayloadId
    // matches the serialized payload.
    payloadElement.setAttribute(XML_ATTRIBUTE_PAYLOAD_ID, _payloadId);
    payloadElement.setAttribute(
      XML_ATTRIBUTE_TIMESTAMP,
      StringUtils.getISODateTimeStringFromCalendar(Calendar.getInstance()));
    // Only this attribute carries the prefix in its name: for an element prefix p the attribute is
    // named p.version.
    payloadElement.setAttribute(
      _config.getElementPrefix() + "." + XML_ATTRIBUTE_VERSION,
      _config.getServerVersion());
  }


  /** Creates a common header element */
  protected void createHeaderElement(Element parent) {
    // The field is assigned before createSenderElement runs, because that method appends to
    // _headerElement.
    _headerElement = createPrefixedElement(XML_ELEMENT_HEADER);
    parent.appendChild(_headerElement);
    // The sender is always the first child of a built header; a receiver added later follows it.
    createSenderElement();
  }


  private void createSenderElement() {
    Element senderElement = createPrefixedElement(XML_ELEMENT_SENDER);
    _headerElement.appendChild(senderElement);
    // Sender id and name come from the config, so every payload built with one config names the
    // same sender.
    senderElement.setAttribute(XML_ATTRIBUTE_SENDER_ID, _config.getSenderId());
    senderElement.setAttribute(XML_ATTRIBUTE_NAME, _config.getSenderName());
  }


  /**
   * Creates a receiver element and appends it to the header. Missing values
   * are written as empty attributes.
   */
  public void createReceiverElement(String id, String name) {
    Element receiverElement = createPrefixedElement(XML_ELEMENT_RECEIVER);
    _headerElement.appendChild(receiverElement);
    // Null arguments become empty attributes, so the receiver element always carries both
    // attributes.
    receiverElement.setAttribute(
        XML_ATTRIBUTE_RECEIVER_ID, id == null ? "" : id);
    receiverElement.setAttribute(
        XML_ATTRIBUTE_NAME, name == null ? "" : name);
  }


  /** Adds the namespace prefix to the given element name */
  public Element createPrefixedElement(String elementName) {
    // Uses plain createElement, so the prefix becomes part of the literal tag name and no
    // namespace URI is attached.
    return createElement(_config.getFullName(elementName));
  }


  /** Creates an element which contains the given text */
  public Element createTextElement(String elementName, String text) {
    // The name is used exactly as given, without the config prefix, unlike createPrefixedElement.
    Element result = createElement(elementName);
    XMLAPIEncoder.encodeString(text, result);
    return result;
  }


  /** Creates a <c>Boolean</c> element */
  public Element createBooleanElement(String elementName, Boolean boolValue) {
    // Creates an unprefixed element and leaves the boolean's encoding to XMLAPIEncoder.
    Element result = createElement(elementName);
    XMLAPIEncoder.encodeBoolean(boolValue, result);
    return result;
  }


  // DOM forwarder methods follow here

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createAttribute(java.lang.String)
   */
  public Attr createAttribute(String name) {
    // Every method from here to lookupPrefix returns what the wrapped document returns. Nodes
    // created this way belong to _document, so their getOwnerDocument is the wrapped document, not
    // this payload.
    return _document.createAttribute(name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createAttributeNS(java.lang.String, java.lang.String)
   */
  public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
    return _document.createAttributeNS(namespaceURI, qualifiedName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createCDATASection(java.lang.String)
   */
  public CDATASection createCDATASection(String data) {
    return _document.createCDATASection(data);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createComment(java.lang.String)
   */
  public Comment createComment(String data) {
    return _document.createComment(data);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createDocumentFragment()
   */
  public DocumentFragment createDocumentFragment() {
    return _document.createDocumentFragment();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createElement(java.lang.String)
   */
  public Element createElement(String tagName) {
    return _document.createElement(tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createElementNS(java.lang.String, java.lang.String)
   */
  public Element createElementNS(String namespaceURI, String qualifiedName) {
    return _document.createElementNS(namespaceURI, qualifiedName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createEntityReference(java.lang.String)
   */
  public EntityReference createEntityReference(String name) {
    return _document.createEntityReference(name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createProcessingInstruction(java.lang.String, java.lang.String)
   */
  public ProcessingInstruction createProcessingInstruction(
    String target,
    String data)
  {
    return _document.createProcessingInstruction(target, data);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#createTextNode(java.lang.String)
   */
  public Text createTextNode(String data) {
    // The assertion is only checked when assertions are enabled; otherwise the value goes straight
    // to the wrapped document.
    assert(data != null);
    return _document.createTextNode(data);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#getDoctype()
   */
  public DocumentType getDoctype() {
    return _document.getDoctype();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#getDocumentElement()
   */
  public Element getDocumentElement() {
    return _document.getDocumentElement();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#getElementsByTagNameNS(java.lang.String, java.lang.String)
   */
  public NodeList getElementsByTagNameNS(
    String namespaceURI,
    String localName)
  {
    return _document.getElementsByTagNameNS(namespaceURI, localName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#getElementsByTagName(java.lang.String)
   */
  public NodeList getElementsByTagName(String tagname) {
    return _document.getElementsByTagName(tagname);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#getElementById(java.lang.String)
   */
  public Element getElementById(String elementId) {
    return _document.getElementById(elementId);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getNamespaceURI()
   */
  public String getNamespaceURI() {
    return _document.getNamespaceURI();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getLocalName()
   */
  public String getLocalName() {
    return _document.getLocalName();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#setPrefix(java.lang.String)
   */
  public void setPrefix(String prefix) throws DOMException {
    _document.setPrefix(prefix);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#hasAttributes()
   */
  public boolean hasAttributes() {
    return _document.hasAttributes();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getPrefix()
   */
  public String getPrefix() {
    return _document.getPrefix();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#getImplementation()
   */
  public DOMImplementation getImplementation() {
    return _document.getImplementation();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#appendChild(org.w3c.dom.Node)
   */
  public Node appendChild(Node newChild) throws DOMException {
    // Used by createPayloadElement to attach the root; the null check only runs when assertions
    // are enabled.
    assert(newChild != null);
    return _document.appendChild(newChild);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#normalize()
   */
  public void normalize() {
    _document.normalize();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#cloneNode(boolean)
   */
  public Node cloneNode(boolean deep) {
    // The result is a copy of the wrapped document, not an XMLAPIPayload, so config, id and header
    // are not carried over.
    return _document.cloneNode(deep);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#isSupported(java.lang.String, java.lang.String)
   */
  public boolean isSupported(String feature, String version) {
    return _document.isSupported(feature, version);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getAttributes()
   */
  public NamedNodeMap getAttributes() {
    return _document.getAttributes();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getChildNodes()
   */
  public NodeList getChildNodes() {
    return _document.getChildNodes();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getFirstChild()
   */
  public Node getFirstChild() {
    return _document.getFirstChild();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getLastChild()
   */
  public Node getLastChild() {
    return _document.getLastChild();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getNextSibling()
   */
  public Node getNextSibling() {
    return _document.getNextSibling();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getNodeName()
   */
  public String getNodeName() {
    return _document.getNodeName();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getNodeType()
   */
  public short getNodeType() {
    return _document.getNodeType();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getNodeValue()
   */
  public String getNodeValue() throws DOMException {
    return _document.getNodeValue();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getOwnerDocument()
   */
  public Document getOwnerDocument() {
    // A DOM document has no owner document, so this returns null.
    return _document.getOwnerDocument();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getParentNode()
   */
  public Node getParentNode() {
    return _document.getParentNode();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#getPreviousSibling()
   */
  public Node getPreviousSibling() {
    return _document.getPreviousSibling();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#hasChildNodes()
   */
  public boolean hasChildNodes() {
    return _document.hasChildNodes();
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#insertBefore(org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    return _document.insertBefore(newChild, refChild);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#removeChild(org.w3c.dom.Node)
   */
  public Node removeChild(Node oldChild) throws DOMException {
    return _document.removeChild(oldChild);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#replaceChild(org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
    return _document.replaceChild(newChild, oldChild);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Node#setNodeValue(java.lang.String)
   */
  public void setNodeValue(String nodeValue) throws DOMException {
    _document.setNodeValue(nodeValue);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.Document#importNode(org.w3c.dom.Node, boolean)
   */
  public Node importNode(Node importedNode, boolean deep) {
    // Copies a node from another document into _document; the copy still has to be appended
    // somewhere to appear in the payload.
    return _document.importNode(importedNode, deep);
  }


  // DOM Level 3 forwarders

  public Node adoptNode(Node source) throws DOMException {
    // Unlike importNode, this moves the source node into _document and removes it from its old
    // parent.
    return _document.adoptNode(source);
  }

  public String getDocumentURI() {
    return _document.getDocumentURI();
  }

  public void setDocumentURI(String documentURI) {
    _document.setDocumentURI(documentURI);
  }

  public DOMConfiguration getDomConfig() {
    return _document.getDomConfig();
  }

  public String getInputEncoding() {
    return _document.getInputEncoding();
  }

  public boolean getStrictErrorChecking() {
    return _document.getStrictErrorChecking();
  }

  public void setStrictErrorChecking(boolean strictErrorChecking) {
    _document.setStrictErrorChecking(strictErrorChecking);
  }

  public String getXmlEncoding() {
    return _document.getXmlEncoding();
  }

  public boolean getXmlStandalone() {
    return _document.getXmlStandalone();
  }

  public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
    _document.setXmlStandalone(xmlStandalone);
  }

  public String getXmlVersion() {
    return _document.getXmlVersion();
  }

  public void setXmlVersion(String xmlVersion) throws DOMException {
    _document.setXmlVersion(xmlVersion);
  }

  public void normalizeDocument() {
    _document.normalizeDocument();
  }

  public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
    return _document.renameNode(n, namespaceURI, qualifiedName);
  }

  public short compareDocumentPosition(Node other) throws DOMException {
    return _document.compareDocumentPosition(other);
  }

  public String getBaseURI() {
    return _document.getBaseURI();
  }

  public Object getFeature(String feature, String version) {
    return _document.getFeature(feature, version);
  }

  public String getTextContent() throws DOMException {
    return _document.getTextContent();
  }

  public void setTextContent(String textContent) throws DOMException {
    _document.setTextContent(textContent);
  }

  public Object getUserData(String key) {
    return _document.getUserData(key);
  }

  public Object setUserData(String key, Object data, UserDataHandler handler) {
    return _document.setUserData(key, data, handler);
  }

  public boolean isDefaultNamespace(String namespaceURI) {
    return _document.isDefaultNamespace(namespaceURI);
  }

  public boolean isEqualNode(Node arg) {
    // Compares against the wrapped document, not against this wrapper.
    return _document.isEqualNode(arg);
  }

  public boolean isSameNode(Node other) {
    // Identity is checked against the wrapped document, so passing this wrapper is compared with
    // _document, not with this payload object.
    return _document.isSameNode(other);
  }

  public String lookupNamespaceURI(String prefix) {
    return _document.lookupNamespaceURI(prefix);
  }

  public String lookupPrefix(String namespaceURI) {
    return _document.lookupPrefix(namespaceURI);
  }


  /** Writes the XML representation of the payload to the stream. */
  public void write(OutputStream out) throws IOException {
    // Every byte the transformer produces goes through this 8192-byte buffer on its way to the
    // caller's stream.
    out = new BufferedOutputStream(out, 8192);
    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      // A transformer created without a stylesheet copies the DOM source unchanged into the stream
      // result.
      Transformer transformer = factory.newTransformer();
      transformer.transform(new DOMSource(_document), new StreamResult(out));
    } catch (TransformerException e) {
      // A transform failure is thrown as an InternalError, which is an Error rather than an
      // IOException, so callers catching IOException do not see it.
      throw new InternalError(e.toString());
    }
  }


  /** @return The XML representation of the payload in a string. */
  public String toString() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      // Serializes into memory through write, so both methods produce the same output.
      write(stream);
      stream.close();
    } catch (IOException e) {
      // in memory => Can never happen
      throw new InternalError(e.getMessage());
    }
    try {
      // The bytes are decoded as UTF-8, which is the transformer's default output encoding for
      // XML.
      return new String(stream.toByteArray(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      RuntimeException runtime = new RuntimeException(
          "This can never happen: " + e.getMessage());
      // Keeps the encoding exception as the cause, unlike the constructor's wrapping, which keeps
      // only the message.
      runtime.initCause(e);
      throw runtime;
    }
  }

}
