package com.belbelio.libs.html;

import java.util.Iterator;
import java.util.Map;

/**
 * The base implementation for rendering object into HTML.
 */
public class ObjectTool {

	/**
	 * When true, params are closed with "/>" so the output is well-formed XHTML. Otherwise ">" is
	 * used, as in HTML.
	 */
	private final boolean _renderXML;
	
	public ObjectTool(boolean renderXML) {
		_renderXML = renderXML;
	}
	
	/**
	 * base for every code that contains a java object (applet, plugin, ...)
	 * @return HTML
	 */
	public String getObject(String _classId, String _type, Map _attributes, Map _params, String _alternative) {
		StringBuffer codeBase = new StringBuffer();
		codeBase.append("<object");
		// Null values are skipped by renderAttribute, so a null type or classid adds nothing to
		// the tag.
		codeBase.append(renderAttribute("type", _type));
		codeBase.append(renderAttribute("classid", _classId));
		// Both keys and values must be Strings, otherwise a ClassCastException is thrown.
		for (Iterator i = _attributes.entrySet().iterator(); i.hasNext();) {
			Map.Entry param = (Map.Entry) i.next();
			codeBase.append(renderAttribute((String) param.getKey(), (String) param.getValue()));
		}
		codeBase.append(">");
		
		for (Iterator i = _params.entrySet().iterator(); i.hasNext();) {
			Map.Entry param = (Map.Entry) i.next();
			codeBase.append(renderParam(param.getKey(), param.getValue()));
		}

		// The fallback content is inserted without escaping. A null value is appended as the text
		// "null".
		codeBase.append(_alternative);
		codeBase.append("</object>");
		
		return codeBase.toString();
	}

	/**
	 * get the value definition out of a parameter
	 * @param key
	 * @param value
	 * @return parameter definiton
	 */
	protected String renderParam(Object key, Object value) {
		// A null value drops the whole param, for example an unset archive. A null key with a
		// non-null value still renders.
		if (null == value) {
			return "";
		}
		
		return "<param" +
				renderAttribute("name", (String)key) + 
				renderAttribute("value", (String)value) +
				(_renderXML ? "/>" : ">");
	}
	
	/**
	 * get the value definition out of a attribute
	 * @param key
	 * @param value
	 * @return attribute definition
	 */
	protected String renderAttribute(String key, String value) {
		if (null == value) {
			return "";
		}
		// For example, key "width" and value 10"x produce ` width="10&quot;x"`.
		return " " + key + "=\"" + quote(value) + "\"";
	}
	
	private String quote(String raw) {
		// Only double quotes are escaped. Ampersands and angle brackets pass through unchanged.
		return raw.replaceAll("\"", "&quot;");
	}
}
