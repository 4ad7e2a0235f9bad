/*
 * Builds authenticated XML-API request payloads, posts them over HTTP and parses the replies into
 * response payloads. The single public entry point is query. It calls postPayload, which adds an
 * authentication element from the login plus a token manager or password and the session,
 * serializes the DOM through ValidCharStream and posts it. It then calls readAnswer, which decodes
 * the OK response body through ValidCharReader into an XMLAPIResponsePayload. In debug mode each
 * payload is logged between removeSecrets, which masks credentials in the live DOM with XXX, and
 * addSecrets, which puts the real values back.
 */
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
 * Class to send XML-API payloads. 
 */
public class XMLAPIClient {

    /**
     * Shared by all instances; whether debug is enabled decides if payloads are serialized a
     * second time just for logging.
     */
    private static Log _log = LogFactory.getLog(XMLAPIClient.class);

    public static final String UTF8_ENCODING     = "UTF-8";

    /**
     * Passed to HttpClient in the constructor together with host and port.
     */
    public static final String XMLAPI_URLPATH = "/xml";

    /** @see com.belbelio.libs.xmlapi.XMLAPIClient#setLogin */
    private String       _login;

    /** @see com.belbelio.libs.xmlapi.XMLAPIClient#setPassword */
    private String       _password;

    /** @see com.belbelio.libs.xmlapi.XMLAPIClient#setTokenManager */
    private TokenManager _tokenManager;

    /** @see com.belbelio.libs.xmlapi.XMLAPIClient#setSession */
    private String       _session;

    /**
     * Created once per client and reused by every query; query releases its request in a finally
     * block whatever the outcome.
     */
    private HttpClient   _client;

    /** This counter is used to count the number of sent payloads */
    private int          _payloadCount   = 0;

    /**
     * Localization keys for exception messages; the exception classes turn them into text, not
     * this class.
     */
    private static final String LCL_EXCEPTION_PAYLOAD_LEVEL_ERROR
            = "payload_level_error";

    private static final String LCL_CORRUPTED_XML_RESPONSE
            = "corrupted_xml_response";

    private static final String LCL_IO_ERROR = "io_error";


    /**
     * Delegates with maxConnections 0; what 0 means is decided by HttpClient.
     */
    public XMLAPIClient(String host, int port) {
        this(host, port, 0);
    }


    /**
     * Only the HttpClient is built here; login, password, token manager and session stay null
     * until their setters run. While the login is null, postPayload sends the payload with no
     * authentication element.
     */
    public XMLAPIClient(String host, int port, int maxConnections) {
        super();

        _client = new HttpClient(host, port, XMLAPI_URLPATH, maxConnections);

    }


    public HttpClient getHttpClient() {

        return _client;
    }


    public String getLogin() {

        return _login;
    }


    public URL getServerUrl() {

        return _client.getServerUrl();
    }


    /**
     * Used only when a login is set, as the session argument of createAuthenticationElement; null
     * is passed through unchanged.
     */
    public void setSession(String newValue) {

        this._session = newValue;
    }


    public String getSession() {

        return this._session;
    }


