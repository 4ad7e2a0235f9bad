package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.DefaultAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponse;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Accessor for log entries.
 * {@link #getLogEntriesForObject(String)}
 */
public class CMLogEntryAccessor extends DefaultAccessor {
	
	private static final String LCL_MISSING_ELEMENT_FOR_PROPERTY =
		"missing_element_for_property";

	/**
	 * Key for the time of a log entry.
	 */
	public static final String KEY_LOG_TIME	= "logTime";
	
	/** 
	 * Key for the text of a log entry.
	 */
	public static final String KEY_LOG_TEXT = "logText";
	
	/**
	 * Key for the type of a log entry.
	 */
	public static final String KEY_LOG_TYPE	= "logType";
	
	/**
	 * Key for the id of the object the log entry belongs to.
	 */
	public static final String KEY_OBJECT_ID = "objectId";

	/**
	 * Key for the receiver of a log entry.
	 */
	public static final String KEY_RECEIVER = "receiver";
	
	/**
	 * Key for the login of the user of a log entry.
	 */
	public static final String KEY_USER_LOGIN = "userLogin";
	
	/**
	 * XML: logEntry
	 */
	public static final String XML_ELEMENT_LOG_ENTRY = "logEntry";
	
	/**
	 * Constructs an accessor for CMLogEntries with a given
	 * connection.
	 */
	public CMLogEntryAccessor(XMLAPIClient client) {
		
		super(client);
	}
	
	/**
	 * return name of XML object identifying CMLogEntries.
	 */
	public String getXMLName() {
		
		return XML_ELEMENT_LOG_ENTRY;
	}
	
	/**
	 * Method returning all log entries with all properties for the
	 * given object. 
	 * 
	 * @param oid object id for which logs are requested.
	 * @return list of all log entries. Never <code>null</code>.
	 * @throws LocalizableException if there is a problem on remote or locally
	 * extracting the data of log entries from response.
	 */
	public List getLogEntriesForObject(String oid)
										throws LocalizableException {
		
		return getLogEntriesForObject(oid, 
										Arrays.asList(new String[] {
											KEY_LOG_TEXT,
											KEY_LOG_TYPE,
											KEY_LOG_TIME,
											KEY_OBJECT_ID,
											KEY_RECEIVER,
											KEY_USER_LOGIN
										}));
	} // getLogEntriesForObject(String)
		

	/**
	 * Method returning all log entries with given properties
	 * for the given object. 
	 * 
	 * @param objid  object id for which logs are requested.
	 * @param properties list of properties for each entry.
	 * @return list of log result maps for each log entry. Never 
	 * <code>null</code>. Every result map contains exactly all properties 
	 * requested.
	 * @throws LocalizableException if there is a problem on remote or locally
	 * extracting the data of log entries from response.
	 */
	public List getLogEntriesForObject(String objid, List properties)
										throws LocalizableException {

		XMLAPIRequestPayload payload =
			new XMLAPIRequestPayload(getConfig());
		// The where element names the object whose log entries are fetched; the get element
		// returned below is where the requested property names are appended.
		Element getElement = buildRequestForGetWhere(payload, objid); 
 
		addXMLElementsForGetLogEntries(getElement, properties);
		
		XMLAPIResponsePayload response = performRemoteAction(payload);
		
		return processResponsetoGetLogEntries(response, properties);
	}

	/**
	 * Build XMLAPI request for a log entry depending on the ObjId and other
	 * attributes.
	 */
	public Element buildRequestForGetWhere(XMLAPIRequestPayload payload,
						String objid) {

		XMLAPIRequest request = payload.createAndRegisterRequest();	
		// For this accessor the element name is "logEntry-where".
		String whereName = new StringBuffer()
								.append(getXMLName())
								.append("-")
								.append("where")
								.toString();

		Element whereElement = request.createAndRegisterElement(whereName);

		Element objidElement = payload.createElement(KEY_OBJECT_ID);
		XMLAPIEncoder.encodeString(objid, objidElement);
		whereElement.appendChild(objidElement);

		// The get element is registered after the where element, so the request lists the
		// condition before the command.
		return request.createAndRegisterElement(getXMLElementNameForCmd("get"));
	}
	
	/**
 	  * build the request for result elements of get operation.
	 */
	private void addXMLElementsForGetLogEntries(
									Element getLogEntriesElement,
									List properties) {
		
		Document ownerDoc = getLogEntriesElement.getOwnerDocument();
		// Property names are appended in list order, and the response check below depends on the
		// server returning children in that same order.
		for (Iterator i = properties.iterator(); i.hasNext(); ) {
			String propName = (String) i.next();
			getLogEntriesElement.appendChild(
										ownerDoc.createElement(propName));
		}
	}
	
	/**
	 * Builds xml with the names of the attributes that belongs to 
	 * a log entry depending on an object id <code>objid</code>
	 * @param req	request payload the request is added to
	 * @param objid	Id of log entries
	 */
	public void buildRequestForLogData(XMLAPIRequestPayload req,
						String objid) {
		
		List properties = Arrays.asList(
									new String[] {
										KEY_LOG_TEXT,
										KEY_LOG_TYPE,
										KEY_LOG_TIME,
										KEY_OBJECT_ID,
										KEY_RECEIVER,
										KEY_USER_LOGIN
									});

		
		Element logElement = buildRequestForGetWhere(req, objid);
		addXMLElementsForGetLogEntries(logElement, properties);

	} // buildRequestForLogData(XMLAPIRequestPayload, String)

	
	
	/**
	 * Processes the response to a get request for log entries.
	 */
	private List processResponsetoGetLogEntries(
									XMLAPIResponsePayload response,
									List properties)
									throws XMLAPISyntaxException {

		// Only the first response in the payload is read, since this accessor registers a single
		// request.
		handlePossibleResponseErrors(response);

		XMLAPIResponse rsp = response.getResponseByIndex(0);
		int count = rsp.getCodeCount();
		Vector results = new Vector(count);

		for (int i = 0; i < count; i++) {

			XMLAPICode code = rsp.getCodeAtIndex(i);
			int codeValue = code.getStatusCode();

			// A 200 code carries one logEntry element, which is turned into a property map.
			if (codeValue == CODE_STATUS_OK) {
				
				Element codeElement = code.getCodeElementClone();
				Element logEntryElement = XMLAPIUtils
								.getExistingChild(codeElement,	getXMLName());
				
				results.add(processXMLElementForGetLogEntries(
													logEntryElement, 
													properties));
				
			} 
			else if (codeValue == CODE_NO_ENTRIES_FOUND) {
				return results;
			}
			else {
				// Other codes are stored in the list as exception objects rather than thrown, so
				// callers must check each element's type.
				results.add(new XMLAPIServerAnswerException(code));
			}
		}
		
		return results;	
	}
	
	
	
	/**
	 * Processes a response to a get request for log entries
	 * @param response  response of server to be processed
	 * @param properties list with names of properties
	 * @return list containing results as maps
	 * @throws XMLAPISyntaxException
	 */
	public List processResponseToGetLogEntries(
									XMLAPIResponse response,
									List properties)
									throws XMLAPISyntaxException {
		
		int count = response.getCodeCount();
		Vector results = new Vector(count);
		
		for (int i = 0; i < count; i++) {

			XMLAPICode code = response.getCodeAtIndex(i);
			int codeValue = code.getStatusCode();

			if (codeValue == CODE_STATUS_OK) {
				
				Element codeElement = code.getCodeElementClone();
				Element logEntryElement = XMLAPIUtils
								.getExistingChild(codeElement,	getXMLName());
				
				results.add(processXMLElementForGetLogEntries(
								logEntryElement, 
								properties));
				
			} 
			else if (codeValue == CODE_NO_ENTRIES_FOUND) {
				return results;
			}
			else {
				results.add(new XMLAPIServerAnswerException(code));
			}
		}
		
		return results;
	}
	
	/**
	 * Transforms XML from XML-API to a map of properties.
	 */
	private Map processXMLElementForGetLogEntries(
									Element logEntryElement,
									List properties)
									throws XMLAPISyntaxException {
		
		Vector children = XMLAPIUtils.getChildren(logEntryElement);
		int count = children.size();
		int propsSize = properties.size();
		
		// The child count must equal the number of requested properties, so a response with extra
		// or missing elements is rejected before any value is read.
		if (propsSize == count) {

			HashMap results = new HashMap(propsSize);

			Iterator propsIterator = properties.iterator();
			Iterator childIterator = children.listIterator();
			
			while (propsIterator.hasNext()) {
				
				if (!childIterator.hasNext()) {
					throw new XMLAPISyntaxException(
										"response_does_not_match_query");
				}
				
				Element element = (Element) childIterator.next();
				String nodeName = element.getNodeName();
				String propsName = (String) propsIterator.next();
				
				// Children are matched by position: the n-th child must be named after the n-th
				// requested property. For example, requesting [logText, logType] and receiving
				// [logType, logText] fails on the first name.
				if (!nodeName.equals(propsName)) {
					throw new XMLAPISyntaxException(
									LCL_MISSING_ELEMENT_FOR_PROPERTY,
									new Object[] { propsName } );
				}
				
				// logTime is decoded as a calendar, and every other property as a string.
				if (propsName.equals(KEY_LOG_TIME)) {
					results.put(propsName, 
							XMLAPIDecoder.decodeXMLAPICalendar(element));
				}
				else {
					results.put(propsName, 
							XMLAPIDecoder.decodeString(element));
				}
			}
			
			return results;	
		}
		throw new XMLAPISyntaxException("response_does_not_match_query");
	}
}
