/*
 * Wraps a remote content service reached through an XML request API. Each public operation builds
 * one command element (index, get, put or delete), sets an edited flag and string attributes on
 * it, and sends it through the inherited remote action to obtain a response code element. Reads go
 * through fetchBinary or fetchText, which pull the child named for the command from a clone of
 * that element, decode a ticket from it and have the client open it as a stream or reader.
 * putEdited uploads the data first and passes the resulting ticket id with the path.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.xmlapi.StreamingTicket;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessor;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class CMContentServiceAccessor extends XMLAPIRemoteAccessor {

	private static final String XML_ELEMENT_CONTENTSERVICE = "contentService";

	private static final String CMD_INDEX = "index";
	private static final String CMD_GET = "get";
	private static final String CMD_PUT = "put";
	private static final String CMD_DELETE = "delete";

	private static final String CMD_PARAM_PATH = "path";
	private static final String CMD_PARAM_EDITED = "edited";
	private static final String CMD_PARAM_TICKET_ID = "ticketId";

	public CMContentServiceAccessor(XMLAPIConfig config, XMLAPIClient client) {
		super(config, client);
	}

	public String getXMLName() {
		return XML_ELEMENT_CONTENTSERVICE;
	}

	/**
	 * Both index calls send no params; only the edited flag differs, true here and false for the
	 * released index.
	 */
	public Reader fetchEditedIndex() throws XMLAPIException {
		return fetchText(CMContentServiceAccessor.CMD_INDEX,
			null,
			true);
	}

	public Reader fetchReleasedIndex() throws XMLAPIException {
		return fetchText(CMContentServiceAccessor.CMD_INDEX,
			null,
			false);
	}

	public InputStream fetchEdited(String path) throws XMLAPIException {
		return fetchBinary(CMContentServiceAccessor.CMD_GET,
			buildParams(path),
			true);
	}

	public InputStream fetchReleased(String path) throws XMLAPIException {
		return fetchBinary(CMContentServiceAccessor.CMD_GET,
			buildParams(path),
			false);
	}

	public void putEdited(String path, InputStream data, String contentType)
			throws XMLAPIException, IOException {
		// The upload has to finish before the put command is built, because the command refers to
		// the data only through this ticket's id.
		StreamingTicket ticket =  getClient().uploadTicket(data, contentType);

		Map params = buildParams(path);
		// The put element ends up with path, ticketId and edited="true" attributes.
		params.put(CMContentServiceAccessor.CMD_PARAM_TICKET_ID, ticket.getId());

		execute(CMContentServiceAccessor.CMD_PUT, true, params);
	}

	private InputStream fetchBinary(String cmd, Map params,
			boolean edited) throws XMLAPIException {
		XMLAPICode code = execute(cmd, edited, params);
		// The child is looked up under the same name execute used for the request element.
		Element codeElement = code.getCodeElementClone();
		Element contentServiceElement = XMLAPIUtils.getExistingChild(
				codeElement,
				getXMLElementNameForCmd(cmd));
		try {
			return getClient().downloadStream(
				XMLAPIDecoder.decodeTicket(contentServiceElement));
		} catch (IOException exception) {
			throw new XMLAPIRemoteAccessException(exception.toString());
		}
	}

	/**
	 * Same steps as fetchBinary, but the ticket is opened as a character Reader instead of a byte
	 * InputStream.
	 */
	private Reader fetchText(String cmd, Map params,
			boolean edited) throws XMLAPIException {
		XMLAPICode code = execute(cmd, edited, params);
		Element codeElement = code.getCodeElementClone();
		Element contentServiceElement = XMLAPIUtils.getExistingChild(
				codeElement,
				getXMLElementNameForCmd(cmd));
		try {
			return getClient().downloadReader(
				XMLAPIDecoder.decodeTicket(contentServiceElement));
		} catch (IOException exception) {
			throw new XMLAPIRemoteAccessException(exception.toString());
		}
	}

	private XMLAPICode execute(String cmd, boolean edited, Map params)
			throws XMLAPIException {

	   XMLAPIRequestPayload requestPayload = new XMLAPIRequestPayload(
			getConfig());
	   XMLAPIRequest request = requestPayload.createAndRegisterRequest();

	   Element cmdElement = request.createAndRegisterElement(
			getXMLElementNameForCmd(cmd));

		// Params are written after this attribute, so a key named edited would replace it; the
		// callers here pass only path and ticketId.
		cmdElement.setAttribute(
			CMContentServiceAccessor.CMD_PARAM_EDITED,
			String.valueOf(edited));

		// Null params, as in the index calls, leave edited as the only attribute; each key and
		// value is cast to String.
		if (params != null) {
			for (Iterator i = params.keySet().iterator(); i.hasNext();) {
				String key = (String)i.next();
				cmdElement.setAttribute(key, (String)params.get(key));
			}
		}

		return getCodeElementFromResponse(
			performRemoteAction(requestPayload));
	}

	/**
	 * Returns a new mutable map each call, so putEdited can add ticketId without affecting other
	 * requests.
	 */
	private static Map buildParams(String path) {
		Map params = new HashMap();
		params.put(CMContentServiceAccessor.CMD_PARAM_PATH, path);
		return params;
	}

	/**
	 * Sends a delete command with edited="true" for the path; the returned code is not read here.
	 */
	public void deactivate(String path) throws XMLAPIException {
		execute(CMContentServiceAccessor.CMD_DELETE, true, buildParams(path));
	}
}
