package com.belbelio.libs.xmlapi;

import com.belbelio.libs.auth.Token;
import com.belbelio.libs.util.MissingDefaultImplementationError;
import com.belbelio.libs.util.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Request payload: holds the optional authentication element and the request elements found when
 * the payload was built.
 */
public class XMLAPIRequestPayload extends XMLAPIPayload {

  /**
   * Langtext für jeweilige Exceptions
   */
  private static final String LCL_EXCEPTION_NO_REQUEST_ELEMENTS = "no_request_elements";

  /**
   * Ein Generalzaehler fuer alle Requests - somit erzeugt
   * nicht jeder Payload auf eigene Faust IDs.
   * Er wird nie zurueckgesetzt
   */
  private static int _requestLevelUniqueNumber = 0;

  /**
   * Enthält das Authentifizierungselement dieses Payloads
   */
  private Element _authenticationElement;

  /**
   * Liste aller Requests
   */
  private List _requests;

  /**
   * Erzeugt einen leeren Request
   */
  public XMLAPIRequestPayload(XMLAPIConfig config) throws XMLAPISyntaxException {
    // The generated document already holds payload, header and sender, so it passes the
    // payload-name check in the super constructor.
    super(config, createEmptyDocument(config));
  }

  private static Document createEmptyDocument(XMLAPIConfig config) {
      try {
          final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
          builderFactory.setValidating(false);
          final Document document = builderFactory.newDocumentBuilder().newDocument();
          final Element payloadElement = document.createElement(config.getFullName(XMLAPIPayload.XML_ELEMENT_PAYLOAD));
          document.appendChild(payloadElement);
          payloadElement.setAttribute(XMLAPIPayload.XML_ATTRIBUTE_PAYLOAD_ID, XMLAPIPayload.getPayloadLevelUniqueId());
          payloadElement.setAttribute(XMLAPIPayload.XML_ATTRIBUTE_TIMESTAMP,
                  StringUtils.getISODateTimeStringFromDate(new Date()));
          // The version attribute name is prefixed with the element prefix and a dot.
          payloadElement.setAttribute(config.getElementPrefix() + "." + XMLAPIPayload.XML_ATTRIBUTE_VERSION,
                  config.getServerVersion());
          final Element headerElement = document.createElement(config.getFullName(XMLAPIPayload.XML_ELEMENT_HEADER));
          payloadElement.appendChild(headerElement);
          final Element senderElement = document.createElement(config.getFullName(XMLAPIPayload.XML_ELEMENT_SENDER));
          headerElement.appendChild(senderElement);
          senderElement.setAttribute(XMLAPIPayload.XML_ATTRIBUTE_SENDER_ID, config.getSenderId());
          senderElement.setAttribute(XMLAPIPayload.XML_ATTRIBUTE_NAME, config.getSenderName());
          return document;
      } catch (ParserConfigurationException e) {
          throw new MissingDefaultImplementationError("Misconfigured document builder", e);
      }
  }

  /**
   * Erzeugt einen neuen Request aus dem uebergebenen Input-Xml
   * @throws XMLAPISyntaxException bei Ungültigkeiten im aufgebauten DOM
   */
  public XMLAPIRequestPayload(XMLAPIConfig config, String xmlInput) throws XMLAPISyntaxException {
    super(config, XMLAPIUtils.getXmlDocumentFromString(xmlInput));
    // _requests was filled by initializeFromPayloadElement during the super constructor; parsed
    // input must contain at least one request. The empty constructor allows zero.
    if (_requests.isEmpty()) {
      throw new XMLAPISyntaxException(LCL_EXCEPTION_NO_REQUEST_ELEMENTS);
    }
  }

