package com.belbelio.libs.xmlapi;

import com.belbelio.libs.auth.Token;
import com.belbelio.libs.auth.TokenManager;
import com.belbelio.libs.http.HttpClient;
import com.belbelio.libs.http.InvalidHttpStatusException;
import com.belbelio.libs.http.NoConnectionException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Client that sends XMLAPI payloads to a server over HTTP and reads the responses.
 */
public class XMLAPIClient {

    /**
     * Logging for this class (commons-logging).
     */
    private static Log _log = LogFactory.getLog(XMLAPIClient.class);

    /**
     * My UrlPath, this is where the servers answer on XMLAPI requests.
     */
    public static final String XMLAPI_URLPATH = "/xml";

    /** The UrlPath of the streaming servlet that holds uploaded blobs under tickets. */
    public static final String STREAMING_URLPATH = "/stream";

    public static final String UTF8_ENCODING = "UTF-8";

    /** Reference to the actual HttpClient (for the remote access). */
    private HttpClient _client;

    /** Login used for authentication. */
    private String _login;

    /** Password used for authentication. */
    private String _password;

    /** Token generator used for authentication. */
    private TokenManager _tokenManager;

    /** Number of sent payloads (or requests if you like to see it that way). */
    private int _payloadCount;

    /** Session string. */
    private String _session;

    // Error messages
    private static final String LCL_IO_ERROR = "io_error";
    private static final String LCL_CORRUPTED_XML_RESPONSE = "corrupted_xml_response";
    private static final String LCL_EXCEPTION_PAYLOAD_LEVEL_ERROR = "payload_level_error";

    /**
     * Creates a new XMLAPIClient connecting to the given server and port.
     * @param server the server to connect to
     * @param port the port to connect to
     * @param poolSize the pool size passed to the HttpClient
     */
    public XMLAPIClient(final String server, final int port,
                        final int poolSize) {
        _payloadCount = 0;
        this._client = new HttpClient(server, port, XMLAPI_URLPATH, poolSize);
    }

    /**
     * Creates a new XMLAPIClient connecting to the given server and port.
     * @param server the server to connect to
     * @param port the port to connect to
     */
    public XMLAPIClient(final String server, final int port) {
        this(server, port, 0);
    }

    /** Returns the HttpClient used by this XMLAPIClient. */
    public HttpClient getHttpClient() {
        return _client;
    }

    /**
     * @return ecm/cms username.
     */
    public String getLogin() {
        return _login;
    }

    /**
     * Returns the server URL of the XMLAPIClient. The result can be used to create a new
     * XMLAPIClient with the same server settings.
     *
     * @see HttpClient#getServerUrl()
     */
    public URL getServerUrl() {
        return _client.getServerUrl();
    }

    /**
     * Sets the session string.
     * @param newValue
     */
    public void setSession(String newValue) {
        this._session = newValue;
    }

    /**
     * Returns the session attribute.
     * @return
     */
    public String getSession() {
        return _session;
    }

    /**
     * Sends a XMLAPIPayload to the standard ecm-base servlet, returns the response. Login and
     * authentication are set according to the client's state.
     * @param payload the payload to send
     * @return the response payload
     * @throws XMLAPIAuthenticationException if the login or password was wrong
     * @throws XMLAPIRemoteAccessException if there was an I/O error or a status other than 200
     */
    public synchronized XMLAPIResponsePayload query(XMLAPIRequestPayload payload)
            throws XMLAPIException {

        XMLAPIConfig config = payload.getConfig();

        XMLAPIResponsePayload responsePayload = null;
        try {
            postPayload(payload);
            responsePayload = readAnswer(config);

            // Only a single response with a single code is checked for authentication or
            // payload-level errors; any other shape is returned as it is.
            if (responsePayload.getNumberOfResponses() == 1) {
                XMLAPIResponse response = responsePayload.getResponseByIndex(0);
                if (response.getCodeCount() == 1) {
                    XMLAPICode code = response.getCodeAtIndex(0);
                    int errorNumber = code.getStatusCode();
                    String errorMessage = code.getErrorMessage();
                    // The authentication check comes first, because 10006 is also inside the
                    // payload-level range.
                    if (code.containsAuthenticationError()) {
                        throw new XMLAPIAuthenticationException(errorMessage,
                                                                           payload.getLogin());
                    }
                    else if (code.containsPayloadLevelError()) {
                        throw new XMLAPISyntaxException(LCL_EXCEPTION_PAYLOAD_LEVEL_ERROR,
                            new Object[] { new Integer(errorNumber), errorMessage });
                    }
                }
            }
        }
        catch (IOException e1) {
            _log.error("Got IOException, throwing it as XMLAPIRemoteAccessException.", e1);
            XMLAPIRemoteAccessException e = new XMLAPIRemoteAccessException(LCL_IO_ERROR, e1.getMessage());
            e.initCause(e1);
            throw e;
        }
        catch (SAXException e1) {
            _log.error("Got SAXException, throwing it as XMLAPIRemoteAccessException.", e1);
            XMLAPIRemoteAccessException e = new XMLAPIRemoteAccessException(
                LCL_CORRUPTED_XML_RESPONSE, e1.getMessage());
            e.initCause(e1);
            throw e;
        }
        catch (XMLAPIAuthenticationException e) { // re-throw
            throw e;
        }
        catch (XMLAPIException e) {
            _log.error("Got uncaught " + e.getClass().getName() + " '" + e
                + "' during I/O. Rethrowing it.", e);
            throw e;
        }
        catch (LocalizableException e1) {
            // NoConnectionException and InvalidHttpStatusException of the HttpClient
            _log.error("Got " + e1.getClass().getName() + " '" + e1
                + "', throwing it as XMLAPIRemoteAccessException.", e1);
            XMLAPIRemoteAccessException e = new XMLAPIRemoteAccessException(LCL_IO_ERROR, e1.toString());
            e.initCause(e1);
            throw e;
        }
        finally {
            // releaseRequest is also called in readAnswer's finally, so it can run twice for one
            // query.
            _client.releaseRequest();
        }

        return responsePayload;
    }

