package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.xml.ElementNotFoundException;
import com.belbelio.libs.xml.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class reads all themes at start up and stores them as a global. Further
 * it also stores the fallback theme definition.
 *
 */
public class ThemeManager {

    private static Log _log = LogFactory.getLog(ThemeManager.class);
	private static final String XML_STYLE = "guiStyle";
	private static final String INDEX_FILE_NAME = "index.xml";
	private static final String XML_THEME = "theme";
	private static final String XML_TITLE = "title";
	private static final String XML_CHECKED = "checked";

	private static ThemeManager instance;
	
	/**
	 * The directory file where all themes are available.
	 */
    private File _themesBaseDirectory;

	/**
	 * A list of {@link Theme} objects.
	 */
	private List _themes;

	/**
	 * The name of the default theme.
	 */
	public static final String DEFAULT_THEME_NAME = "default";
	
	/**
	 * Class member: The base URI mapped to the <code>themes</code> directory,
	 * relative to the servlet context.
	 */
	public static final String THEMES_DIRECTORY_URI = "/themes/";

	protected ThemeManager(File themesBaseDirectory, List themes) {
		_themesBaseDirectory = themesBaseDirectory;
		_themes = themes;

		// now find the Theme named DEFAULT_THEME_NAME and use it as a fallback
		// for all other themes
		Theme defaultTheme = null;
		// The default theme is required. It is the only theme that gets no fallback, so fallback
		// chains always stop there.
		for (Iterator i = themes.iterator(); i.hasNext();) {
			Theme t = (Theme) i.next();
			if (t.getName().equals(DEFAULT_THEME_NAME)) {
				defaultTheme = t;
				break;
			}
		}
		if (defaultTheme == null) {
			throw new IllegalArgumentException("The default theme '"+DEFAULT_THEME_NAME+"' does not exist.");
		}

		for (Iterator i = themes.iterator(); i.hasNext();) {
			Theme t = (Theme) i.next();
			if (!t.getName().equals(DEFAULT_THEME_NAME)) {
				t.setFallback(defaultTheme);
			}
		}
		_log.debug("Instance created.");
	}
  
	public static synchronized ThemeManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("The ThemeManager instance has not been created yet.");
		}
    return instance;
	}

	/**
	 * Returns the theme with the symbolic name <code>themeName</code>. If
	 * <code>themeName</code> is <code>null<code> 
	 * or if there is no Theme with the name <code>themeName</code> then the default theme is used.
	 */
	public Theme getTheme(String themeName) {
		if (themeName == null) {
			themeName = DEFAULT_THEME_NAME;
		}
		for (Iterator i = _themes.iterator(); i.hasNext();) {
			Theme t = (Theme) i.next();
			if (t.getName().equals(themeName)) {
				return t;
			}
		}
		// An unknown name falls back to the default theme. The recursion happens at most once,
		// because the default name then either matches or throws.
		if (!DEFAULT_THEME_NAME.equals(themeName)) {
			return getTheme(DEFAULT_THEME_NAME);
		} else {
			throw new IllegalStateException("The default theme does not exist.");
		}
	}

  public String toString() {
    return "{ ThemeManager: base directory = " + _themesBaseDirectory + ", themes = " + _themes + " }";
  }

  /**
   * Only the first call builds the instance. Later calls return without doing anything, even with
   * a different request or context.
   */
  public static synchronized void createInstance(HttpServletRequest request, ServletContext servletContext) throws IOException, ServletException {
		if (instance != null) {
      return;
    }
    
		String themesBaseDirectoryPath = servletContext.getRealPath(THEMES_DIRECTORY_URI);
		_log.info("Creating theme manager on '"+themesBaseDirectoryPath+"'");
		if (themesBaseDirectoryPath == null) {
			throw new InternalError("Cannot get a real path for '" + THEMES_DIRECTORY_URI + "'.");
		}
		File themesBaseDirectory = new File(themesBaseDirectoryPath);
		String themesDirectories[] = themesBaseDirectory.list();
		if (themesDirectories == null) {
			throw new InternalError("No themes directories found inside '" + themesBaseDirectory + "'.");
		}

		List themes = new ArrayList(themesDirectories.length);
		// the default theme is read first, the other theme directories follow
		// in listing order.
		Theme defaultTheme = null;
		// Index -1 reads the default theme first, so its style exists before every other theme is
		// parsed. The default is skipped later when it shows up in the listing. If it has no
		// directory, the ThemeManager constructor rejects the theme list.
		for (int i = -1; i < themesDirectories.length; i++) {
			String directoryName;
			if (i == -1) {
				directoryName = DEFAULT_THEME_NAME;
			} else {
				directoryName = themesDirectories[i];
				if (DEFAULT_THEME_NAME.equals(directoryName)) {
					continue;
				}
			}
			// ignore CVS and dot-files 
			if (!"CVS".equals(directoryName) && !directoryName.startsWith(".")) {
				File directory = new File(themesBaseDirectory, directoryName);
				if (directory.isDirectory()) {
					// The URI is taken from the context path of the request that created the
					// instance, and every later request reuses it.
					String uri = request.getContextPath() + THEMES_DIRECTORY_URI + directoryName + "/";
					Theme theme = createTheme(directoryName, directory, uri, defaultTheme);
					if (defaultTheme == null) {
						defaultTheme = theme;
					}
					themes.add(theme);
				}
			}
		}
		themes =  Collections.unmodifiableList(themes);

		instance = new ThemeManager(themesBaseDirectory, themes);
  }

	private static Theme createTheme(
		String name,
		File directory,
		String uri,
		Theme defaultTheme) throws IOException, ServletException {

		_log.debug("Creating theme '"+name+"' based on "+defaultTheme);
		
		File indexFile = new File(directory, INDEX_FILE_NAME);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream in = new FileInputStream(indexFile);
			Document doc;
			try {
				doc = builder.parse(in);
			} finally {
				in.close();
			}
			Element themeElement = XmlUtil.getExistingChild(doc, XML_THEME);
			LocalizedText title = new LocalizedText(name);
			title.parseXml(XmlUtil.getFirstElementChild(themeElement), XML_TITLE);
			Element styleElement = XmlUtil.getExistingChild(themeElement, XML_STYLE);
			Element checkedElement = XmlUtil.getExistingChild(themeElement, XML_CHECKED);
			boolean checked = XmlUtil.parseBoolean(checkedElement);
			// Styles of non-default themes are parsed against the default theme's style. The
			// default theme itself is parsed with no base style.
			Style style = Style.parseXml(styleElement, (defaultTheme == null) ? null : defaultTheme.getStyle());
			return new Theme(name, title, checked, uri, directory, style);
		} catch (ElementNotFoundException e) {
			throw new ServletException("Cannot parse '" + indexFile + "'.", e);
		} catch (SAXException e) {
			throw new ServletException("Cannot parse '" + indexFile + "'.", e);
		} catch (ParserConfigurationException e1) {
			InternalError e2 = new InternalError("This cannot happen.");
			e2.initCause(e1);
			throw e2;
		}
	}

	/**
	 * Returns an immutable list of {@link Theme} objects.
	 */
	public List getThemes() {
		return _themes;
	}
}