  /**
   * Instanziiert ein neues Payload fuer das uebergebene Reader-Objekt
   * @param config
   * @param reader
   * @throws XMLAPISyntaxException bei Ungültigkeiten im aufgebauten DOM
   * @throws IOException wenn das Lesen des XML-Input fehlschlägt
   */
  public XMLAPIRequestPayload(XMLAPIConfig config, Reader reader) throws XMLAPISyntaxException, IOException {
    super(config, reader);
    if (_requests.isEmpty()) {
      throw new XMLAPISyntaxException(LCL_EXCEPTION_NO_REQUEST_ELEMENTS);
    }
  }

  /**
   * Initialisiert die Instanzdaten aus dem Payload-Element heraus
   * @param payloadElement das DOM-Element des ahnliegenden Payload
   * @throws XMLAPISyntaxException bei Ungültigkeiten im aufgebauten DOM
   */
  protected void initializeFromPayloadElement(Element payloadElement) throws XMLAPISyntaxException {
    _authenticationElement = extractAuthenticationElement(payloadElement);
    // Called from the super constructor, before this class's own constructor body runs.
    _requests = extractRequests(payloadElement);
  }

  /**
   * Sucht und evtl. liefert das Authentifizierungselements aus
   * @param payloadElement
   * @return the authentication element
   */
  private Element extractAuthenticationElement(Element payloadElement) {
    final String headerName = getConfig().getFullName(XML_ELEMENT_HEADER);
    final NodeList headerNodes = payloadElement.getElementsByTagName(headerName);
    if (headerNodes.getLength() > 0) {
      final Element headerElement = (Element) headerNodes.item(0);
      final String authName = getConfig().getFullName(XMLAPIPayload.XML_ELEMENT_AUTHENTICATION);
      final NodeList authNodes = headerElement.getElementsByTagName(authName);
      if (authNodes.getLength() > 0) {
        return (Element) authNodes.item(0);
      }
    }
    return null;
  }

  /**
   * Baut fuer jedes Request-Element einen passenden Request auf
   * @param payloadElement
   * @return Liste von {@link XMLAPIRequest}s
   * @throws XMLAPISyntaxException wenn eins der enthaltenen Elemente nicht XMLAPI-Konform ist
   */
  private List extractRequests(Element payloadElement) throws XMLAPISyntaxException {
    final String name = getConfig().getFullName("request");
    // Descendant search, so request elements at any depth are collected in document order.
    final NodeList requestNodes = payloadElement.getElementsByTagName(name);
    final List result = new ArrayList();
    // Null-guarded so a missing node list yields an empty request list.
    final int length = (requestNodes == null) ? 0 : requestNodes.getLength();
    for (int i = 0; i < length; i++) {
      final Element requestElement = (Element) requestNodes.item(i);
      result.add(new XMLAPIRequest(this, requestElement));
    }
    return result;
  }

  /** Die Liste der Requests */
  public List getRequests() {
    // Read-only view; requests added later by createAndRegisterRequest also appear here.
    return Collections.unmodifiableList(_requests);
  }

  /**
   * Liefert über einen allgemeinen Zähler und die Payload-eindeutige ID eine Request-Identifizierung
   */
  private static synchronized String getRequestLevelUniqueId() {
    // Example: payload id "x5" and counter 3 give "x5-3"; the counter then becomes 4.
    return getPayloadLevelUniqueId() + "-" + String.valueOf(_requestLevelUniqueNumber++);
  }

  /**
   * Erzeugt einen Authentication-Element mit dem gegebenen Login und Passwort fuer die gegebene Session
   * @param login
   * @param password
   */
  public void createAuthenticationElement(String login, String password, String session) {
    createAuthenticationElement(login, session);
    // A null password becomes an empty attribute.
    _authenticationElement.setAttribute(XML_ATTRIBUTE_PASSWORD, (password != null) ? password : "");
  }

  /**
   * Erzeugt einen Authentication-Element mit dem gegebenen Login und Token fuer die gegebene Session
   * @param login
   * @param token
   */
  public void createAuthenticationElement(String login, Token token, String session) {
    createAuthenticationElement(login, session);
    // A null token fails here with a NullPointerException, after the element has already been
    // appended.
    _authenticationElement.setAttribute(XML_ATTRIBUTE_TOKEN, token.asString());
  }

