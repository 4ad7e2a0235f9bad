package com.belbelio.libs.xmlapi;

/**
 * All configuration settings needed to parse a payload or to filter out some XMLAPIElements. This
 * class is a convenience-class to have all the information together in one object. There is no
 * synchronization with a ModuleConfig file or something like that.
 *
 */
public class XMLAPIConfig {

    /** A fixed string used as prefix for all elements */
    private String elementPrefix;

    /** The XMLAPI version. */
    private String serverVersion;

    /** An id string used to identify the sender. */
    private String senderId;

    /** Identification of the sender (computername etc). */
    private String senderName;

    /**
     * Creates a new XMLAPIConfig-object and sets all the settings.
     * @param elementPrefix the string used as prefix for element names
     * @param serverVersion the xmlapi version used
     * @param senderId an id string defining the sender
     * @param senderName the name (computername etc) of the sender
     */
    public XMLAPIConfig(final String elementPrefix, final String serverVersion,
                        final String senderId, final String senderName) {
        this.elementPrefix = elementPrefix;
        this.serverVersion = serverVersion;
        this.senderId = senderId;
        this.senderName = senderName;
    }

    /**
     * Returns the prefix for element names.
     */
    public String getElementPrefix() {
        return elementPrefix;
    }

    /**
     * Returns the version (not syntax) of the xmlapi used.
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Returns the id of the sender.
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * Returns a name (usually computername) that identifies the sender.
     */
    public String getSenderName() {
        return senderName;
    }

    /**
     * Helper method to represent a elementname together with the prefix (like
     * "cms-articles").
     *
     * @param elementName the element name
     * @return the prefixed fullName
     */
    public String getFullName(final String elementName) {
        // Only the element name is trimmed, so " articles " with prefix "cms" gives
        // "cms-articles"; a null prefix gives "null-articles", and a null name throws
        // NullPointerException.
        return elementPrefix + "-" + elementName.trim();
    }
}
