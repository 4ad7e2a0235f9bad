package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.util.StringUtils;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * RemoteObjectAccessor für Reminders
 *
 */
public class CMReminderAccessor
    extends RemoteObjectAccessor
{
    public static final String XML_ELEMENT_REMINDER = "reminder";
    public static final String CMD_LIST = "list";


    public static final String KEY_OBJECT = "objectId";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_FROM = "from";
    public static final String KEY_USERS = "users";
    public static final String KEY_GROUPS = "groups";
    public static final String KEY_OBJECT_TYPE = "objectType";
    public static final String KEY_PATH = "path";
    public static final String KEY_IS_ACTIVE = "isActive";
    public static final String KEY_IS_MIRROR = "isMirror";


    private static final String CMD_DEFINE = "define";

    /**
     * Declares the expected value type of each reminder property. isActive and isMirror have no
     * entry here.
     */
    private static final Map propertyClassMap = new HashMap();
    static
    {
        propertyClassMap.put(KEY_USERS, List.class);
        propertyClassMap.put(KEY_GROUPS, List.class);
        propertyClassMap.put(KEY_COMMENT, String.class);
        propertyClassMap.put(KEY_OBJECT, String.class);
        propertyClassMap.put(KEY_OBJECT_TYPE, String.class);
        propertyClassMap.put(KEY_PATH, String.class);
        propertyClassMap.put(KEY_FROM, XMLAPICalendar.class);
    }

    /**
     * Reminders are keyed by the object id, so there is one reminder per object.
     */
    public String getPrimaryKeyName()
    {
        return KEY_OBJECT;
    }

    protected Map getPropertyClassMap()
    {
        return propertyClassMap;
    }

    /**
     * Konstruktor
     * @param config Konfigurationsobjekt
     * @param client XMLAPIClient, auf dem die Kommandos ausgeführt werden
     */
    public CMReminderAccessor(final XMLAPIConfig config,
                              final XMLAPIClient client)
    {
        super(config, client);
    }


    /**
     * Liefert den XML-Namen des ausgegebenen Reminder-Elements
     * @return den XML-Namen des ausgegebenen Reminder-Elements
     */
    public String getXMLName()
    {
        return XML_ELEMENT_REMINDER;
    }

    /**
     * Setzt Reminder für jedes der angegebenen Objekte, mit Datum, Nutzern, Gruppen und Kommentar.
     *
     * @param objectIds - List von objectIds der Objekte, für die die Reminder angelegt werden sollen
     * @param from - Datum des Reminders
     * @param groupNames - Liste der Gruppen, an die die Erinnerung geht
     * @param userLogins - Liste der Nutzerlogins, an die die Erinnerung geht
     * @param comment - Kommentar des Reminders
     * @throws XMLAPIException
     */
    public void defineReminders(List objectIds, Date from,
                                List userLogins, List groupNames,
                                String comment)
        throws XMLAPIException
    {
        // All objects share one payload with one request each, so a single round trip is used for
        // the whole list.
        final XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());

        // An empty list still sends an empty payload, unlike deleteReminders. A non-String id
        // causes a ClassCastException.
        for (Iterator i = objectIds.iterator(); i.hasNext();) {
            final String objectId = (String)i.next();
            {
                final XMLAPIRequest request = payload.createAndRegisterRequest();
                final Element cmd = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_DEFINE));
                // The same date, groups, users and comment are encoded into each object's request.
                Element e = payload.createElement(KEY_OBJECT);
                XMLAPIEncoder.encodeString(objectId, e);
                cmd.appendChild(e);
                e = payload.createElement(KEY_FROM);
                XMLAPIEncoder.encodeDate(from, e);
                cmd.appendChild(e);
                e = payload.createElement(KEY_GROUPS);
                XMLAPIEncoder.encodeList(groupNames, e);
                cmd.appendChild(e);
                e = payload.createElement(KEY_USERS);
                XMLAPIEncoder.encodeList(userLogins, e);
                cmd.appendChild(e);
                e = payload.createElement(KEY_COMMENT);
                XMLAPIEncoder.encodeString(comment, e);
                cmd.appendChild(e);
            }
        }
        // Each response is checked; a failure in any of them raises an exception after the whole
        // batch has already been sent.
        checkResponseForErrors(performRemoteAction(payload));
    }

    /**
     * Löscht Reminder der angegebenen Objekte. Bei leerer Liste wird nichts gesendet.
     * @param objectIds - List von objectIds der Objekte, für die die Reminder gelöscht werden sollen
     * @throws XMLAPIException
     */
    public void deleteReminders(List objectIds) throws XMLAPIException {
        // Returns early so no empty payload goes to the server.
        if (objectIds.isEmpty()) return;
        final XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());

        for (Iterator i = objectIds.iterator(); i.hasNext();) {
            final String objectId = (String)i.next();
            {
                final XMLAPIRequest request = payload.createAndRegisterRequest();
                // The command name is written as a literal here rather than as a constant.
                final Element cmd = request.createAndRegisterElement(getXMLElementNameForCmd("delete"));
                Element e = payload.createElement(KEY_OBJECT);
                XMLAPIEncoder.encodeString(objectId, e);
                cmd.appendChild(e);
            }
        }
        checkResponseForErrors(performRemoteAction(payload));
    }

    /**
     * Listet Reminder, gefiltert nach den angegebenen Kriterien.
     * Filter, die null sind, werden nicht übertragen.
     *
     * @param user - Nutzer-Filter
     * @param group - Gruppen-Filter
     * @param from - Beginn-Datum, übertragen in ISO 8601
     * @param until - Ende-Datum, übertragen in ISO 8601
     * @param objectId - Objekt-Filter
     * @param preferEditedVersions - wird als preferEditedContents übertragen
     * @param preferEditedTemplates - wird als preferEditedTemplates übertragen
     * @return dekodierte Liste der Reminder
     *
     * @throws XMLAPIException
     */
    public List list(String user, String group,
                     Date from, Date until, String objectId,
                     boolean preferEditedVersions,
                     boolean preferEditedTemplates)
        throws XMLAPIException

    {

        // prepare request
        final XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
        final XMLAPIRequest request = payload.createAndRegisterRequest();
        final Element cmd = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_LIST));
        // Null filters are omitted rather than sent as empty attributes, so the server does not
        // filter on them.
        if (user != null) cmd.setAttribute("user", user);
        if (group != null) cmd.setAttribute("group", group);
        if (from != null) cmd.setAttribute("from", StringUtils.getISODateTimeStringFromDate(from));
        if (until != null) cmd.setAttribute("until", StringUtils.getISODateTimeStringFromDate(until));
        if (objectId != null) cmd.setAttribute("objectId", objectId);
        // Both flags are always sent, as "true" or "false". The parameter preferEditedVersions
        // travels under the attribute name preferEditedContents.
        cmd.setAttribute("preferEditedContents", new Boolean(preferEditedVersions).toString());
        cmd.setAttribute("preferEditedTemplates", new Boolean(preferEditedTemplates).toString());

        // do it.
        final XMLAPIResponsePayload responsePayload = performRemoteAction(payload);

        // prepare for handling response
        XMLAPICode code = getCodeElementFromResponse(responsePayload);

        Element codeElement = code.getCodeElementClone();
        Element reminders
                = XMLAPIUtils.getExistingChild(codeElement, getXMLElementNameForCmd(CMD_LIST));
        // The decoded reminder list is returned without checking element types against
        // propertyClassMap.
        return XMLAPIDecoder.decodeList(reminders);
    }

    /**
     * Checks every response in the payload, not just the first, so a failure in any batched
     * request raises an exception.
     */
    private void checkResponseForErrors(XMLAPIResponsePayload payload)
            throws XMLAPIException {
        for (int i = 0; i < payload.getNumberOfResponses(); i++) {
            getCodeElementFromResponse(payload.getResponseByIndex(i));
        }
    }

}
