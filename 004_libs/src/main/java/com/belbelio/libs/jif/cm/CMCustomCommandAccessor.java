/*
 * Sends custom-command execute requests to the server's XML interface and returns the result in
 * one of two ways. Both public methods build a fresh payload holding an execute element with the
 * command name and an arguments element, pass it to the inherited performRemoteAction, and read
 * the child named "customCommand-execute" from the response code. In the synchronous wizard case
 * that child's text is the command output itself; in the asynchronous classic case it is a path,
 * joined to the front of the client's server URL and opened as a UTF-8 stream. The client goes to
 * the superclass and is also kept in a field, which only the URL building reads.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.jif.DefaultAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * <code>DefaultAccessor</code>for executing custom commands.
 *
 */
public class CMCustomCommandAccessor extends DefaultAccessor {
	private static Log _log = LogFactory.getLog( CMCustomCommandAccessor.class );

	private XMLAPIClient client = null;

	public static final String KEY_GLOBAL_CUSTOM_MENU = "globalCustomMenu";

	public static final String KEY_OBJECT_LIST_CUSTOM_MENU = "objectListCustomMenu";

	public static final String KEY_OBJECT_CUSTOM_MENU = "objectCustomMenu";

	public static final String KEY_AVAILABLE_FOR = "objectClasses";

	public static final String KEY_LISTITEM = "listitem";

	public static final String KEY_TITLE = "title";

	public static final String KEY_XML_LANG = "lang";

	public static final String KEY_COMMAND = "command";

	public static final String KEY_PERMISSION = "displayPermission";

	public static final String XML_ELEMENT_CUSTOM_COMMAND = "customCommand";

	public static final String XML_CMD_EXECUTE = "execute";

	public static final String XML_ELEMENT_COMMAND = "command";

	public static final String XML_ELEMENT_ISSYNCHRONOUS = "isSynchronous";

	public static final String XML_ELEMENT_SERVLET = "servlet";

	public static final String XML_ELEMENT_ARGUMENTS = "arguments";

	public static final String XML_ELEMENT_ARGUMENT = "listitem";

	public static final String XML_ELEMENT_OUTPUTS_HTML = "outputsHtml";

	public static final String XML_ELEMENT_DIALOG = "dialog";

	public static final String XML_ELEMENT_GROUP = "group";
	/**
	 * Localizer constants
	 */
	protected static final String LCL_CUSTOM_COMMANDS_WRONG_COMMAND_DECLARATION =
		"custom_commands_wrong_command_declaration";

	/**
	 * Standard constructor.
	 *
	 * @param client An <code>XMLAPIClient</code> instance holding calls for this accessor.
	 */
	public CMCustomCommandAccessor(final XMLAPIClient client) {
		super(client);
		this.client = client;
	}

	/**
	 * Returns the name in XML namespace of this accessor.
	 * 
	 * @return always "customCommand".
	 */
	public String getXMLName() {
		return CMCustomCommandAccessor.XML_ELEMENT_CUSTOM_COMMAND;
	}

	private Element buildRequestForExecuteCommand(
		final XMLAPIRequestPayload payload,
		final String commandName,
		final boolean isSynchronous) {
			// The execute element is returned instead of the request, so the caller can append the
			// arguments element to it.
			XMLAPIRequest request = payload.createAndRegisterRequest();
			Element customCommandElement =
				request.createAndRegisterElement(getXMLElementNameForCmd(
						CMCustomCommandAccessor.XML_CMD_EXECUTE));
			Element commandElement = payload.createElement(
					CMCustomCommandAccessor.XML_ELEMENT_COMMAND);
			// The isSynchronous element is empty and only its presence matters; when present it
			// comes before the command element, and asynchronous calls leave it out.
			if (isSynchronous) {
				Element synchronicityElement = payload.createElement(
						CMCustomCommandAccessor.XML_ELEMENT_ISSYNCHRONOUS);
				customCommandElement.appendChild(synchronicityElement);
			}
			XMLAPIEncoder.encodeString(commandName, commandElement);
			customCommandElement.appendChild(commandElement);
			return customCommandElement;
	}

	/**
	 * The arguments element is appended even when args is null or empty, so the request always
	 * carries it; otherwise each entry becomes one listitem in iteration order, e.g. ["a", 2]
	 * yields two items, each encoded by encodeObject.
	 */
	private void addXMLElementArgumentsForExecuteCommand(
		final Element element,
		final List args)	{
			// add arguments element to XML payload, with one item per argument
			Element argumentsElement = element.getOwnerDocument().createElement(
				CMCustomCommandAccessor.XML_ELEMENT_ARGUMENTS);
			element.appendChild(argumentsElement);
			if (args != null) {
				Iterator argsIterator = args.iterator();
				while (argsIterator.hasNext()) {
					Element argumentElement = argumentsElement.getOwnerDocument().createElement(
						CMCustomCommandAccessor.XML_ELEMENT_ARGUMENT);
					XMLAPIEncoder.encodeObject(argsIterator.next(), argumentElement);
					argumentsElement.appendChild(argumentElement);
				}
			}
	}

