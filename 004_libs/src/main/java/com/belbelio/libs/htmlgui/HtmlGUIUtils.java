package com.belbelio.libs.htmlgui;

import java.security.InvalidParameterException;

import javax.servlet.http.HttpServletRequest;

import org.apache.ecs.html.Input;

/**
 * Contains some frequently used convenience methods.
 */
public class HtmlGUIUtils {
	
	// const. --------------------------------------------------------------------------------------
	
	private static final String IMAGES_PATH = "/images/";
	
	// public class methods ------------------------------------------------------------------------
	
	/**
	 * Creates an HTTPURL to a page which has <code>pageName</code> as its name, contains the given
	 * <code>pageAction</code> within an URL-paramter 'pageAction' and which is relative to the
	 * given request object.
	 *
	 * If <code>pageName</code> is <code>null</code> the current page is taken as the target
	 * page. As well <code>pageAction</code> could be <code>null</code> which results in a URL
	 * without the parameter 'pageAction'.
	 */
	public static final HTTPURL urlForPage(String pageName, String pageAction,
		HttpServletRequest request) {
		// The path always starts with the context path. A named page becomes context plus "/" plus
		// name; without a name the servlet path of the current request is reused.
		StringBuffer targetPage = new StringBuffer();
		targetPage.append(request.getContextPath());
		if (pageName != null) {
			targetPage.append("/");
			targetPage.append(pageName);
		}
		else {
			// The servlet path already begins with "/", so no separator is added in this branch.
			targetPage.append(request.getServletPath());
		}
		HTTPURL httpURL;
		try {
			httpURL = new HTTPURL(targetPage.toString());
		} catch (InvalidParameterException exception) {
			// The checked exception is rethrown as unchecked, so callers do not have to handle it.
			throw new RuntimeException(exception.toString());
		}
		if (pageAction != null) {
			// When pageAction is null the parameter is left out, so the current page is requested
			// without an action.
			httpURL.setValueForParameter("pageAction", pageAction);
		}
		return httpURL;
	}
	
	/**
	 * Creates an HTTPURL to a page which has the given
	 * <code>pageName</code> as its name and which is relative to the
	 * given request object.
	 *
	 * @see #urlForPage(String, String, HttpServletRequest)
	 */
	public static final HTTPURL urlForPage(String pageName, HttpServletRequest request) {
		return urlForPage(pageName, null, request);
	}
	
	/**
	 * Creates an HTTPURL to the current page which has
	 * <code>pageAction</code> contained within an URL-paramter
	 * 'pageAction'.
	 *
	 * @see #urlForPage(String, String, HttpServletRequest)
	 */
	public static final HTTPURL urlForCurrentPage(String pageAction,
		HttpServletRequest request) {
		return urlForPage(null, pageAction, request);
	}
	
	/**
	 * Creates an HTTPURL to the current page.
	 *
	 * @see #urlForPage(String, String, HttpServletRequest)
	 */
	public static final HTTPURL urlForCurrentPage(HttpServletRequest request) {
		return urlForPage(null, null, request);
	}

	/**
	 * Convenience method to return the context url of the application. 
	 */
	public static final HTTPURL contextUrl(HttpServletRequest request) {
		// The resulting URL holds only the context path, for example "/app", with no servlet path
		// or query.
		StringBuffer targetPage = new StringBuffer();
		targetPage.append(request.getContextPath());
		HTTPURL buildURL = null;
		try {
			buildURL = new HTTPURL(targetPage.toString());
		} catch (InvalidParameterException exception) {
			throw new RuntimeException(exception.toString());
		}
		return buildURL;
	}
	
	/**
	 * @see #urlForPage(String, HttpServletRequest)
	 */
	public static final HTTPURL baseUrlForPage(String pageName, HttpServletRequest request) {
		HTTPURL urlToPage = urlForPage(pageName, request);
		// The query and the reference are cleared so the result holds just the page path, even if
		// pageAction was set.
		urlToPage.setQueryString(null);
		urlToPage.setRef(null);
		return urlToPage;
	}
	
	/**
	 * Creates an HTTPURL to the current page.
	 *
	 * @see #baseUrlForPage(String, HttpServletRequest)
	 */
	public static final HTTPURL baseUrlForCurrentPage(HttpServletRequest request) {
		return baseUrlForPage(null, request);
	}
	
	/**
	 * Calculates and returns an <code>HTTPURL</code> to an image specified by <code>fileName</code> within the images directory of the application.  It uses the request URI as the base URL for building the URL.
	 * <p>
	 * This method should be used instead of constructing the path to the image by hand to avoid
	 * broken image links if the web context is renamed.
	 */
	public static HTTPURL getImageURL(String fileName, HttpServletRequest request) {
		// The request URI is only used to start a URL object; its path is replaced below and its
		// query and reference are cleared.
		StringBuffer buffer = new StringBuffer(request.getRequestURI());
		String targetPage = buffer.toString();
		HTTPURL url = new HTTPURL(targetPage);
		// Example: context "/app" and fileName "x.gif" give "/app/images/x.gif". fileName is
		// inserted unchanged.
		url.setPath(request.getContextPath() + IMAGES_PATH + fileName);
		url.setQueryString(null);
		url.setRef(null);
		return url;
	}
	
	/**
	 * Returns an HTML-submit button that has <code>name</code> as its
	 * name and id and <code>label</code> as it's caption.
	 */
	public static String getSubmitButtonAsHTML(String name, String label) {
		// "SUBMIT" sets the input type; name and label are the name and the caption.
		Input submitButton = new Input("SUBMIT", name, label);
		// Sometimes it would be helpful to get a reference to the button in JS
		submitButton.setID(name);
		return submitButton.toString();
	}
	
	/**
	 * Returns an HTML-image-submit-button element as html as 
	 * string.
	 * It has <code>imageName</code> as it's name and
	 * links to <code>imageUrl</code> as it's <code>src</code>.
	 *
	 * @param imageName  The name of the button.
	 * @param imageUrl   The URL to the image.
	 * @param altText    e.g. german "Bild wird geladen ..." (see image-tag alt or 
	 *						     image-button alt)
	 */
	public static String getImageSubmitButtonAsHTML(
		String imageName, HTTPURL imageUrl, String altText) {
		
		Input submitBtn = new Input();
		
		submitBtn.setType("IMAGE");
		submitBtn.setName(imageName);
		// Border 0 keeps the image button from being drawn with a frame.
		submitBtn.setBorder(0);
		submitBtn.setSrc(imageUrl.toString());
		// The alt attribute is left off completely when altText is null.
		if (altText != null) {
			submitBtn.setAlt(altText);
		}
		
		return submitBtn.toString();
	}
	
}
