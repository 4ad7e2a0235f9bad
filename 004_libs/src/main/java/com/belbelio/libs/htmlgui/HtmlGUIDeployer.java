package com.belbelio.libs.htmlgui;

import java.util.HashMap;
import java.util.Locale;

/**
 * An instance of this class knows how to customize the <a href="HtmlGUIServlet.html">servlet</a>.
 * Such a deployer is registered with the
 * <a href="HtmlGUIInitializer.html">initializer</a> class <i>HtmlGUIInitializer</i>.
 */
public interface HtmlGUIDeployer {
	
	// for accessing the URLs of the content pages -------------------------------------------------
	
	/**
	 * @return  String  The name of the authentication page. ({@link StatelessPage#getName()
	 *                  content page})
	 * @see StatelessPage#getName()
	 */
	public String getAuthenticationPage();
	
	/**
	 * @return  String  The name of the fatal error page. ({@link StatelessPage#getName()
	 *                  content page})
	 * @see StatelessPage#getName()
	 * @see FatalErrorException
	 */
	public String getFatalErrorPage();
	
	/**
	 * @return  String  The name of the internal error page. ({@link StatelessPage#getName()
	 *                  content page})
	 * @see StatelessPage#getName()
	 * @see InternalErrorException
	 */
	public String getInternalErrorPage();
	
	/**
	 * @return  String  The name of the start page. ({@link StatelessPage#getName() content
	 *                  page})
	 * @see StatelessPage#getName()
	 */
	public String getStartPage();
	
	// for showing the copyright message of the application ----------------------------------------
	
	/**
	 * Returns an HTML fragment which is incorporated into a page. It must be prepared for
	 * including into an HTML page.
	 *
	 * @return  String  The copyright message for the specific language instance.
	 * @param language  The specific language.
	 */
	public String getCopyrightMessageAsHTML(Locale language);
	
	// for the HTML title of the content page ------------------------------------------------------
	
	/**
	 * @return  String  The name of the application.
	 */
	public String getApplicationName();
	
	/**
	 * Creates the system info object from the given configuration.
	 */
	public SystemInfo createSystemInfo(final HashMap systemInfoConfig)
		throws FatalErrorException;
	
}