	private String getStreamLocationUrlString(final String path) {
		// Keeps everything before the first "/xml" in the server URL, then adds the path and
		// "/customCommand"; e.g. base + "/xml/rpc" with path "/stream/7" gives base +
		// "/stream/7/customCommand". With no "/xml" in the server URL, indexOf returns -1 and
		// substring throws StringIndexOutOfBoundsException.
		String serverUrl = client.getServerUrl().toString();
		int xmlPathStart = serverUrl.indexOf("/xml");
		StringBuffer urlString = new StringBuffer();
		urlString
			.append(serverUrl.substring(0, xmlPathStart))
			.append(path)
			.append("/")
			.append(getXMLName());
		return urlString.toString();
	}

	/**
	 * Any failure building the URL, connecting or opening the stream becomes an unchecked
	 * RuntimeException carrying only the original exception's text, not the exception itself. The
	 * returned reader wraps the open stream, so the caller must close it.
	 */
	private Reader getStreamObjectReader(final String urlString) {
		_log.debug(urlString);
		InputStream stream;
		try {
			URL url = new URL(urlString);
			URLConnection cmConnection = url.openConnection();
			cmConnection.connect();
			stream = cmConnection.getInputStream();
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		} 
		try {
			return new InputStreamReader(stream, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new InternalError(
					"This cannot happen as UTF-8 is always supported: "
							+ e.getMessage());
		}
	}

	/**
	 * Executes a given classic custom command.
	 * @param customCommand The <code>CMClassicCustomCommand</code> to be executed.
	 * @param args The arguments to be passed to the command as a list.
	 * @return A <code>Reader</code> for reading the output of the command from.
	 * @throws LocalizableException if executing the command fails.
	 */
	public Reader executeAsynchronously(final CMClassicCustomCommand customCommand, final List args)
		throws LocalizableException
	{
		_log.debug(new StringBuffer()
			.append("executing classic custom command '")
			.append(customCommand.getName())
			.append("' with arguments '")
			.append(args).append("'").toString());
		// Each call builds its own payload from the inherited configuration, so calls share no
		// request state.
		XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
		// false leaves out the isSynchronous marker, and the reply is read as a stream path.
		Element requestElement = buildRequestForExecuteCommand(payload, customCommand.getName(), false);
		addXMLElementArgumentsForExecuteCommand(requestElement, args);
		return processAsynchronousExecutePayload(payload);
	}

	/**
	 * Executes a given wizard custom command.
	 *
	 * @param customCommand The <code>CMWizardCustomCommand</code> to be executed.
	 * @param args The arguments to be passed to the command as a list.
	 * @return The output of the wizard command.
	 * @throws LocalizableException if executing the command fails.
	 */
	public String executeSynchronously(final CMWizardCustomCommand customCommand, final List args)
		throws LocalizableException
	{
		_log.debug(new StringBuffer()
			.append("executing wizard custom command '")
			.append(customCommand.getName())
			.append("' with arguments '")
			.append(args).append("'").toString());
		XMLAPIRequestPayload payload = new XMLAPIRequestPayload(getConfig());
		// true adds the isSynchronous marker, and the reply is read as the output text itself.
		Element requestElement = buildRequestForExecuteCommand(payload, customCommand.getName(), true);
		addXMLElementArgumentsForExecuteCommand(requestElement, args);
		return processSynchronousExecutePayload(payload);
	}

	/**
	 * The "customCommand-execute" child of the response code is decoded as a path and turned into
	 * a stream URL; the command output comes from that stream, not from this response.
	 */
	private Reader processAsynchronousExecutePayload(final XMLAPIRequestPayload payload)
	throws LocalizableException {
		XMLAPIResponsePayload response = performRemoteAction(payload);
		XMLAPICode code = getCodeElementFromResponse(response);
		Element codeElement = code.getCodeElementClone();
		Element ticketElement = XMLAPIUtils.getExistingChild(
			codeElement,
			getXMLName() + "-" + CMCustomCommandAccessor.XML_CMD_EXECUTE);
		String streamUri = XMLAPIDecoder.decodeString(ticketElement);
		return getStreamObjectReader(getStreamLocationUrlString(streamUri));
	}

	private String processSynchronousExecutePayload(final XMLAPIRequestPayload payload)
	throws LocalizableException {
		XMLAPIResponsePayload response = performRemoteAction(payload);
		XMLAPICode code = getCodeElementFromResponse(response);
		Element codeElement = code.getCodeElementClone();
		// Same child name as the asynchronous case, but its decoded text is returned directly as
		// the command output.
		Element outputElement =
			XMLAPIUtils.getExistingChild(
					codeElement,
					getXMLName()
							+ "-"
							+ CMCustomCommandAccessor.XML_CMD_EXECUTE);
		return XMLAPIDecoder.decodeString(outputElement);
	}

}
