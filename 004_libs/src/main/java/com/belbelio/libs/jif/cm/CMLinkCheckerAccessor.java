/*
 * Wraps link-checker commands in XML API requests, sends each through the inherited remote call
 * and turns the reply into Java values. getStatus and fetchUnreachableUrls both issue the get
 * command, naming the wanted values as empty child elements. They then read the same-named command
 * element under a clone of the response code element. stop and start go through execSimpleCommand,
 * which sends an empty command element and reads no data back. Each public method builds a fresh
 * payload, so no request state is shared between calls.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessor;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Accessor to query and control the state of the
 * link checker.
 * 
 */
public class CMLinkCheckerAccessor extends XMLAPIRemoteAccessor
{

    /**
     * Returned by getXMLName, so it is the element name this accessor is known by.
     */
    public static final String XML_ELEMENT_LINK_CHECKER = "linkChecker";

    /**
     * Command names go through getXMLElementNameForCmd before use, both when building the request
     * and when finding the reply element.
     */
    private static final String CMD_GET = "get";
    private static final String CMD_STOP = "stop";
    private static final String CMD_START = "start";

    /**
     * These keys are child elements of the get command; each one asks the server for that value
     * and names where it sits in the reply.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_COUNT = "count";
    private static final String KEY_CHECKED_COUNT = "checkedCount";
    private static final String KEY_STARTED_AT = "startedAt";
    private static final String KEY_UNREACHABLE_URLS = "unreachableUrls";

    /**
     * Public keys of each map returned by fetchUnreachableUrls, so callers can read the entries
     * without repeating the strings.
     */
    public static final String KEY_ERROR_MESSAGE = "errorMessage";
    public static final String KEY_HTTP_CODE = "httpCode";
    public static final String KEY_OBJ_TYPE = "objType";
    public static final String KEY_SOURCE_COUNT = "sourceCount";
    public static final String KEY_LAST_CHECKED = "lastChecked";
    public static final String KEY_LAST_STATUS_CHANGE = "lastStatusChange";
    public static final String KEY_URL = "url";

    public CMLinkCheckerAccessor(final XMLAPIConfig config, final XMLAPIClient client)
    {
        super(config, client);
    }

    public String getXMLName()
    {
        return XML_ELEMENT_LINK_CHECKER;
    }

    /**
     * Fetches a status object, which describes the current status of the link
     * checker.
     */
    public LinkCheckerStatus getStatus() throws XMLAPIException
    {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        XMLAPIRequest request = requestPayload.createAndRegisterRequest();
        Element command = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET));
        // The order of these four children does not matter to the parsing below, which looks each
        // value up by name.
        XMLAPIUtils.addElement(command, KEY_STATUS);
        XMLAPIUtils.addElement(command, KEY_COUNT);
        XMLAPIUtils.addElement(command, KEY_CHECKED_COUNT);
        XMLAPIUtils.addElement(command, KEY_STARTED_AT);

        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);

        XMLAPICode code = getCodeElementFromResponse(responsePayload);
        // The rest of the method reads only this clone, walking down to the get element and then
        // to one child per key.
        Element codeElement = code.getCodeElementClone();
        Element linkCheckerElement = XMLAPIUtils.getExistingChild(codeElement, getXMLElementNameForCmd(CMD_GET));

        // extract the status
        Element statusElement = XMLAPIUtils.getExistingChild(linkCheckerElement, KEY_STATUS);
        // The raw status string is kept only long enough for the running test in the return
        // statement.
        String status = XMLAPIDecoder.decodeString(statusElement);

        // extract the count
        Element countElement = XMLAPIUtils.getExistingChild(linkCheckerElement, KEY_COUNT);
        int count = XMLAPIDecoder.decodeInteger(countElement);

        // extract the checked count
        Element checkedCountElement = XMLAPIUtils.getExistingChild(linkCheckerElement, KEY_CHECKED_COUNT);
        int checkedCount = XMLAPIDecoder.decodeInteger(checkedCountElement);

        // extract the started-at date
        Element startedAtElement =  XMLAPIUtils.getExistingChild(linkCheckerElement, KEY_STARTED_AT);
        // The date is turned into display text here, so callers receive a String, not a calendar.
        String startedAt = XMLAPIDecoder.decodeXMLAPICalendar(startedAtElement).getUserConfigFormatted();

        // The checked count comes before the total count. Example: status "running", count 120 and
        // checkedCount 45 give (true, startedAt, 45, 120). Any other status, or null, gives false.
        return new LinkCheckerStatus("running".equals(status), startedAt, checkedCount, count);
    }

    /**
     * Sends the stop command to the link checker.
     */
    public void stop() throws XMLAPIException
    {
        execSimpleCommand(CMD_STOP);
    }

    /**
     * Sends the start command to the link checker.
     */
    public void start() throws XMLAPIException
    {
        execSimpleCommand(CMD_START);
    }

    /**
     * Fetches a list of MAPs with information of all unreachable referenced URLs.
     * Each MAP provides the following keys:
     * - url
     * - errorMessage
     * - httpCode
     * - lastChecked
     * - lastStatusChange
     * - objType
     * - sourceCount
     */
    public List fetchUnreachableUrls() throws XMLAPIException
    {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        XMLAPIRequest request = requestPayload.createAndRegisterRequest();
        Element command = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET));
        // Unlike getStatus, only the unreachable URL list is requested, so the reply carries no
        // status fields.
        XMLAPIUtils.addElement(command, KEY_UNREACHABLE_URLS);

        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);

        XMLAPICode code = getCodeElementFromResponse(responsePayload);
        Element codeElement = code.getCodeElementClone();
        Element linkCheckerElement = XMLAPIUtils.getExistingChild(codeElement, getXMLElementNameForCmd(CMD_GET));

        // extract the unreachableUrls
        Element urlsElement = XMLAPIUtils.getExistingChild(linkCheckerElement, KEY_UNREACHABLE_URLS);

        // The decoded list is returned as it stands; each entry is expected to be a map keyed by
        // the public KEY_ constants above.
        return XMLAPIDecoder.decodeList(urlsElement);
    }

    /**
     * Shared by start and stop, whose commands carry no arguments and return no data.
     */
    private void execSimpleCommand(String cmd) throws XMLAPIException
    {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        XMLAPIRequest request = requestPayload.createAndRegisterRequest();
        request.createAndRegisterElement(getXMLElementNameForCmd(cmd));

        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
        // The returned code is not used; the call is kept for what it does while reading the
        // response.
        getCodeElementFromResponse(responsePayload);
    }

}
