package com.belbelio.libs.htmlgui;

/**
 * Thrown to redirect the current request to another URL.
 */
public class RedirectException extends Exception {

    /**
     * The URL to which to redirect.
     */
    private HTTPURL redirectURL;

    /**
     * Session ID handling - true by default.
     */
    private boolean wantSessionIdInURL;

    /**
     * RedirectException constructor.
     *
     * @param url HTTP URL to redirect the request to
     */
    public RedirectException(HTTPURL url) {
    	// By default a session ID is desired.
        this(url, true);
    }

    /**
     * RedirectException constructor.
     *
     * @param url HTTP URL to redirect the request to
     * @param wantSessionIdInURL flag indicating whether session ID is
     * needed in the redirect URL
     */
    public RedirectException(HTTPURL url, boolean wantSessionIdInURL) {
		// The URL is kept by reference and is not checked for null. MicrotranPage throws this as
		// the only exit of its redirect methods.
		redirectURL = url;
		this.wantSessionIdInURL = wantSessionIdInURL;
	}

    /**
     * Get the URL to which to redirect.
     *
     * @return HTTPURL redirect URL to send back to the client
     */
    public HTTPURL getRedirectURL() {
        return redirectURL;
    }

    /**
     * Get whether to use session IDs in URLs or not.
     *
     * @return boolean flag indicating whether session ID is
     * needed in the redirect URL
     */
    public boolean getWantSessionIdInURL() {
        // This is true unless the two-argument constructor was given false.
        return wantSessionIdInURL;
    }
}
