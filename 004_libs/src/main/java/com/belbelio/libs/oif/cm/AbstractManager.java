package com.belbelio.libs.oif.cm;

import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.jif.cm.CMConstants;
import com.belbelio.libs.oif.AuthenticationFailedException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedLocalizableException;
import com.belbelio.libs.oif.search.ParseException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.version.Version;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessor;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Abstract base class for the manager classes in package <code>cm</code>..
 * Offers accessor methods to retrieve common resources.
 */
public abstract class AbstractManager implements CMConstants {

    private static Log _log = LogFactory.getLog(AbstractManager.class);
    protected XMLAPIClient client;
    /**
     * Every request built by this manager uses this fixed cm configuration, with the library's
     * major version in it.
     */
    private final XMLAPIConfig config = new XMLAPIConfig("cm", Version.getMajorVersion(), "2003",
                                                         "gui");
    private SystemConfigAccessor _systemConfigAccessor;

    /**
     * Creates a new manager using the given connection.
     */
    public AbstractManager(XMLAPIClient client) {
        this.client = client;
    }

    /**
     * Returns the current XML API client.
     */
    protected XMLAPIClient getClient() {
        return client;
    }

    /**
     * Returns the current XML API configuration.
     */
    protected XMLAPIConfig getConfig() {
        return config;
    }

    /**
     * Changes the current XML API client.
     */
    public void setClient(XMLAPIClient client) {
        this.client = client;
    }

    /**
     * Convenience form: builds a new payload and adds no command attributes.
     */
    protected SimpleRequest createSimpleRequest(String entityName, Query query, String command)
            throws OifException {
        return createSimpleRequest(null, entityName, query, command, null);
    }

    protected SimpleRequest createSimpleRequest(XMLAPIRequestPayload payload, String entityName,
                                                Query query, String command, Map commandAttributes)
            throws OifException {
        // Passing an existing payload adds a further request to it, so several requests can go out
        // in one round trip.
        if (payload == null) {
            payload = createPayload();
        }
        XMLAPIRequest request = payload.createAndRegisterRequest();

        // Every other command gets a filter element, which is left empty when query is null.
        if (!command.equals("create")) {
            // Only the create command has no filter.
            String cmd = "where";
            // A query may ask for a search element other than the plain where element.
            if (query != null) {
                cmd = query.getSearchCommand();
            }
            // For example, entityName "obj" with cmd "where" gives the element "obj-where".
            Element whereElement = request.createAndRegisterElement(entityName + "-" + cmd);
            if (null != query) {
                // A query for a different entity than the request would build a filter the server
                // misreads, so this is rejected as a programming error.
                if (!entityName.equals(query.getEntityName())) {
                    throw new IllegalArgumentException(
                            "The entity name '" + entityName + "' does not match the one '" +
                                    query.getEntityName() + "' of the given query.");
                }
                try {
                    query.addQueryToElement(whereElement);
                }
                catch (ParseException e) {
                    _log.error("Cannot add query to request!", e);
                    // Only the message is kept; the ParseException itself is logged and not
                    // attached as the cause.
                    throw new OifException(e.getMessage());
                }
            }
        }

        // The command element comes after the filter, so the request lists the filter first and
        // then the command.
        Element commandElement = request.createAndRegisterElement(entityName + "-" + command);
        if (commandAttributes != null) {
            Iterator i = commandAttributes.keySet().iterator();
            while (i.hasNext()) {
                // Keys and values must be Strings, or the casts throw ClassCastException.
                String key = (String) i.next();
                String value = (String) commandAttributes.get(key);
                commandElement.setAttribute(key, value);
            }
        }

        return new SimpleRequest(payload, entityName, commandElement);
    }

    /**
     * Creates a new request for all the  given queries with the given command.
     * 
     * @param entityName The kind of objects the filter in the request is searching for.
     * @param queries The queries to use for the request to the backend. All queries has to be of
     * the type as given by entityName.
     * @param command The command to add to the request.
     * @param commandAttributes May be null if no attributes should be added to the command.
     * @return A request object that helps to perform the request to the CMS.
     * @throws OifException In case the queries cannot be added to the request, e.g. because of
     * syntax problems.
     */
    protected SimpleRequest createSimpleRequest(String entityName, List queries, String command,
                                                Map commandAttributes) throws OifException {

        // Always starts a new payload, unlike the overload that accepts one.
        XMLAPIRequestPayload payload = createPayload();
        XMLAPIRequest request = payload.createAndRegisterRequest();

        if (!command.equals("create")) {
            // Only the create command has no filter.
            for (Iterator i = queries.iterator(); i.hasNext(); ) {
                // Always a where element here; any search command a query asks for is ignored in
                // this overload.
                Element whereElement =
                        request.createAndRegisterElement(entityName + "-" + "where");
                try {
                    Query q = (Query) i.next();
                    if (!entityName.equals(q.getEntityName())) {
                        throw new IllegalArgumentException(
                                "The entity name '" + entityName +
                                        "' does not match the one '" +
                                        q.getEntityName() + "' of the given query.");
                    }
                    q.addQueryToElement(whereElement);
                }
                catch (ParseException e) {
                    _log.error("Cannot add query to request!", e);
                    throw new OifException(e.getMessage());
                }
            }
        }

        Element commandElement = request.createAndRegisterElement(entityName + "-" + command);
        // An empty map just skips the loop, so the extra isEmpty test changes nothing.
        if (commandAttributes != null && !commandAttributes.isEmpty()) {
            Iterator i = commandAttributes.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                String value = (String) commandAttributes.get(key);
                commandElement.setAttribute(key, value);
            }
        }

