/*
 * Declares the names used for link objects over the XML API, as an interface that holds only
 * constants: the element name, property keys, keys for the parts of a link, scheme values, command
 * names and XML attribute names. A class that implements it sees these names unqualified, together
 * with those of CMConstants, which it extends.
 */
package com.belbelio.libs.jif.cm;

public interface CMLinkAccessor extends CMConstants {
    
    /**
     * XML_ELEMENT_LINK and KEY_LINK share the value "link".
     */
    public static final String XML_ELEMENT_LINK = "link";
    public static final String KEY_ATTRIBUTE_NAME = "attributeName";
    public static final String KEY_CAN_HAVE_ANCHOR = "canHaveAnchor";
    public static final String KEY_CAN_HAVE_TARGET = "canHaveTarget";
    public static final String KEY_DESTINATION = "destination";
    public static final String KEY_DESTINATION_URL = "destinationUrl";
    public static final String KEY_DISPLAY_TITLE = "displayTitle";
    public static final String KEY_EXPECTED_PATH = "expectedPath";
    public static final String KEY_GET_KEYS = "getKeys";
    public static final String KEY_ID = "id";
    public static final String KEY_IS_COMPLETE = "isComplete";
    public static final String KEY_IS_EXTERNAL_LINK = "isExternalLink";
    public static final String KEY_IS_FREE_LINK = "isFreeLink";
    public static final String KEY_IS_INCLUDE_LINK = "isIncludeLink";
    public static final String KEY_IS_INLINE_REFERENCE_LINK = "isInlineReferenceLink";
    public static final String KEY_IS_CONTEXT_LINK = "isContextLink";
    public static final String KEY_IS_DYNAMIC_LINK = "isDynamicLink";
    public static final String KEY_IS_LINK_FROM_COMMITTED_CONTENT = "isLinkFromCommittedContent";
    public static final String KEY_IS_LINK_FROM_EDITED_CONTENT = "isLinkFromEditedContent";
    public static final String KEY_IS_LINK_FROM_RELEASED_CONTENT = "isLinkFromReleasedContent";
    public static final String KEY_IS_RELATED_LINK = "isRelatedLink";
    public static final String KEY_IS_WRITEABLE = "isWritable";
    public static final String KEY_SET_KEYS = "setKeys";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_SOURCE_CONTENT = "sourceContent";
    public static final String KEY_SOURCE_TAG_ATTRIBUTE = "sourcetagAttribute";
    public static final String KEY_SOURCE_TAG_NAME = "sourcetagName";
    public static final String KEY_TARGET = "target";
    public static final String KEY_TITLE = "title";

    public static final String KEY_LINK = "link";
    public static final String KEY_LINK_SCHEME = "linkScheme";
    public static final String KEY_LINK_PATH = "linkPath";
    public static final String KEY_LINK_ANCHOR = "linkAnchor";

    /**
     * "internal" is a prefix of both "internalid" and "internallink", so a prefix test would match
     * all three; comparisons must use the whole string.
     */
    public static final String SCHEME_INTERNAL_ID = "internalid";
    public static final String SCHEME_INTERNAL_LINK = "internallink";
    public static final String SCHEME_INTERNAL = "internal";
    public static final String SCHEME_EXTERNAL = "external";

    /**
     * Only the command names live here; no command logic is declared in this interface.
     */
    public static final String CMD_GET_SOURCES = "getSources";
    public static final String CMD_REPLACE = "replace";

    /**
     * Attribute names, kept apart from the KEY_ property names above.
     */
    public static final String XML_ATTRIBUTE_URL = "url";
    public static final String XML_ATTRIBUTE_REPLACEMENT_URL = "replacementUrl";
}
