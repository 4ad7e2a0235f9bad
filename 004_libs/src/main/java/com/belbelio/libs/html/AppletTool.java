package com.belbelio.libs.html;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tool for rendering the necessary HTML code for an applet.
 * Creates code that is understood by IE5, IE7 and Firefox.
 */
public class AppletTool extends ObjectTool {

	/**
	 * Class id of the Java plugin, used as "clsid:" plus this value in the Internet Explorer
	 * object tag.
	 */
	private final String _jreClassId;
	private final String _jreCodebase;

	public AppletTool(boolean renderXML, String jreClassId, String jreCodebase) {
		super(renderXML);
		_jreClassId = jreClassId;
		_jreCodebase = jreCodebase;
	}

	/**
	 * renders applet HTML code
	 * @param _code the name of the applet class
	 * @param _codebase the base for all class loading
	 * @param _archive the archive with application classes
	 * @param _params all applet parameters (exluding JAVA_CODEBASE)
	 * @param _width the width of the applet
	 * @param _height the height of the applet
	 * @param _alternative the content shown if the applet cannot be displayed
	 * @return HTML
	 */
	public String getApplet(String _code, String _codebase, String _archive, Map _params,
			String _width, String _height, String _alternative) {

		// A LinkedHashMap keeps insertion order, so the attributes are rendered in the order they
		// are put here.
		Map attributes = new LinkedHashMap();
		attributes.put("codebase", _codebase);
		attributes.put("archive", _archive);
		attributes.put("width", _width);
		attributes.put("height", _height);

		Map params = new LinkedHashMap();
		// JAVA_CODEBASE comes first, but a caller entry with the same key replaces it through
		// putAll.
		params.put("JAVA_CODEBASE", _codebase);
		params.putAll(_params);

	  // The inner object uses the MIME type with a "java:" classid. This form is for browsers
	  // other than older Internet Explorer.
	  String firefoxParams = getObject("java:" + _code + ".class", "application/x-java-applet;jpi-version=1.4", attributes,
				params, _alternative);

  	// IE7 container is marked as usual. Content is marked for lower IEs
		String alternativeParams = "<!--[if gte IE 7]> <!-->" + firefoxParams + "<!--<![endif]-->" +
				"<!--[if lt IE 7]>" + _alternative + "<![endif]-->";

		// IE container is marked as usual. Content is clear Java activation
		attributes.put("codebase", _jreCodebase);
		// The outer object downloads the plugin from the JRE codebase. The archive, codebase and
		// code are passed as params instead.
		attributes.remove("archive");
		params = new LinkedHashMap();
		params.put("codebase", _codebase);
		params.put("archive", _archive);
		params.put("code", _code);
		params.putAll(_params);
		// The result nests the objects. The outer one is the plugin activation for Internet
		// Explorer, and its fallback content holds the conditional-comment markup.
		return getObject("clsid:" + _jreClassId, null, attributes, params, alternativeParams);
	}

}