        return new SimpleRequest(payload, entityName, commandElement);
    }

    /**
     * Creates an empty request payload with this manager's configuration.
     */
    protected XMLAPIRequestPayload createPayload() throws OifException {
        try {
            return new XMLAPIRequestPayload(getConfig());
        } catch (LocalizableException e) {
            throw new WrappedLocalizableException(e);
        }
    }

    /**
     * Creates a new simple request filtering with one key/value pair and the given command.
     *
     *
     * @param entityName The kind of objects the filter in the request is searching for.
     * @param whereKey The key of the filter.
     * @param whereValue The value of the filter.
     * @param command The command to add to the request.
     * @return A request object that helps to perform the request to the CMS.
     * @throws OifException In case the whereKey or the whereValue are not valid keys or values.
     */
    public SimpleRequest createSimpleRequest(String entityName, String whereKey, String whereValue,
                                             String command) throws OifException {
        // No payload is given, so a new one is created for this single request.
        return createSimpleRequest(null, entityName, whereKey, whereValue, command);
    }

    protected SimpleRequest createSimpleRequest(XMLAPIRequestPayload payload, String entityName,
                                                String whereKey, String whereValue, String command)
            throws OifException {

        // Turns the single key/value filter into a query for the given entity.
        Query query = new MapQuery(entityName, whereKey, whereValue);
        return createSimpleRequest(payload, entityName, query, command, null);
    }

    /**
     * Method to send a XML request to the CMS expecting one code element in the response. If there
     * are more code elements in the response after filtering for the given element name a
     * <code>XMLAPISyntaxException</code> is thrown.
     * <p>
     * If the status returns an error from the given request the return value is <code>null</code> .</p>
     *
     * @param request The detailed information about the request to do. The <code>request</code>
     * MUST NOT be <code>null</code> , and contains no errorChecking or authentication child
     * element.
     * @param throwAllErrors If this parameter is true, then errors from the server will be thrown
     * as exceptions. Otherwise only "fatal" errors like authentication errors will be thrown and an
     * empty list will be returned in other cases.
     *
     * @return <code>null</code> in case of any error or an element representing the relevant
     * element.
     */
    public Element performSingleValuedRequest(SimpleRequest request, boolean throwAllErrors)
            throws LocalizableException, AuthenticationFailedException {
        // Filters for the element named after the entity of the request.
        return performSingleValuedRequest(request, request.getEntityName(), throwAllErrors);
    }

    /**
     * Method to send a XML request to the CMS expecting one code element in the response. If there
     * are more code elements in the response after filtering for the given element name a
     * <code>XMLAPISyntaxException</code> is thrown.
     * <p>
     * If the status returned an error from the given request the return value is
     * <code>null</code> .</p>
     *
     * @param request The detailed information about the request to do. The <code>request</code>
     * MUST NOT be <code>null</code> , and contains no errorChecking or authentication child
     * element.
     * @param elementName The name of the element to filter in this response.
     */
    public Element performSingleValuedRequest(SimpleRequest request, String elementName,
                                              boolean throwAllErrors)
            throws LocalizableException, AuthenticationFailedException {
        // With throwAllErrors false, a swallowed server error leaves no element, so null is
        // returned just as for an empty result.
        List results = performMultiValuedRequest(request, elementName, throwAllErrors);
        // More than one match is treated as a malformed answer, not as a choice to make.
        if (results.size() > 1) {
            throw new XMLAPISyntaxException(
                    "Got " + results.size() + " instead of the excepted one code elements from the " +
                            "CM.");
        }
        if (results.size() == 0) {
            return null;
        }
        else {
            return (Element) results.get(0);
        }
    }

    /**
     * Method to send a XML request to the CMS expecting zero or several code elements in the
     * response A <code>XMLAPISyntaxException</code> can be thrown.
     * <p>
     * If the status returns an error from the given request zero code elements are returned.</p>
     *
     * @param request The detailed information about the request to do. The <code>request</code>
     * MUST NOT be <code>null</code> , and contains no errorChecking or authentication child
     * element.
     * @param throwAllErrors If this parameter is true, then errors from the server will be thrown
     * as exceptions. Otherwise only "fatal" errors like authentication errors will be thrown and an
     * empty list will be returned in other cases.
     *
     * @return An empty list in case of any error or a list with the relevant elements.
     */
    protected List performMultiValuedRequest(SimpleRequest request, boolean throwAllErrors)
            throws LocalizableException, AuthenticationFailedException {
        return performMultiValuedRequest(request, request.getEntityName(), throwAllErrors);
    }

    /**
     * Method to send a XML request to the CMS expecting zero or several code elements in the
     * response A <code>XMLAPISyntaxException</code> can be thrown.
     * <p>
     * If the status returns an error from the given request zero code elements are returned.</p>
     *
     * @param request The detailed information about the request to do. The <code>request</code>
     * MUST NOT be <code>null</code> , and contains no errorChecking or authentication child
     * element.
     * @param elementName The name of the element to filter in this response.
     */
    protected List performMultiValuedRequest(SimpleRequest request, String elementName,
                                             boolean throwAllErrors)
            throws LocalizableException, AuthenticationFailedException {
        try {
            XMLAPIResponsePayload responsePayload = getClient().query(request.getPayload());
            // The payload holds exactly one request, so any other count of responses is treated as
            // a protocol error.
            if (responsePayload.getNumberOfResponses() != 1) {
                throw new XMLAPISyntaxException(
                        "Got more than one answer from the CM: " + responsePayload.getNumberOfResponses());
            }
            XMLAPIResponse response = responsePayload.getResponseByIndex(0);
            int numberOfEntries = response.getCodeCount();

            // Sized for the worst case; codes that yield no element are left out, so the list may
            // be shorter.
            List results = new ArrayList(numberOfEntries);
            for (int i = 0; i < numberOfEntries; i++) {
                XMLAPICode code = response.getCodeAtIndex(i);
                // Each code is checked in order, so the first code that throws stops the loop and
                // drops the results gathered so far.
                Element e = processCodeElement(request, code, elementName, throwAllErrors);
                if (e != null) {
                    results.add(e);
                }
            }
            return results;
        }
        catch (XMLAPIAuthenticationException e) {
            throw new AuthenticationFailedException(e);
        }
    }

    /**
     * @param request The request that lead to the given code element.
     * @param code The code element to process.
     * @param elementName The name of the element to return from the code element if
     * <code>elementName</code> is not <code>null</code> , else this parameter is meaning-less.
     *
     * @return The requested element of <code>null</code> in case of the code element contains an
     * error response the exception is swallowed and <code>null</code> is returned.
     */
    protected Element processCodeElement(SimpleRequest request, XMLAPICode code, String elementName,
                                         boolean throwAllErrors) throws LocalizableException {
        Element result = null;
        // Only 200 counts as success; all other codes either throw or, for the listed codes,
        // return null.
        int statusCode = code.getStatusCode();
        String errorMessage = code.getErrorMessage();
        switch (statusCode) {
            // Success
            case XMLAPIRemoteAccessor.CODE_STATUS_OK:
                // With a null elementName a successful code gives null and is not added to
                // results.
                if (null != elementName) {
                    // Works on a clone, so changes to the returned element do not touch the
                    // response.
                    result = XMLAPIUtils.getExistingChild(code.getCodeElementClone(), elementName);
                }
                break;
            // Authentication failures
            case XMLAPIRemoteAccessor.CODE_MISSING_AUTHENTICATION:
            // Both codes mean the login was rejected and are always thrown, whatever
            // throwAllErrors says.
            case XMLAPIRemoteAccessor.CODE_AUTHENTICATION_FAILED:
                throw new XMLAPIAuthenticationException(errorMessage,
                                                        request.getPayload().getLogin());

            // Errors that are only thrown if requested
            case XMLAPIRemoteAccessor.CODE_NO_ENTRIES_FOUND:
            case CODE_OBJECT_NOT_FOUND:
            case CODE_LINK_NOT_FOUND:
            case CODE_WORKFLOW_NOT_FOUND:
            case CODE_OBJCLASS_NOT_FOUND:
            case CODE_ATTRIBUTE_NOT_FOUND:
            case CODE_CONTENT_NOT_FOUND:
            case CODE_TASK_NOT_FOUND:
            case CODE_EDITED_CONTENT_NOT_FOUND:
                // When not requested, these errors are swallowed and the code contributes no
                // element.
                if (throwAllErrors) {
                    throw new XMLAPIServerAnswerException(code);
                }
                break;

            // Any unlisted status is thrown unconditionally, so new server codes fail loudly
            // instead of being ignored.
            default:
                throw new XMLAPIServerAnswerException(code);
        }

        return result;
    }

    /** Utility method that automatically logs with the correct log level. */
    protected void log(String message) {
        String name = getClass().getName();
        // For example, "com.belbelio.libs.oif.cm.Foo" becomes "Foo"; the short name is not used in
        // the log call.
        name = name.substring(name.lastIndexOf('.') + 1);
        _log.debug(message);
    }

    /**
     * Utility method that automatically logs with the correct log level. The given exception is
     * added to the log statement.
     */
    protected void log(String message, Throwable t) {
        String name = this.getClass().getName();

        name = name.substring(name.lastIndexOf('.') + 1);
        _log.debug(message, t);
    }

    /**
     * An accessor to the Users System configuration.
     * @return An accessor to the Users System configuration.
     */
    protected SystemConfigAccessor getSystemConfigAccessor() {
        // Created lazily on first use and kept; a later setClient does not replace it.
        if (_systemConfigAccessor == null) {
            _systemConfigAccessor = new SystemConfigAccessor(getClient());
        }

        return _systemConfigAccessor;
    }


}