    /**
     * Sends the given payload and returns the received response. Blocks until
     * everything is received.
     * 
     * @param payload
     *            payload to send
     * @return payload to receive
     */
    public synchronized XMLAPIResponsePayload query(
            XMLAPIRequestPayload payload)
            throws LocalizableException {

        // Taken before posting because readAnswer needs the request's config to parse the reply.
        XMLAPIConfig config = payload.getConfig();
        XMLAPIResponsePayload resultPayload = null;

        try {
            // Posting and reading run in sequence on the same HttpClient, and the whole method is
            // synchronized, so two queries on one client never interleave.
            postPayload(payload);

            resultPayload = readAnswer(config);

            // Only a reply with exactly one response holding exactly one code is checked here.
            // Replies with several responses or codes are returned unchecked, and the caller must
            // inspect them.
            if (resultPayload.getNumberOfResponses() == 1) {
                XMLAPIResponse response = resultPayload
                        .getResponseByIndex(0);
                if (response.getCodeCount() == 1) {
                    XMLAPICode code = response.getCodeAtIndex(0);
                    int errorNumber = code.getStatusCode();
                    String errorMessage = code.getErrorMessage();
                    // An authentication error is tested first, so it wins if a code reports both
                    // kinds.
                    if (code.containsAuthenticationError()) {
                        // Uses the login stored in the request payload, not this client's _login
                        // field.
                        throw new XMLAPIAuthenticationException(errorMessage,
                                payload.getLogin());
                    }
                    else if (code.containsPayloadLevelError()) {
                        // The status code and message become the parameters of the
                        // payload_level_error message.
                        throw new XMLAPISyntaxException(
                                LCL_EXCEPTION_PAYLOAD_LEVEL_ERROR, new Object[] {
                                        new Integer(errorNumber), errorMessage});
                    }
                }
            }

        }
        catch (IOException ioe) {
            // Any IOException from posting or reading the body is reported as a lost connection
            // under the io_error key, with the original as cause.
            _log.error("Got IOException, throwing it as NoConnectionException.", ioe);
            throw new NoConnectionException(LCL_IO_ERROR,
                    ioe);
        }
        catch (SAXException saxe) {
            _log.error("Got SAXException, throwing it as XMLAPIRemoteAccessException.", saxe);
            // A parse failure means the response body was not well-formed XML; the SAX message is
            // kept as a parameter and the exception as cause.
            XMLAPIRemoteAccessException wrapped = new XMLAPIRemoteAccessException(
                    LCL_CORRUPTED_XML_RESPONSE, saxe.getMessage());
            wrapped.initCause(saxe);
            throw wrapped;
        }
        catch (XMLAPIAuthenticationException e) {
            // Rethrown as is and without an error log entry.
            throw e;
        }
        catch (LocalizableException e) {
            // Any other LocalizableException raised while posting, reading or checking is logged
            // with its class name and rethrown unchanged.
            _log
                    .error("Got uncaught " + e.getClass().getName() + " '" + e
                            + "' during I/O. Rethrowing it.", e);
            throw e;
        } finally {
            // Runs on success and on every exception path, so the HttpClient request is always
            // handed back.
            _client.releaseRequest();
        }
        
        return resultPayload;
    }


    /**
     * Returns number of sent payloads
     */
    public int getPayloadCount() {

        // Incremented in postPayload before logging and posting, so a payload whose post later
        // fails is still counted.
        return _payloadCount;
    }


    /**
     * Set the login the XMLAPIClient uses to send requests to the server. Either
     * setPassword or setTokenManager must be called as well.
     * 
     * @param login login for server
     * @see #setTokenManager
     * @see #setPassword
     */
    public void setLogin(String login) {

        this._login = login;
    }


    /**
     * Set the password the XMLAPIClient uses to send requests to the server.
     * 
     * @param password password for server
     * @see #setLogin
     */
    public void setPassword(String password) {

        this._password = password;
    }


    /**
     * Set the xmlapi tokenManager the XMLAPIClient uses to send requests to the
     * server. setLogin must be called as well.
     * 
     * @param tokenManager tokenManager that generates the token used as
     *            password for the server
     * @see #setLogin
     */
    public void setTokenManager(TokenManager tokenManager) {

        this._tokenManager = tokenManager;
    }