    /**
     * Uploads the data to the streaming servlet beside the XML API (see
     * {@link #STREAMING_URLPATH}) and returns the ticket under which the server holds it.
     */
    public StreamingTicket uploadTicket(InputStream data, String contentType)
            throws XMLAPIException, IOException {
        HttpClient client = createStreamingClient(STREAMING_URLPATH);
        try {
            client.doPost(data, contentType);
            return new StreamingTicket(client.getHttpOkResponseBodyAsString());
        }
        catch (LocalizableException e1) {
            XMLAPIRemoteAccessException e = new XMLAPIRemoteAccessException(LCL_IO_ERROR, e1.toString());
            e.initCause(e1);
            throw e;
        }
        finally {
            client.releaseRequest();
        }
    }

    /**
     * Returns the data the streaming servlet holds under the ticket; closing the stream releases
     * the connection.
     */
    public InputStream downloadStream(StreamingTicket ticket) throws XMLAPIException, IOException {
        HttpClient client = createStreamingClient(STREAMING_URLPATH + "/" + ticket.getId());
        try {
            client.doGet();
            return client.getHttpOkResponseBodyAsStream();
        }
        catch (IOException e1) {
            client.releaseRequest();
            throw e1;
        }
        catch (LocalizableException e1) {
            client.releaseRequest();
            XMLAPIRemoteAccessException e = new XMLAPIRemoteAccessException(LCL_IO_ERROR, e1.toString());
            e.initCause(e1);
            throw e;
        }
    }

    /** Returns the text the streaming servlet holds under the ticket, read as UTF-8. */
    public Reader downloadReader(StreamingTicket ticket) throws XMLAPIException, IOException {
        return new InputStreamReader(downloadStream(ticket), UTF8_ENCODING);
    }

    private HttpClient createStreamingClient(String path) {
        URL url = getServerUrl();
        return new HttpClient(url.getHost(), url.getPort(), path, 1);
    }

    /** Returns the number of sent payloads. */
    public int getPayloadCount() {
        return _payloadCount;
    }

    /**
     * Sets the username for authentication.
     */
    public void setLogin(String login) {
        this._login = login;
    }

    /**
     * Sets the password for authentication.
     */
    public void setPassword(String password) {
        this._password = password;

    }

    /**
     * Sets the token manager for token-based authentication.
     */
    public void setTokenManager(TokenManager tm) {
        this._tokenManager = tm;
    }

