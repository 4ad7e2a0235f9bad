/*
 * Shared string names for an XML format, made up of attribute names, the value constants grouped
 * under each attribute, and element names for list, dictionary and date content.
 */
package com.belbelio.libs.xmlapi;

public interface XMLAPIConstants {

	/**
	 * Attribute name; the TYPE_ constants that follow are listed as its values.
	 */
	public static final String XML_ATTRIBUTE_TYPE          = "type";
	public static final String TYPE_STRING                 = "string";
	public static final String TYPE_DATE                   = "date";
	public static final String TYPE_DICT                   = "dict";
	public static final String TYPE_LIST                   = "list";
	public static final String TYPE_BINARY                 = "binary";

	/**
	 * Attribute name; the ENCODING_ constants below are grouped as its values.
	 */
	public static final String XML_ATTRIBUTE_ENCODING      = "encoding";
	public static final String ENCODING_PLAIN              = "plain";
	public static final String ENCODING_BASE64             = "base64";
	public static final String ENCODING_STREAM             = "stream";

	/**
	 * Element names for items of list and dict content.
	 */
	public static final String XML_ELEMENT_LIST_ITEM       = "listitem";
	public static final String XML_ELEMENT_DICT_ITEM       = "dictitem";
	public static final String XML_ELEMENT_KEY             = "key";
	public static final String XML_ELEMENT_VALUE           = "value";

	/**
	 * Element names for date content, in ISO form or in user- or system-configured formats.
	 */
	public static final String XML_ELEMENT_ISO_DATE_TIME   = "isoDateTime";
	public static final String XML_ELEMENT_USER_CONFIG_FORMATTED_TIME = "userConfigFormattedTime";
	public static final String XML_ELEMENT_SYSTEM_CONFIG_FORMATTED_TIME = "systemConfigFormattedTime";
}
