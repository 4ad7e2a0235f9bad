/*
 * An object query over entity "obj" that marks its XML as a simple query and records the error of
 * its last execution. Its element constructor drops the queryType value read into the parameter
 * map, so buildXml, which adds its own queryType element, does not write it twice.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.xml.ParseException;
import com.belbelio.libs.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SimpleObjectQuery extends MapQuery implements ObjectQuery {

	public static final String QUERY_TYPE_SIMPLE = "simple";
	
	private LocalizedString _lastError;
	
	public SimpleObjectQuery() {
		super("obj");
	}
	
	public SimpleObjectQuery(String key, String value) {
		super("obj", key, value);
	}

	public SimpleObjectQuery(Element element) throws ParseException {
		super(element);
		remove("queryType");
	}

	public void buildXml(Element parent) {
		super.buildXml(parent);
		Element queryElement;
		try {
			// Looks up the query element that super.buildXml has just appended to the same parent.
			queryElement = XmlUtil.getExistingChild(parent, QUERY_ELEMENT_NAME);
		} catch (ParseException e1) {
			RuntimeException e2 = new RuntimeException("The superclass did not create a <query> element. This should" +
					"never happen.");
			e2.initCause(e1);
			throw e2;
		}
		// the queryType element should be one of the first:
		Element firstChild = XmlUtil.getFirstElementChild(queryElement);

		Document doc = parent.getOwnerDocument();
		Element typeElement = doc.createElement("queryType");
		typeElement.appendChild(doc.createTextNode(QUERY_TYPE_SIMPLE));

		// queryType goes in front of the first element child, or is appended if there is none.
		if (firstChild == null) {
			queryElement.appendChild(typeElement);
		}
		else {
			queryElement.insertBefore(typeElement, firstChild);
		}
	}

	public LocalizedString getLastError() {
		return _lastError;
	}
	
	public void setLastError(LocalizedString description) {
		_lastError = description;
	}
	
	/**
	 * Success means no error has been recorded through setLastError.
	 */
	public boolean wasLastExecSuccessful() {
		return _lastError == null;
	}
}