    /**
     * Only does work at debug level; an IOException while serializing just drops the log line.
     */
    private void logPayload(String message, XMLAPIPayload payload) {
        if (_log.isDebugEnabled()) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Masks the credentials in the shared DOM while it is written out, then restores
                // them, so the payload still being sent keeps its real values.
                PayloadSecrets secrets = removeSecrets(payload);
                payload.write(out);
                out.close();
                addSecrets(secrets);
                String logMessage = (message != null ? message : "") + "\n" + out.toString(UTF8_ENCODING);
                _log.debug(logMessage);
            } catch (IOException exception) {
            }
        }
    }

    private class PayloadSecrets {
        Element _authElement;
        Element _passwordElement;
        Element _passwordElementClone;
        String _password;
        String _token;
    }

    private PayloadSecrets removeSecrets(XMLAPIPayload payload) {
        PayloadSecrets s = new PayloadSecrets();

        Element payloadElement = XmlUtil.getFirstElementChild(payload);
        if (payloadElement != null) {
            String payloadName = payloadElement.getTagName();
            // Takes the prefix before the first '-' of the root element name, for example "cms"
            // from "cms-request"; a name without '-' throws StringIndexOutOfBoundsException.
            String prefix = payloadName.substring(0, payloadName.indexOf('-')) ;
            NodeList authElements =
                    payloadElement.getElementsByTagName(prefix + "-" + "authentication");
            if (authElements.getLength() > 0) {
                s._authElement = (Element) authElements.item(0);
                s._password = xxxAttributeValue(s._authElement, "password");
                s._token = xxxAttributeValue(s._authElement, "token");
            }

            NodeList passwordElements = payloadElement.getElementsByTagName("password");
            if (passwordElements.getLength() > 0) {
                s._passwordElement = (Element) passwordElements.item(0);
                // A deep clone made before masking holds the original child values and attributes
                // for addSecrets.
                s._passwordElementClone = (Element) s._passwordElement.cloneNode(true);
                // Only the first "password" element is masked.
                for (int c = 0; c < s._passwordElement.getChildNodes().getLength(); c++) {
                    s._passwordElement.getChildNodes().item(c).setNodeValue("XXX");
                }
                for (int a = 0; a < s._passwordElement.getAttributes().getLength(); a++) {
                    String name = s._passwordElement.getAttributes().item(a).getNodeName();
                    s._passwordElement.setAttribute(name, "XXX");
                }
            }
        }
        return s;
    }

    private String xxxAttributeValue(Element e, String attrName) {
        String r = null;
        if (e.hasAttribute(attrName)) {
            r = e.getAttribute(attrName);
            e.setAttribute(attrName, "XXX");
        }
        return r;
    }

    private void addSecrets(PayloadSecrets s) {
        if (s._authElement != null) {
            if (s._password != null) {
                s._authElement.setAttribute("password", s._password);
            }
            if (s._token != null) {
                s._authElement.setAttribute("token", s._token);
            }
        }
        if (s._passwordElement != null) {
            // The clone is deep, so children line up by index with the original element.
            s._passwordElement.setNodeValue(s._passwordElementClone.getNodeValue());
            for (int c = 0; c < s._passwordElement.getChildNodes().getLength(); c++) {
                s._passwordElement.getChildNodes().item(c).setNodeValue(
                        s._passwordElementClone.getChildNodes().item(c).getNodeValue());
            }
            for (int a = 0; a < s._passwordElement.getAttributes().getLength(); a++) {
                String name = s._passwordElement.getAttributes().item(a).getNodeName();
                s._passwordElement.setAttribute(name,
                        s._passwordElementClone.getAttribute(name));
            }
        }
    }

    private synchronized void postPayload(XMLAPIRequestPayload payload)
            throws IOException {

        // Authentication is only added when a login is set; the token manager takes precedence
        // over the password.
        if (_login != null) {
            if (payload.hasAuthenticationElement()) {
                throw new IllegalStateException("authentication element already defined");
            } else {
                final String msgErr = "either tokenManager or password must be set";
                if (_tokenManager != null) {
                    Token token = _tokenManager.createToken(_login);
                    payload.createAuthenticationElement(_login, token, _session);
                } else if (_password != null) {
                    payload.createAuthenticationElement(_login, _password, _session);
                } else {
                    throw new IllegalStateException(msgErr);
                }
            }
        }

        // Counts every attempt, including posts that later fail.
        _payloadCount++;

        logPayload("XMLAPIPayload: ", payload);

        _log.debug("Converting XMLAPIPayload to string. Thread='"
                   + Thread.currentThread().getName() + "'");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Control bytes are stripped from the serialized request before it is sent.
        ValidCharStream filter = new ValidCharStream(outputStream);
        payload.write(filter);
        // Closing the filter closes the ByteArrayOutputStream, and its bytes stay readable
        // afterwards.
        filter.close();
        InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());

        _log
                .debug("Posting XMLAPIPayload. Thread='" + Thread.currentThread().getName() + "'");
        _client.doPost(inputStream, "text/plain;charset=" + UTF8_ENCODING);
        _log.debug("XMLAPIPayload sent. Thread='" + Thread.currentThread().getName() + "'");
    }

    private synchronized XMLAPIResponsePayload readAnswer(XMLAPIConfig config) throws XMLAPISyntaxException,
            SAXException, IOException, InvalidHttpStatusException, NoConnectionException {

        try {
            InputStream in = _client.getHttpOkResponseBodyAsStream();

            // strip characters that are not allowed in XML before parsing the response
            Reader reader = new ValidCharReader(new InputStreamReader(in, UTF8_ENCODING));
            _log.debug("Going to parse the XML response...");
            // Parsing reads the whole body here, before the reader is closed and the request is
            // released.
            XMLAPIResponsePayload response = new XMLAPIResponsePayload(config, reader);
            _log.debug("XMLAPIPayload received and parsed. Thread='"
                + Thread.currentThread().getName() + "'");
            logPayload("XMLAPIPayload: ", response);

            reader.close();

            return response;
        } finally {
            _client.releaseRequest();
        }
    }
}
