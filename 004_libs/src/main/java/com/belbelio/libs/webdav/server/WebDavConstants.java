/*
 * Shared constants for a WebDAV server: extra HTTP status codes, the prefix and element names for
 * multistatus XML, property names, request headers and configuration keys.
 */
package com.belbelio.libs.webdav.server;

public interface WebDavConstants {

    public static final int SC_MULTI_STATUS = 207;
    public static final int SC_UNPROCESSABLE_ENTITY = 422;
    
    /**
     * The value is a short element prefix, not the DAV: namespace URI itself.
     */
    public static final String XML_DAV_NAMESPACE = "D";

    public static final String XML_MULTISTATUS = "multistatus";
    public static final String XML_HREF = "href";
    public static final String XML_PROPSTAT = "propstat";
    public static final String XML_PROP = "prop";
    public static final String XML_RESPONSE = "response";
    public static final String XML_STATUS = "status";
    public static final String XML_RESPONSEDESCRIPTION = "responsedescription";
    public static final String XML_ALLPROP = "allprop";
    public static final String XML_PROPFIND = "propfind";

    /**
     * WebDAV property names; those starting with get mirror HTTP headers such as Content-Length
     * and Last-Modified.
     */
    public static final String XML_CREATION_DATE = "creationdate";
    public static final String XML_DISPLAY_NAME = "displayname";
    public static final String XML_CONTENT_LENGTH = "getcontentlength";
    public static final String XML_LAST_MODIFIED = "getlastmodified";
    public static final String XML_RESOURCE_TYPE = "resourcetype";
    public static final String XML_COLLECTION = "collection";

    /**
     * Full status line, as a WebDAV status element carries it, not just the numeric code.
     */
    public static final String STATUS_OK_TEXT = "HTTP/1.1 200 OK";

    public static final String KEY_WEBDAV_REALM = "webDavAuthRealm";
    
    /**
     * Depth limits how far a request such as PROPFIND descends (0, 1 or infinity), and Destination
     * names the target URI of COPY and MOVE.
     */
    public static final String HEADER_DEPTH = "Depth";
    public static final String HEADER_DESTINATION = "Destination";
    
    public static final String KEY_APP_LOG_LEVEL =
            "com.belbelio.cm.htmlgui.logLevel";
    
}
