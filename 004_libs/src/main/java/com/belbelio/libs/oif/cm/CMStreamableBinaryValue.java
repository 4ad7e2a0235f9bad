/*
 * Represents a binary attribute value of a CM content whose bytes only move through streams;
 * getEditableValue and setValue both throw. uploadValue posts the data to a streaming server and
 * keeps the returned id in _ticketId. downloadValue reads back through that id, or from the CM by
 * content id and attribute name while no id is held. createXml writes that id with encoding
 * "stream", so uploadValue has to run before it.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.base64.Base64DecodeInputStream;
import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.jif.StreamingAccessor;
import com.belbelio.libs.jif.cm.CMContentAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedLocalizableException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class CMStreamableBinaryValue extends CMAbstractAttributeValue implements
		StreamableBinary {

	/**
	 * Supplies the server URL whose host and port locate the streaming server, and the connection
	 * used by CMContentAccessor.
	 */
	private final XMLAPIClient _client;

	/**
	 * Null until uploadValue succeeds; after that, downloadValue and createXml use it instead of
	 * the value stored in the CM.
	 */
	private String _ticketId = null;

	CMStreamableBinaryValue(String name, boolean isInternalAttribute, XMLAPIClient client,
			CMContent content) {
		super(name, isInternalAttribute, content);
		_client = client;
	}

	public String getTicketId() {
		return _ticketId;
	}

	public Object getEditableValue() throws IllegalStateException {
		throw new IllegalStateException("Use getInputStream() instead to retrieve the value.");
	}

	public Object getDisplayValue() {
		// Only the attribute named "blob" shows a length, read from the content; any other name
		// gets a message without one.
		if (getName().equals("blob")) {
			return new LocalizedMessage("stream_display_binary_with_length",
					"com.belbelio.libs.oif.cm.Attributes", new Object[] { new Long(getContent().getBlobLength())});
		} else {
			return new LocalizedMessage("stream_display_binary", "com.belbelio.libs.oif.cm.Attributes");
		}
	}

	public boolean containsMarkup() {
		return false;
	}

	protected final XMLAPIClient getClient() {
		return _client;
	}

	public void setValue(Object value) throws IllegalArgumentException, IllegalStateException {
		throw new IllegalStateException("Use getOutputStream() instead to manipulate the value.");
	}

	public Element createXml(Node parent) {
		ensureValidity();
		ensureIsModifiable();
		// With assertions enabled, calling createXml before uploadValue fails here.
		assert _ticketId != null;

		Document doc = parent.getOwnerDocument();
		Element element = doc.createElement(getName());
		parent.appendChild(element);
		XMLAPIEncoder.encodeString(_ticketId, element);
		// The element text is the id from postBlob, not the data, and the "stream" encoding
		// attribute marks it so.
		XMLAPIUtils.addAttribute(element, "encoding", "stream");
		return element;
	}

	public String toString() {
		return super.toString() + "(contentId=" + getContent().id + ")";
	}

	public InputStream downloadValue() throws IOException, OifException {
		ensureValidity();
		Object value;
		InputStream is;
		try {
			// get the content object
			if (_ticketId != null) { // is there an open ticket?
				URL url = _client.getHttpClient().getServerUrl();
				// Same host and port as the XMLAPI server URL; for a URL without an explicit port,
				// getPort returns -1.
				StreamingAccessor accessor = new StreamingAccessor(url.getHost(), url.getPort());
				value = accessor.fetchBlob(_ticketId);
			} else { // no ticket -> get value from cm
				CMContentAccessor accessor = new CMContentAccessor(_client);
				value = accessor.get(getContent().getId(), getName());
			}
			// A String is taken as base64 text and decoded while it is read, a byte array is
			// wrapped, and a stream is returned as is; any other type throws
			// IllegalArgumentException.
			if (value instanceof String) {
				is = new Base64DecodeInputStream(new StringReader((String) value));
			} else if (value instanceof byte[]) {
				is = new ByteArrayInputStream((byte[]) value);
			} else if (value instanceof InputStream) {
				is = (InputStream) value;
			} else {
				throw new IllegalArgumentException("Unsupported value of type '"
						+ value.getClass().getName() + "'.");
			}
		} catch (LocalizableException e) {
			// LocalizableException from either accessor or the client surfaces as
			// WrappedLocalizableException.
			throw new WrappedLocalizableException(e);
		}
		assert is != null;
		return is;
	}

	public void uploadValue(InputStream data) throws IOException, OifException {
		ensureValidity();
		ensureIsModifiable();
		try {
			// Each call posts the whole stream and replaces any earlier _ticketId with the new
			// one; this method does not close data itself.
			URL url = _client.getHttpClient().getServerUrl();
			StreamingAccessor accessor = new StreamingAccessor(url.getHost(), url.getPort());
			_ticketId = accessor.postBlob(data);
		} catch (LocalizableException e) {
			throw new WrappedLocalizableException(e);
		}
		assert _ticketId != null;
	}
}
