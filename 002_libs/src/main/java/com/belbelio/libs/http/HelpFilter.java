/*
 * Builds help links from the context path plus /doc with an optional context query parameter, and
 * takes that same request parameter as the key for looking up the redirect target.
 */
package com.belbelio.libs.http;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

public abstract class HelpFilter extends AbstractRedirectFilter {

	public static final String FILTER_MAPPING = "/doc";

	public static final String HELP_CONTEXT = "context";

	public static final URI getOnlineHelpUrl(HttpServletRequest request, String helpContext) {
        try {
        	String url = request.getContextPath() + FILTER_MAPPING;
        	url = addHelpContext(helpContext, url);
        	return new URI(url);
        }
        catch (URISyntaxException e) {
            return null;
        }
	}

	protected static String addHelpContext(String helpContext, String url) {
		if (helpContext != null) {
        	// For example, context "guide" on context path /app gives /app/doc?context=guide; the
        	// value is appended as given.
        	url += "?" + HELP_CONTEXT + "=" + helpContext;
        }
		return url;
	}

    protected String getRedirectKey(HttpServletRequest request) {
    	return getHelpContext(request);
    }

	protected final String getHelpContext(HttpServletRequest request) {
		return request.getParameter(HELP_CONTEXT);
	}

}
