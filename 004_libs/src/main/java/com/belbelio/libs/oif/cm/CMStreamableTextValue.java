/*
 * Represents a text attribute value that works in one of two modes, fixed at construction. Outside
 * streaming mode it behaves like its string-based parent, and downloadValue and uploadValue turn
 * the held string into a Reader and back. In streaming mode the plain string accessors throw, and
 * uploadValue posts the text to a streaming server and keeps the returned id. In that mode
 * downloadValue, getDisplayValue and createXml go through that id or, without one, fetch the value
 * from the CM by content id and attribute name.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.fileutil.CopyShop;
import com.belbelio.libs.jif.StreamingAccessor;
import com.belbelio.libs.jif.cm.CMContentAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedLocalizableException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class CMStreamableTextValue extends CMStringBasedValue implements
		StreamableText {

	/**
	 * May be null only outside streaming mode; the constructor enforces this.
	 */
	private final XMLAPIClient _client;

	/**
	 * Chooses, for each accessor, between the in-memory path and the streaming path.
	 */
	private final boolean _inStreamingMode;

	/**
	 * Set only by an upload in streaming mode; getTicketId refuses to return it in the other mode.
	 */
	private String _ticketId = null;

	CMStreamableTextValue(String name, String value, String displayValue, boolean isInternalAttribute,
			XMLAPIClient client, CMContent content, boolean inStreamingMode) {
		super(name, value, displayValue, isInternalAttribute, content);
		// Streaming mode needs the client both for the server URL and for CMContentAccessor, so a
		// missing client fails here rather than at the first download.
		if (inStreamingMode && client == null) {
			throw new IllegalArgumentException("You must supply a XMLAPI client when using streaming mode.");
		}
		_client = client;
		_inStreamingMode = inStreamingMode;
	}

	public String getTicketId() {
		if (!_inStreamingMode) {
			throw new IllegalStateException("The ticket id is valid in streaming mode only!");
		}
		return _ticketId;
	}

	public boolean inStreamingMode() {
		return _inStreamingMode;
	}

	protected final XMLAPIClient getClient() {
		return _client;
	}

	public Object getEditableValue() throws IllegalStateException {
		if (_inStreamingMode) {
			throw new IllegalStateException("Use downloadValue() or downloadValueAsString() instead "
					+ "to retrieve the value.");
		} else {
			return super.getEditableValue();
		}
	}

	public Object getDisplayValue() {
		if (_inStreamingMode) {
			// In streaming mode the display value is the whole text, downloaded and copied into
			// memory on every call. IOException and OifException come out as RuntimeException
			// because this method declares no checked exceptions.
			try {
				Reader in = downloadValue();
				Writer out = new StringWriter();
				CopyShop.copy(in, out);
				in.close();
				out.close();
				return out.toString();
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			} catch (OifException ex) {
				throw new RuntimeException(ex);
			}
		} else {
			return super.getDisplayValue();
		}
	}

	public void setValue(Object value) throws IllegalArgumentException, IllegalStateException {
		if (_inStreamingMode) {
			throw new IllegalStateException("Use uploadValue() instead to manipulate the value.");
		} else {
			super.setValue(value);
		}
	}

	public Element createXml(Node parent) {
		ensureValidity();
		ensureIsModifiable();
		Document doc = parent.getOwnerDocument();
		String name = getName();
		assert name != null;
		Element element = doc.createElement(name);
		parent.appendChild(element);
		if (_inStreamingMode) {
			// only encode the ticket when a ticket id is present
			if (_ticketId != null) {
				XMLAPIEncoder.encodeString(_ticketId, element);
				XMLAPIUtils.addAttribute(element, "encoding", "stream");
			}
		} else {
			// Outside streaming mode the held string becomes the element text; the CMStringValue
			// and CMTextValue constructors require it to be non-null.
			String value = (String) super.getEditableValue();
			assert value != null;
			XMLAPIEncoder.encodeString(value, element);
		}
		return element;
	}

	public Reader downloadValue() throws IOException, OifException {
		ensureValidity();
		Reader reader;
		if (_inStreamingMode) {
			try {

				Object value;
				// An id from an earlier upload takes precedence over the value stored in the CM.
				if (_ticketId != null) { // is there an open ticket?
					URL url = _client.getHttpClient().getServerUrl();
					StreamingAccessor accessor = new StreamingAccessor(url.getHost(), url.getPort());
					value = accessor.fetchBlob(_ticketId);
				} else { // no ticket -> get value from cm
					CMContentAccessor accessor = new CMContentAccessor(_client);
					value = accessor.get(getContent().getId(), getName());
				}
				// A String is used as is (unlike the binary value, it is not base64-decoded), a
				// Reader is returned directly, and an InputStream is decoded as UTF-8. Any other
				// type fails with a message that names the content and either the id or the
				// attribute name.
				if (value instanceof String) {
					reader = new StringReader((String) value);
				} else if (value instanceof Reader) {
					reader = (Reader) value;
				} else if (value instanceof InputStream) {
					reader = new InputStreamReader((InputStream) value, "UTF-8");
				} else {
					throw new IllegalArgumentException("Unsupported value of type '"
							+ value.getClass().getName() + "' for content " + getContent().getId()
							+ ((_ticketId != null)
							? (" and ticket " + _ticketId)
							: (" and get-key '" + getName() + "'")) + ".");
				}
			} catch (LocalizableException ex) {
				throw new WrappedLocalizableException(ex);
			}
		} else {
			// Outside streaming mode the in-memory string is served; getEditableValue delegates to
			// the parent here because the mode check passes.
			String value = (String) getEditableValue();
			assert value != null;
			reader = new StringReader(value);
		}
		return reader;
	}

	public void uploadValue(Reader value) throws IOException, OifException {
		ensureValidity();
		ensureIsModifiable();
		// In streaming mode only the returned id is kept; the in-memory string is left unchanged.
		if (_inStreamingMode) {
			try {
				URL url = _client.getHttpClient().getServerUrl();
				StreamingAccessor accessor = new StreamingAccessor(url.getHost(), url.getPort());
				_ticketId = accessor.postBlob(value);
			} catch (LocalizableException ex) {
				throw new WrappedLocalizableException(ex);
			}
		} else {
			// The whole Reader is copied into memory and closed, then stored through the parent's
			// setValue, which also clears the display value. Calling super skips this class's mode
			// check and the subclasses' null check.
			Writer out = new StringWriter();
			CopyShop.copy(value, out);
			value.close();
			out.close();
			super.setValue(out.toString());
			_ticketId = null;
		}
	}
}
