/*
 * Exposes remote job records, addressed by their name, over the XML API on top of
 * RemoteObjectAccessor. A static initializer fixes which Java class each job property and each
 * field type decodes to, and protected getters hand these tables to the inherited accessor. The
 * commands cancel, execute, listQueue, fetchJobOutput and fetchLogEntry each build a request
 * payload, add a command element, send it with performRemoteAction and read the response code
 * element. All but listQueue first add a where element that selects the job by name. Schedules and
 * log data are converted by hand between XML and JobSchedule, JobLog and JobLogEntry, while every
 * other value goes to the superclass.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.RemoteObjectAccessor;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class CMJobAccessor extends RemoteObjectAccessor implements CMConstants {

    /**
     * Root element name for jobs, also used as the prefix of answer elements such as
     * "job-listQueue", "job-getOutput" and "job-getLogEntry".
     */
    public static final String XML_ELEMENT_JOB = "job";

    /**
     * Job property keys; the ones entered in propertyClassMap below get a fixed Java class when
     * decoded.
     */
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_EXEC_LOGIN = "execLogin";
    public static final String KEY_EXEC_PERM = "execPerm";
    public static final String KEY_GET_KEYS = "getKeys";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_IS_ACTIVE = "isActive";
    public static final String KEY_LAST_EXEC_END = "lastExecEnd";
    public static final String KEY_LAST_EXEC_RESULT = "lastExecResult";
    public static final String KEY_LAST_EXEC_START = "lastExecStart";
    public static final String KEY_NEXT_EXEC_START = "nextExecStart";
    public static final String KEY_QUEUE_POS = "queuePos";
    public static final String KEY_SCRIPT = "script";
    public static final String KEY_SET_KEYS = "setKeys";
    public static final String KEY_TITLE = "title";
    public static final String KEY_NAME = "name";
    /**
     * logEntries decodes to a JobLog and lastLogEntry to a single JobLogEntry, while logEntry and
     * logEntryId name the child elements read by decodeLog and decodeLogEntry.
     */
    public static final String KEY_LOG_ENTRIES = "logEntries";
    public static final String KEY_LOG_ENTRY = "logEntry";
    public static final String KEY_LAST_LOG_ENTRY = "lastLogEntry"; 
    public static final String KEY_LOG_ENTRY_ID = "logEntryId";
    public static final String KEY_DISPLAY_TITLE = "displayTitle";
    /**
     * Keys inside each schedule entry map, each holding a list of numbers that decodeSchedule
     * turns into an int array.
     */
    public static final String KEY_SCHEDULE = "schedule";
    public static final String KEY_SCHEDULE_MINUTES = "minutes";
    public static final String KEY_SCHEDULE_HOURS = "hours";
    public static final String KEY_SCHEDULE_WEEKDAYS = "weekdays";
    public static final String KEY_SCHEDULE_DAYS = "days";
    public static final String KEY_SCHEDULE_MONTHS = "months";
    public static final String KEY_SCHEDULE_YEARS = "years";

    /**
     * Child element names of one log entry, read by decodeLogEntry.
     */
    public static final String KEY_LOG = "log";
    public static final String KEY_LOG_EXEC_START = "execStart";
    public static final String KEY_LOG_EXEC_END = "execEnd";
    public static final String KEY_LOG_EXEC_RESULT = "execResult";

    /**
     * Commands sent with the log entry id in the id attribute.
     */
    public static final String CMD_GET_LOG_ENTRY_OUTPUT = "getOutput";
    public static final String CMD_GET_LOG_ENTRY = "getLogEntry";

    public static final String ATTRIBUTE_ID = "id";
    
    /**
     * Registered with Boolean in propertyClassMap, alongside the real job properties.
     */
    public static final String WHERE_CONDITION_IS_QUEUED = "isQueued";
    

    /**
     * Command names used only inside this class; their element names come from
     * getXMLElementNameForCmd.
     */
    private static final String CMD_LIST_QUEUE = "listQueue";

    private static final String CMD_EXEC = "exec";

    private static final String CMD_CANCEL = "cancel";

    public static final String CATEGORY_SYSTEM = "system";

    public static final String CATEGORY_USER = "user";

    /**
     * Property key to expected Java class, filled once in the static initializer and unmodifiable
     * afterwards.
     */
    private static final Map propertyClassMap;

    /**
     * Field type name, such as "date" or "multienum", to the Java class its value decodes to; also
     * unmodifiable.
     */
    private static final Map typeClassMap;

    /**
     * Keys that may carry a language suffix; only "title".
     */
    private static final Set keysWithLanguageSuffix;

    /**
     * Class cache shared by the static initializer and the decode and encode methods; the ternary
     * calls loadClass only while a field is still null, so each class is looked up once and then
     * reused.
     */
    static Class stringClass;

    static Class listClass;

    static Class booleanClass;

    static Class calendarClass;

    static Class integerClass;

    static Class jobScheduleClass;

    static Class jobLogClass;

    static Class jobLogEntryClass;

    static {
        // Wrapped unmodifiable so the set handed out by getKeysWithLanguageSuffix cannot be
        // changed by callers.
        Set keysWithLangSuffix = new TreeSet();
        keysWithLangSuffix.add("title");
        keysWithLanguageSuffix = Collections.unmodifiableSet(keysWithLangSuffix);

        // The literal keys equal the values of the KEY_ constants above.
        Map classMap = new HashMap();
        classMap.put("comment", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("execLogin",
                (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("execPerm",
                (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("getKeys", (listClass == null ? (listClass = loadClass("java.util.List")) : listClass));
        classMap.put("name", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("category", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("isActive",
                (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass));
        classMap.put("nextExecStart", (calendarClass == null ? (calendarClass = loadClass("com.belbelio.libs.xmlapi.XMLAPICalendar")) : calendarClass));
        classMap.put("lastExecEnd", (calendarClass == null ? (calendarClass = loadClass("com.belbelio.libs.xmlapi.XMLAPICalendar")) : calendarClass));
        classMap.put("lastExecResult",
                (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("lastExecStart", (calendarClass == null ? (calendarClass = loadClass("com.belbelio.libs.xmlapi.XMLAPICalendar")) : calendarClass));
        classMap.put("queuePos", (integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass));
        classMap.put("script", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("setKeys", (listClass == null ? (listClass = loadClass("java.util.List")) : listClass));
        classMap.put("title", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("displayTitle", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("schedule", (jobScheduleClass == null ? (jobScheduleClass = loadClass("com.belbelio.libs.jif.cm.JobSchedule")) : jobScheduleClass));
        classMap.put("logEntries", (jobLogClass == null ? (jobLogClass = loadClass("com.belbelio.libs.jif.cm.JobLog")) : jobLogClass));
        classMap.put("lastLogEntry", (jobLogEntryClass == null ? (jobLogEntryClass = loadClass("com.belbelio.libs.jif.cm.JobLogEntry")) : jobLogEntryClass));
        classMap.put(WHERE_CONDITION_IS_QUEUED, (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass));
        
        propertyClassMap = Collections.unmodifiableMap(classMap);

        // Reassigning the local variable leaves propertyClassMap untouched, because that map wraps
        // the first HashMap.
        classMap = new HashMap();
        classMap.put("date", (calendarClass == null ? (calendarClass = loadClass("com.belbelio.libs.xmlapi.XMLAPICalendar")) : calendarClass));
        classMap.put("enum", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("html", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("linklist", (listClass == null ? (listClass = loadClass("java.util.List")) : listClass));
        classMap.put("multienum", (listClass == null ? (listClass = loadClass("java.util.List")) : listClass));
        classMap.put("signature", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("string", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));
        classMap.put("text", (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass));

        typeClassMap = Collections.unmodifiableMap(classMap);
    }

    /**
     * These hooks give RemoteObjectAccessor the static tables, so every instance shares the same
     * maps.
     */
    protected Set getKeysWithLanguageSuffix() {
        return keysWithLanguageSuffix;
    }

    protected Map getPropertyClassMap() {
        return propertyClassMap;
    }

    protected Map getTypeClassMap() {
        return typeClassMap;
    }

    /**
     * getConfig and performRemoteAction, used by the commands below, are inherited from the
     * superclass that receives these arguments.
     */
    public CMJobAccessor(XMLAPIConfig config, XMLAPIClient client) {
        super(config, client);
    }

    public String getXMLName() {
        return XML_ELEMENT_JOB;
    }

    /**
     * Since the name is the primary key, getWhereHashForPrimaryKey(job) in the commands below
     * selects a job by its name.
     */
    public String getPrimaryKeyName() {
        return KEY_NAME;
    }

    public Object getXMLElementValueForProperty(String property, Element element)
            throws XMLAPISyntaxException {
        // Language-suffixed title keys such as "title.de" are cut to the bare key "title".
        if (property.startsWith("title.")) {
            // KEY_TITLE.length() is 5, so "title.fr" becomes substring(0, 5) = "title"; because
            // the test includes the dot, a key such as "titles" stays as it is.
            property = property.substring(0, KEY_TITLE.length());
        }
        // A remote access failure is rethrown unchecked as RuntimeException carrying only the text
        // of its toString, without the original attached as cause.
        try {
            return super.getXMLElementValueForProperty(property, element);
        } catch (XMLAPIRemoteAccessException exception){
            throw new RuntimeException(exception.toString());
        }
    }

    /**
     * The request holds the where element for the job name followed by the cancel command; the
     * same shape is used by execute, fetchJobOutput and fetchLogEntry.
     */
    public void cancel(String job) throws XMLAPIException {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        XMLAPIRequest request = requestPayload.createAndRegisterRequest();
        buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(job));

        request.createAndRegisterElement(getXMLElementNameForCmd(CMD_CANCEL));
        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);

        // The code element is read from the response, but its value is not used and nothing is
        // returned.
        getCodeElementFromResponse(responsePayload);
    }

    /**
     * Same request shape as cancel, with the exec command instead.
     */
    public void execute(String job) throws XMLAPIException {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        XMLAPIRequest request = requestPayload.createAndRegisterRequest();
        buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(job));

        request.createAndRegisterElement(getXMLElementNameForCmd(CMD_EXEC));
        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);

        getCodeElementFromResponse(responsePayload);
    }

    /**
     * Not tied to one job: no where element is built, only the listQueue command is sent.
     */
    public List listQueue() throws XMLAPIException {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        XMLAPIRequest request = requestPayload.createAndRegisterRequest();

        request.createAndRegisterElement(getXMLElementNameForCmd(CMD_LIST_QUEUE));
        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);

        getCodeElementFromResponse(responsePayload);
        XMLAPICode code = getCodeElementFromResponse(responsePayload);
        Element codeElement = code.getCodeElementClone();
        // The answer is the child named "job-listQueue" of a clone of the code element, decoded as
        // a plain list.
        Element answerElement = XMLAPIUtils.getExistingChild(codeElement,
                getXMLName() + "-" + CMD_LIST_QUEUE);

        return XMLAPIDecoder.decodeList(answerElement);
    }

    /**
     * Dispatches on the expected class. The three job-specific classes are decoded here and every
     * other class by the superclass; the cached Class fields are loaded here if they are still
     * null.
     */
    public Object getXMLElementValueForClass(Class valueClass, Element element)
            throws XMLAPISyntaxException {
        if (valueClass.equals(jobScheduleClass == null ? (jobScheduleClass = loadClass("com.belbelio.libs.jif.cm.JobSchedule")) : jobScheduleClass)) {
            return decodeSchedule(element);
        } else if (valueClass.equals(jobLogClass == null ? (jobLogClass = loadClass("com.belbelio.libs.jif.cm.JobLog")) : jobLogClass)) {
            return decodeLog(element);
        } else if (valueClass.equals(jobLogEntryClass == null ? (jobLogEntryClass = loadClass("com.belbelio.libs.jif.cm.JobLogEntry")) : jobLogEntryClass)) {
            return decodeLogEntry(element);
        } else {
            return super.getXMLElementValueForClass(valueClass, element);
        }
    }

    /**
     * Only an expected class of JobSchedule is encoded here; any other class, including a null
     * expectedClass, goes to the superclass.
     */
    protected void encodeObject(Class expectedClass, String property, Object value, Element element) {
        if ((expectedClass != null)
                && expectedClass.equals(jobScheduleClass == null ? (jobScheduleClass = loadClass("com.belbelio.libs.jif.cm.JobSchedule")) : jobScheduleClass)) {
            if (value instanceof JobSchedule) {
                encodeSchedule((JobSchedule) value, element);
            } else {
                throw new IllegalArgumentException("Value for property '" + property
                        + "' must be a JobSchedule object.");
            }
        } else {
            super.encodeObject(expectedClass, property, value, element);
        }
    }

    /**
     * Turns a list of decimal strings into an int array of the same length and order, e.g.
     * ["0","30"] gives {0, 30}; a null list gives null. An element that is not a String fails the
     * cast with ClassCastException, and a non-numeric string raises NumberFormatException.
     */
    private static int[] parseIntegerList(List list) throws NumberFormatException {
        if (list == null) {
            return null;
        }

        int[] ret = new int[list.size()];

        int pos = 0;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            String number = (String) iter.next();
            ret[pos] = Integer.parseInt(number);
            ++pos;
        }

        return ret;
    }

    /**
     * Boxes each int into an Integer list in the same order, e.g. {8, 20} gives [8, 20]; a null
     * array gives null and an empty array an empty list.
     */
    private static List buildIntegerList(int[] array) {
        if (array == null) {
            return null;
        }
        List ret = new ArrayList(array.length);
        for (int index = 0; index < array.length; index++) {
            ret.add(new Integer(array[index]));
        }
        return ret;
    }

    /**
     * Turns each item of the decoded list into one JobScheduleEntry, reading the six KEY_SCHEDULE_
     * lists from the item's map.
     */
    protected JobSchedule decodeSchedule(Element element) throws XMLAPISyntaxException {
        List decodedList = XMLAPIDecoder.decodeList(element);

        // An empty list yields null rather than an empty JobSchedule, so callers must handle null.
        if (decodedList.size() == 0) {
            return null;
        }

        LinkedList scheduleEntries = new LinkedList();

        for (Iterator decodedIter = decodedList.iterator(); decodedIter.hasNext();) {
            Object decodedElement = decodedIter.next();
            if (decodedElement instanceof Map) {
                Map elementMap = (Map) decodedElement;

                // A missing key makes get return null, and parseIntegerList then returns a null
                // array, so that field stays unset in the entry; a present value must be a List or
                // the cast fails.
                int minutes[] = parseIntegerList((List) elementMap.get(KEY_SCHEDULE_MINUTES));
                int hours[] = parseIntegerList((List) elementMap.get(KEY_SCHEDULE_HOURS));
                int weekdays[] = parseIntegerList((List) elementMap.get(KEY_SCHEDULE_WEEKDAYS));
                int days[] = parseIntegerList((List) elementMap.get(KEY_SCHEDULE_DAYS));
                int months[] = parseIntegerList((List) elementMap.get(KEY_SCHEDULE_MONTHS));
                int years[] = parseIntegerList((List) elementMap.get(KEY_SCHEDULE_YEARS));

                scheduleEntries.add(new JobScheduleEntry(minutes, hours, weekdays, days, months,
                        years));
            } else {
                scheduleEntries.add(new JobScheduleEntry(null, null, null, null, null, null));
            }
        }
        return new JobSchedule(scheduleEntries);
    }

    /**
     * Builds one map per entry that holds only the non-null fields as Integer lists, then encodes
     * the list of maps under parent; e.g. an entry with hours {3} and the rest null becomes the
     * map {hours=[3]}.
     */
    protected void encodeSchedule(JobSchedule schedule, Element parent) {
        List scheduleList = new ArrayList(schedule.size());

        for (Iterator scheduleIterator = schedule.iterator(); scheduleIterator.hasNext();) {
            JobScheduleEntry entry = (JobScheduleEntry) scheduleIterator.next();

            Map scheduleMap = new HashMap();

            if (entry.getMinutes() != null) {
                scheduleMap.put(KEY_SCHEDULE_MINUTES, buildIntegerList(entry.getMinutes()));
            }

            if (entry.getHours() != null) {
                scheduleMap.put(KEY_SCHEDULE_HOURS, buildIntegerList(entry.getHours()));
            }

            if (entry.getWeekdays() != null) {
                scheduleMap.put(KEY_SCHEDULE_WEEKDAYS, buildIntegerList(entry.getWeekdays()));
            }

            if (entry.getDays() != null) {
                scheduleMap.put(KEY_SCHEDULE_DAYS, buildIntegerList(entry.getDays()));
            }

            if (entry.getMonths() != null) {
                scheduleMap.put(KEY_SCHEDULE_MONTHS, buildIntegerList(entry.getMonths()));
            }

            if (entry.getYears() != null) {
                scheduleMap.put(KEY_SCHEDULE_YEARS, buildIntegerList(entry.getYears()));
            }

            // An entry with every field null still adds an empty map, keeping one map per entry.
            scheduleList.add(scheduleMap);
        }

        XMLAPIEncoder.encodeList(scheduleList, parent);
    }

    /**
     * Each child named "logEntry" goes through decodeLogEntry; a child without a logEntryId yields
     * null, and that null is added to the list as it is.
     */
    protected JobLog decodeLog(Element element) throws XMLAPISyntaxException {
        List entryElements = XMLAPIUtils.getChildren(element, KEY_LOG_ENTRY);
        List entries = new LinkedList();

        for (Iterator i = entryElements.iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            entries.add(decodeLogEntry(e));
        }

        return new JobLog(entries);
    }

    /**
     * The id child is looked up with getChild and may be absent, in which case the whole entry is
     * null; the other three children are read with getExistingChild instead.
     */
    protected JobLogEntry decodeLogEntry(Element e) throws XMLAPISyntaxException {
        Element idElement = XMLAPIUtils.getChild(e, KEY_LOG_ENTRY_ID);
        
        if (idElement == null) {
            return null;
        }
        String id = XMLAPIDecoder.decodeString(idElement);

        XMLAPICalendar execStart = XMLAPIDecoder.decodeXMLAPICalendar(XMLAPIUtils.getExistingChild(
                e, KEY_LOG_EXEC_START));
        XMLAPICalendar execEnd = XMLAPIDecoder.decodeXMLAPICalendar(XMLAPIUtils.getExistingChild(e,
                KEY_LOG_EXEC_END));
        String execResult = XMLAPIDecoder.decodeString(XMLAPIUtils.getExistingChild(e,
                KEY_LOG_EXEC_RESULT));

        return new JobLogEntry(id, execStart, execEnd, execResult);
    }

    /**
     * The log id goes into the id attribute of the getOutput command, and the answer child
     * "job-getOutput" is decoded as a string.
     */
    public String fetchJobOutput(String jobName, String jobLogId) throws XMLAPIException {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        XMLAPIRequest request = requestPayload.createAndRegisterRequest();
        buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(jobName));

        Element command = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET_LOG_ENTRY_OUTPUT));
        command.setAttribute(ATTRIBUTE_ID, jobLogId);

        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
        XMLAPICode code = getCodeElementFromResponse(responsePayload);
        Element codeElement = code.getCodeElementClone();
        Element resultElement = XMLAPIUtils.getExistingChild(codeElement, XML_ELEMENT_JOB + "-"
                + CMD_GET_LOG_ENTRY_OUTPUT);
        return XMLAPIDecoder.decodeString(resultElement);
    }

    /**
     * Works like fetchJobOutput, but the id is an Integer turned into text with toString, so a
     * null id throws NullPointerException before any request is sent.
     */
    public JobLogEntry fetchLogEntry(String jobName, Integer jobLogId) throws XMLAPIException {
        XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(getConfig());
        XMLAPIRequest request = requestPayload.createAndRegisterRequest();
        buildWhereCommandElement(request, getXMLName(), getWhereHashForPrimaryKey(jobName));

        Element command = request.createAndRegisterElement(getXMLElementNameForCmd(CMD_GET_LOG_ENTRY));
        command.setAttribute(ATTRIBUTE_ID, jobLogId.toString());

        XMLAPIResponsePayload responsePayload = performRemoteAction(requestPayload);
        XMLAPICode code = getCodeElementFromResponse(responsePayload);
        Element codeElement = code.getCodeElementClone();
        Element resultElement = XMLAPIUtils.getExistingChild(codeElement, XML_ELEMENT_JOB + "-"
                + CMD_GET_LOG_ENTRY);
        // Since the answer goes through decodeLogEntry, a reply without a logEntryId child returns
        // null instead of an entry.
        return decodeLogEntry(resultElement);
    }

    // Resolves a class by name; a missing class is reported as NoClassDefFoundError.
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            // initCause returns Throwable, hence the cast; the ClassNotFoundException stays
            // attached as the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
        }
    }

}