    /**
     * Writes a string representation of the payload to the debug log with the
     * given prefix. Replaces passwords and user credentials with XXX.
     * 
     * @param preString prefix
     * @param payload payload to log
     */
    private void logPayload(String preString, XMLAPIPayload payload) {

        // Masking and serializing are skipped entirely unless debug logging is on.
        if (_log.isDebugEnabled()) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Changes the payload's own DOM in place; until addSecrets runs, the payload holds
                // XXX instead of its credentials.
                PayloadSecrets secrets = removeSecrets(payload);
                payload.write(out);
                out.close();
                // Puts the saved values back so that the payload posted afterwards carries the
                // real credentials.
                addSecrets(secrets);
                String logMessage = (preString != null ? preString
                        : "") + "\n"
                        + out.toString(UTF8_ENCODING);
                _log.debug(logMessage);
            }
            catch (IOException ex) {
            }
        }
    }


    /**
     * Derives the element prefix from the root tag up to its first '-'; for example, "ab-payload"
     * gives "ab", so "ab-authentication" is searched. A root tag with no '-' makes indexOf return
     * -1, and substring then throws StringIndexOutOfBoundsException. A payload with no element
     * child yields an empty PayloadSecrets.
     */
    private PayloadSecrets removeSecrets(XMLAPIPayload payload) {
        PayloadSecrets secrets = new PayloadSecrets();
        Element payloadElement = XmlUtil.getFirstElementChild(payload);
        if (payloadElement != null) {
            String payloadName = payloadElement.getTagName();
            String prefix = payloadName.substring(0, payloadName.indexOf('-'));
            NodeList authentications = payloadElement
                    .getElementsByTagName(prefix + "-"
                            + XMLAPIPayload.XML_ELEMENT_AUTHENTICATION);
            // Only the first authentication element is masked; its password and token attributes
            // are saved and replaced with XXX where present.
            if (authentications.getLength() > 0) {
                secrets._authElement = (Element) authentications.item(0);
                secrets._password = xxxAttributeValue(secrets._authElement,
                        XMLAPIPayload.XML_ATTRIBUTE_PASSWORD);
                secrets._token = xxxAttributeValue(secrets._authElement,
                        XMLAPIPayload.XML_ATTRIBUTE_TOKEN);
            }

            // Separately, the first unprefixed "password" element anywhere below the root is
            // deep-cloned to keep its originals. Its child node values and each of its attributes
            // are then overwritten with XXX.
            NodeList passwordElements = payloadElement
                    .getElementsByTagName("password");
            if (passwordElements.getLength() > 0) {
                secrets._passwordElement = (Element) passwordElements.item(0);
                secrets._passwordElementClone = (Element) secrets._passwordElement
                        .cloneNode(true);
                // setNodeValue replaces the text of text children; for element children the DOM
                // defines it as having no effect, so nested elements keep their content.
                for (int i = 0; i < secrets._passwordElement.getChildNodes()
                        .getLength(); i++) {
                    secrets._passwordElement.getChildNodes().item(i)
                            .setNodeValue("XXX");
                }

                for (int i = 0; i < secrets._passwordElement.getAttributes()
                        .getLength(); i++) {
                    String attrName = secrets._passwordElement.getAttributes()
                            .item(i).getNodeName();
                    secrets._passwordElement.setAttribute(attrName, "XXX");
                }

            }
        }
        return secrets;
    }


    /**
     * Returns the original value, or null when the attribute is absent, so that addSecrets does
     * not create an attribute that never existed.
     */
    private String xxxAttributeValue(Element xmlElement, String attrName) {
        String val = null;
        if (xmlElement.hasAttribute(attrName)) {
            val = xmlElement.getAttribute(attrName);
            xmlElement.setAttribute(attrName, "XXX");
        }
        return val;
    }


    /**
     * Reverses removeSecrets using the values it saved; fields left null by removeSecrets are
     * skipped.
     */
    private void addSecrets(PayloadSecrets secrets) {
        if (secrets._authElement != null) {
            if (secrets._password != null) {
                secrets._authElement.setAttribute(
                        XMLAPIPayload.XML_ATTRIBUTE_PASSWORD,
                        secrets._password);
            }
            if (secrets._token != null) {
                secrets._authElement.setAttribute(
                        XMLAPIPayload.XML_ATTRIBUTE_TOKEN,
                        secrets._token);
            }
        }

        if (secrets._passwordElement != null) {
            secrets._passwordElement.setNodeValue(secrets._passwordElementClone
                    .getNodeValue());
            // Children are matched by index with the clone, which is valid because masking changed
            // only values, never structure.
            for (int i = 0; i < secrets._passwordElement.getChildNodes()
                    .getLength(); i++) {
                secrets._passwordElement.getChildNodes().item(i).setNodeValue(
                        secrets._passwordElementClone.getChildNodes().item(i)
                                .getNodeValue());
            }

            for (int i = 0; i < secrets._passwordElement.getAttributes()
                    .getLength(); i++) {
                String name = secrets._passwordElement.getAttributes().item(i)
                        .getNodeName();
                secrets._passwordElement.setAttribute(name,
                        secrets._passwordElementClone.getAttribute(name));
            }
        }

    }


    /**
     * The token manager takes precedence over the password when both are set. A login with neither
     * set fails with IllegalStateException, as does a payload that already has an authentication
     * element.
     */
    private synchronized void postPayload(XMLAPIRequestPayload payload)
            throws IOException {

        if (_login != null) {
            if (payload.hasAuthenticationElement()) {
                throw new IllegalStateException(
                        "authentication element already defined");
            }

            if (_tokenManager != null) {
                // A fresh token is requested from the token manager for every post.
                Token token = _tokenManager.createToken(_login);
                payload.createAuthenticationElement(_login, token, _session);
            }
            else {
                if (_password == null) {
                    throw new IllegalStateException(
                            "either tokenManager or password must be set");
                }
                payload.createAuthenticationElement(_login, _password, _session);
            }
        }

        // Counted before the post, so the count includes payloads whose post then fails.
        this._payloadCount++;

        logPayload("XMLAPIPayload: ", payload);

        _log.debug("Converting XMLAPIPayload to string. Thread='"
                + Thread.currentThread().getName() + "'");
        // The whole payload is serialized in memory first, and the post sends that byte array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ValidCharStream out = new ValidCharStream(baos);
        payload.write(out);
        out.close();

        InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());

        _log.debug("Posting XMLAPIPayload. Thread='"
                + Thread.currentThread().getName() + "'");
        // The body is declared as text/plain in UTF-8, matching how readAnswer decodes the reply.
        _client.doPost(inputStream, "text/plain;charset=" + UTF8_ENCODING);
        _log.debug("XMLAPIPayload sent. Thread='" + Thread.currentThread().getName()
                + "'");
    }


    /**
     * Reads the body only through getHttpOkResponseBodyAsStream, decodes it as UTF-8 through
     * ValidCharReader and parses it in the XMLAPIResponsePayload constructor. Parse errors
     * propagate as SAXException to query.
     */
    private synchronized XMLAPIResponsePayload readAnswer(XMLAPIConfig config)
            throws XMLAPISyntaxException, SAXException, IOException,
            InvalidHttpStatusException, NoConnectionException {

        try {

            InputStream in = _client.getHttpOkResponseBodyAsStream();
            Reader reader = new ValidCharReader(new InputStreamReader(in, UTF8_ENCODING));

            _log.debug("Going to parse the XML response...");
            XMLAPIResponsePayload response = new XMLAPIResponsePayload(config,
                    reader);
            _log.debug("XMLAPIPayload received and parsed. Thread='" + Thread.currentThread().getName()
                    + "'");

            logPayload("XMLAPIPayload: ", response);

            // Closed only after a successful parse; on failure the finally block still releases
            // the HttpClient request.
            reader.close();

            return response;
        }
        finally {
            _client.releaseRequest();
        }
    }

    /**
     * Holds what removeSecrets masked so that addSecrets can restore it; each field stays null
     * when the matching element or attribute was not found.
     */
    private class PayloadSecrets {
        Element _authElement;
        Element _passwordElement;
        Element _passwordElementClone;
        String _password;
        String _token;
    }



}
