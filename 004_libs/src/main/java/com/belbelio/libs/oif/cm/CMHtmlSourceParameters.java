/*
 * Holds an object URL and a link URL, both set once in the constructor and read back through
 * getters.
 */
package com.belbelio.libs.oif.cm;

public class CMHtmlSourceParameters {
    private final String _objectUrl;
    private final String _linkUrl;

    public CMHtmlSourceParameters(String objectUrl, String linkUrl) {
        _objectUrl = objectUrl;
        _linkUrl = linkUrl;
    }

    public String getObjectUrl() {
        return _objectUrl;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }
}
