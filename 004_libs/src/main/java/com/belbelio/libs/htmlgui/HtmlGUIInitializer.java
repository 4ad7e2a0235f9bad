package com.belbelio.libs.htmlgui;

/**
 * Holds the {@link HtmlGUIDeployer} that provides the deployment information
 * of the <i>htmlgui</i> package.
 */
public class HtmlGUIInitializer {
	
	// class variables -----------------------------------------------------------------------------
	
	private static HtmlGUIDeployer deployer = null;
	
	// public class methods ------------------------------------------------------------------------
	
	/**
	 * Registers an object of type <code>HtmlGUIDeployer</code> with the HtmlGUI package.  Thereby
	 * providing information about this deployment of the HtmlGUI package.
	 */
	public static void setDeployer(HtmlGUIDeployer newDeployer) { deployer = newDeployer; }
	
	/**
	 * Returns the registered deployer.
	 */
	public static HtmlGUIDeployer getDeployer() { return deployer; }
	
}
