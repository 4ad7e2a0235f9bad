package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an CMS Studio theme.
 *
 */
public class Theme {

	/**
	 * Name of the definition file for the css style.
	 */
	public static final String STYLE_SHEET_TEMPLATE_NAME = "style.css";

    /**
	 * Class member: The symbolic name of the theme, for example
	 * <code>desert</code>;
	 */
	private String _name;

	/**
	 * Class member: The title of the theme.
	 */
	private LocalizedString _title;

	/**
	 * Class member: true if the buttons should be checked, false otherwise.
	 */
	private boolean _checked;

	/**
	 * Class member: The URI under which the themes images are available, for example
	 * <code>/studio/themes/desert/</code>.
	 */
	private String _directoryUri;

	/**
	 * Class member: The directory where the files of this theme are stored.
	 */
	private File _directory;

	/**
	 * The GUI style definition for this theme.
	 */
	private Style _style;

	/**
	 * Class member: If this theme does not provide a particular file then the
	 * file with the same filename, from the <code>fallback</code> theme will
	 * be used.
	 */
	private Theme _fallback;

	/**
	 * Class member: A mapping with the urls of the used images.
	 */
	private Map _imageCache;

	protected Theme(
		String name,
		LocalizedString title,
		boolean checked,
		String directoryUri,
		File directory,
		Style style) {

		_name = name;
		_directoryUri = directoryUri;
		_title = title;
		_checked = checked;
		_directory = directory;
		_style = style;
		_fallback = null;

		// Caches both hits and misses. A null value records that the image was found neither here
		// nor in the fallback.
		_imageCache = new HashMap();
	}

	/**
	 * Returns the symbolic name of the theme, for example <code>desert</code>.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns true if the buttons should be shown checked.
	 */
	public boolean useCheckedStyle() {
		return _checked;
	}

	/**
	 * Returns the title of the theme.
	 */
	public LocalizedString getTitle() {
		return _title;
	}

	void setFallback(Theme fallback) {
		_fallback = fallback;
	}
    
	/**
	 * Returns the URI of an image in this theme. If a file with name
	 * <code>fileName</code> in the directory of this theme does not exist then
	 * the fallback theme is checked for a file with name <code>fileName</code>.
	 * 
	 * If the file does not exist in the fallback theme that <code>null</code>
	 * is returned.
	 */
	public synchronized String getImageUri(String imageFilename) {
		String uri = (String) _imageCache.get(imageFilename);
		// containsKey tells a cached null (a known miss) from an image that has not been looked up
		// yet. Without it, every miss would hit the file system again.
		if (uri == null && !_imageCache.containsKey(imageFilename)) {
			File image = new File(_directory, imageFilename);
			if (image.exists()) {
				uri = _directoryUri + imageFilename;
			} else if (_fallback != null) {
				// The fallback is asked only when this theme lacks the file. A fallback may have
				// its own fallback, so the lookup can pass through several themes.
				uri = _fallback.getImageUri(imageFilename);
			} 
			_imageCache.put(imageFilename, uri);
		}
		return uri;
	}

	/**
	 * Returns the style sheet template file.
	 */
	public File getStyleSheetTemplate() {
		// The style sheet template sits in the parent of the theme directory, not inside the theme
		// directory.
		return new File(_directory.getParentFile(), STYLE_SHEET_TEMPLATE_NAME);
	}
	/**
	 * Returns the GUI style for this theme.
	 */
	public Style getStyle() {
		return _style;
	}

	public synchronized String toString() {
		return "{ name=" + _name + ", title = " + _title + ", URI=" + _directoryUri + ", directory = " + _directory + " }";
	}
}