  /**
   * Erzeugt Login-Element ohne Passwortattribut
   * @param login
   */
  private void createAuthenticationElement(String login, String session) {
    // Only one authentication element per payload; a second call fails, including for one that
    // came with parsed input.
    if (_authenticationElement != null) {
      throw new IllegalStateException("Payload still contains authentication element");
    }
    // Login must be non-null and non-empty.
    if (login == null || login.length() == 0) {
      throw new IllegalArgumentException("No login");
    }
    _authenticationElement = createPrefixedElement(XMLAPIPayload.XML_ELEMENT_AUTHENTICATION);
    _authenticationElement.setAttribute(XML_ATTRIBUTE_LOGIN, login);
    _authenticationElement.setAttribute(XML_ATTRIBUTE_SESSION, (session != null) ? session : "");
    // Requires a header element; only payloads with a header can receive authentication.
    appendHeaderElement(_authenticationElement);
  }

  boolean hasAuthenticationElement() {
    return _authenticationElement != null;
  }

  /**
   * Liefert, ob der Payload ein Request-Element enthält
   * @return ob ein Request-Element vorhanden ist oder nicht
   */
  public boolean hasRequestElement() {
    return getNumberOfRequests() > 0;
  }

  /**
   * Liefert die Anzahl an RequestElementen in diesem Payload
   * @return die Anzahl
   */
  public int getNumberOfRequests() {
    final String requestElementName = getConfig().getFullName("request");
    // Counts from the live DOM, so it includes requests added after construction.
    return getElementsByTagName(requestElementName).getLength();
  }

  /**
   * Liefert den Login aus dem Authentifizierungselement
   * @return der Login oder null, wenn kein Authentifizierungselement vorhanden ist
   */
  public String getLogin() {
    return (_authenticationElement == null) ? null : _authenticationElement.getAttribute(XML_ATTRIBUTE_LOGIN);
  }

  /**
   * Erzeugt einen neuen Request innerhalb dieses Payloads.
   * Wird verwendet, um nach einem vom Server geliferten Payload einen neuen Request senden zu können
   * @return der neue Request
   */
  public XMLAPIRequest createAndRegisterRequest() {
    return this.createAndRegisterRequest(false);
  }

  /**
   * Erzeugt einen neuen Request innerhalb dieses Payloads.
   * Wird verwendet, um nach einem vom Server geliferten Payload einen neuen Request senden zu können
   * @return der neue Request
   */
  public XMLAPIRequest createAndRegisterRequest(boolean preclusive) {
    final XMLAPIRequest request = new XMLAPIRequest(this, getRequestLevelUniqueId(), preclusive);
    final Element requestElement = request.getRequestElement();
    assert requestElement != null;
    // Appended directly under the payload root, after any existing children.
    this.getDocumentElement().appendChild(requestElement);
    _requests.add(request);
    return request;
  }
  
  /**
   * Erzeugt einen neuen Request innerhalb dieses Payloads.
   * Wird verwendet, um nach einem vom Server geliferten Payload einen neuen Request senden zu können
   * 
   * @param xmls Kommandotext für neuen Request
   * @return der neue Request
   * 
   * @throws XMLAPISyntaxException
   */
  public XMLAPIRequest createAndRegisterRequest(String[] xmls) throws XMLAPISyntaxException {
    final XMLAPIRequest request = createAndRegisterRequest(false);
    for (int i = 0; i < xmls.length; i++) {
      final Document document = XMLAPIUtils.getXmlDocumentFromString(xmls[i]);
      // Only the first child of each parsed fragment is imported, deep, so anything after it is
      // dropped.
      final Node node = importNode(document.getFirstChild(), true);
      request.getRequestElement().appendChild(node);
    }
    return request;
  }
}
