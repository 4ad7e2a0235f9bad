package com.belbelio.libs.page;

import com.belbelio.libs.xml.XmlUtil;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A style holds a map of attribute names to values.
 *
 * <p>The style object also <b>is responsible for generating the style sheet</b>
 * from the CSS template and the values in the attribute map.</p>
 *
 */
public class Style {
    /**
     * This log is package-visible; StyleSheetPage also writes to it.
     */
    static Log _log = LogFactory.getLog(Style.class);


  /** Syntax marker identifying CSS keys to be replaced with their
   * theme settings.
   */
  private static final char KEY_MARKER = '$';
  
  /** Prefix of keys inside the $ marks in the stylesheets that are
   * replaced with the URI of a theme image.
   */
  public static final String KEY_IMAGE_URI  = "themeUrl:";

  /** This is a map wherein the keys equal the key strings of CSS marks and
   * the values the mapped key value pairs.
   */
  private Map attributes;

  /**
   * The current {@link Theme} used to {@link #processTemplate render} the
   * stylesheet.
   */
  private Theme currentTheme;
  
  /**
   * The styles stylesheet rendered with the {@link #currentTheme}.
   */
  private String currentStyleSheet;


  /**
   * Creates a new style based on the attributes specified in a map. If the
   * map needs to be removed after construction of this object, it is advised
   * to run {@link #Style(Style) copy constructor}.
   *
   * <p>Note that the style uses the <code>map</code> for storing changes to the
   * style information. Subsequent changes to the <code>map</code> by outside
   * entitites will cause <b>unpredictable</b> behaviour and are thus strongly
   * discouraged.</p>
   *
   * @param attributes A Map with String key-value pairs specifying the style
   * information.
   */
  public Style(Map attributes) {
    // The map is kept by reference, not copied, so setProperty writes into the caller's map.
    this.attributes = attributes;
    _log.debug("Style created");
  }

  /**
   * Creates a new style by copying an existing one.
   *
   * @param source a style which shall serve as a source
   * for the default values of the current object.
   */
  public Style(Style source) {
    // The copy gets its own map. The values are strings, so a shallow copy is enough.
    this(new HashMap(source.attributes));
  }

  /**
   * Sets the value of a style attribute.
   *
   * @param key the name of the key.
   * @param value the new value of the key.
   */
  public void setProperty(String key, String value) {
    String oldValue = getProperty(key);
    // Only a real change clears the cached sheet; setting the same value keeps it.
    if (oldValue == null || !oldValue.equals(value)) {
      attributes.put(key, value);
      _log.debug("Style changed: " + key);
      // Causing processTemplate to be rerun to update style sheet
      currentStyleSheet = null;
    }
  }

  /**
   * Gets the value of a style attribute. If the attribute does not exist,
   * null is returned!
   *
   * @param key the key (attribute name) for which the value shall be returned.
   *
   * @return The value for the given key or null if the key does not exist.
   */
  public String getProperty(String key) {
    return (String) attributes.get(key);
  }
        
  /**
   * Returns the value of a calculated style attribute. If one of the
   * attributes does not exist, then null is returned!
   *
   * @param key The string of the key (attribute name) and calculation
   * information for which the value shall be returned. The syntax is similar
   * as an HTTP-Get query:
   * 1. Properties always are written simply as name of the property.
   * 2. Properties can be weighted with an integer followed by an asterisk.
   * A weight is default 1.
   * 3. The tag '&amp;' connects two properties.
   * 4. The tag '!' uses the contrast color (black or white) of a property.
   * Examples:
   * - 2*MKA2&MKA3&MKA4 is a calculation combining the values of the
   *   properties MKA2, MKA3 and MKA4, every single value weighted 2:1:1
   * - MKA1&!MKA2 is a calculation combining the color of MKA1 with the
   *   contrast color of MKA2, every single value weighted 1:1.
   * @return The calculated color of the properties specified by
   * key or null if a key does not exist.
   * @throws NumberFormatException If the calculation is malformed.
   */
  public String getCalculatedProperty(String key) {
    // Example: "2*A&!B" with A=#FF0000 and B=#000000. B turns white, so r=2*255+255=765, g=255,
    // b=255 and scale=3. Then ((765+1)/3, (255+1)/3, (255+1)/3) = (255, 85, 85), giving "#ff5555".
    String weightedProperties[] = key.split("&");
    int scale = 0, r = 0, g = 0, b = 0;
    for (int i = 0; i < weightedProperties.length; ++i) {
      String keyname = weightedProperties[i];
      // The "!" must come before the weight. "!2*A" works, while "2*!A" looks up a key named "!A".
      boolean inverted = keyname.startsWith("!");
      if (inverted)
        keyname = keyname.substring(1);
      String weightAndKey[] = keyname.split("\\*");
      // A weight that is not a number throws NumberFormatException here.
      int weight = weightAndKey.length > 1 ?
        Integer.valueOf(weightAndKey[0]).intValue() : 1;
      keyname = weightAndKey.length > 1 ? weightAndKey[1] : keyname;
      String propertyValue = getProperty(keyname);
      if (propertyValue == null) {
        return null;
      }
      propertyValue = propertyValue.replaceFirst("#", "0x");
      Color color = Color.decode(propertyValue);
      if (inverted) {
        // Calculating contrast
        int luminance =
          4 * color.getGreen() + 2 * color.getRed() + 1 * color.getBlue();
        color = luminance > 889 ?
          Color.BLACK : Color.WHITE;
      }
      r += weight * color.getRed();
      g += weight * color.getGreen();
      b += weight * color.getBlue();
      scale += weight;
    }
    // This avoids division by zero when the weights add up to 0, e.g. "0*A".
    scale = Math.max(1, scale);
    // Adding scale/2 rounds to the nearest integer instead of truncating.
    Color calculatedColor = new Color((r + scale / 2) / scale,
      (g + scale / 2) / scale, (b + scale / 2) / scale);
    String colorString = Integer.toHexString((calculatedColor.getRed() << 16) |
      (calculatedColor.getGreen() << 8) |
      calculatedColor.getBlue());
    // toHexString drops leading zeros; 0x00ff00 becomes "ff00" and is padded back to "00ff00".
    while (colorString.length() < 6) {
      colorString = "0" + colorString;
    }
    return "#" + colorString;
  }

  /**
   * Returns a copy of the map of the style attributes.
   * This is useful for consistent outside evaluation of the spec.
   * @return a Map with String key-value pairs specifying the style
   * information.
   */
  public Map getProperties() {
    return new HashMap(attributes);
  }

  /**
   * Returns an iterator over the (style attribute name)-keys
   * of this particular style.
   *
   * @return an iterator.
   */
  public Iterator getPropertyKeysIterator() {
    return attributes.keySet().iterator();
  }

  /**
   * Returns (an uneditable) set of the (style attribute name)-keys
   * of this particular style.
   *
   * @return an uneditable set.
   */
  public Set getPropertyKeys() {
    return Collections.unmodifiableSet(attributes.keySet());
  }

  /**
   * <p>Returns the style sheet for this style using the passed theme as
   * description.</p>
   *
   * <p>Only processes the style sheet template, if the passed theme changes
   * or the style information has been changed using {@link #setProperty}.
   * Otherwise the previously rendered style sheet is returned.</p>
   *
   * @param theme the theme whose style sheet template is to be processed.
   * @throws IOException if the template file cannot be read.
   */
  public String getStyleSheet(Theme theme) throws IOException {
    // The theme is compared by identity, so another Theme object with the same name still triggers
    // a re-render.
    if (currentStyleSheet == null || currentTheme != theme) {
      currentStyleSheet = processTemplate(theme);
      currentTheme = theme;
    }
    return currentStyleSheet;
  }

  public synchronized String toString() {
    return "{ Style: attributes = " + attributes + " }";
  }

  /**
   * <p>Reads the style sheet template and replaces all marks with the appropriate
   * entries in the theme map.</p>
   *
   * <p>Also all comments are {@link String#replaceAll removed}</p>
   *
   * @return The style sheet.
   * @throws IOException if the template file cannot be read.
   */
  private String processTemplate(Theme theme) throws IOException {
    File styleSheetTemplate = theme.getStyleSheetTemplate();
    _log.debug("Processing style sheet, using template '"
      + styleSheetTemplate + "'.");
    // Templates are always read as ISO-8859-1, whatever the platform default.
    Reader in = new BufferedReader(
        new InputStreamReader(
            new FileInputStream(styleSheetTemplate),
            Charset.forName("ISO-8859-1")));
    StringWriter out = new StringWriter();
    int c;
    StringBuffer keyBuffer = null;
    int beginningOfKey = 0;
    char ch;
    try {
      // index counts characters and is only used in log messages.
      for (int index = 0; (c = in.read()) != -1; index++) {
        ch = (char) c;
        // Markers come in pairs: the first opens a key, the second closes it. "$$" yields an empty
        // key.
        if (ch == KEY_MARKER) { // key marker
          if (keyBuffer == null) {
            keyBuffer = new StringBuffer();
            beginningOfKey = index;
          }
          else { // key end marker recognized
            // retrieve value from attributes map and write value to s:
            String key = keyBuffer.toString();
            keyBuffer = null; // reset buffer, so next mark will be start mark
            String value;
            // Image keys are resolved by the theme, not by the attribute map.
            if (key.startsWith(KEY_IMAGE_URI)) {
              value = theme
                .getImageUri(key.substring(KEY_IMAGE_URI.length()));
            } else {
              value = getProperty(key);
                if (value == null) {
                    // A key that is not a plain attribute is tried as a calculation. A malformed
                    // weight throws NumberFormatException and aborts the whole sheet.
                    value = getCalculatedProperty(key);
                }
            }
 
            if (value == null) {
              // An unresolved key is written as its bare text, without the "$" markers.
              value = key;
              _log.info("The key '" + key + "' found in '"
                + styleSheetTemplate + "' at position " +
                beginningOfKey + " is not contained in " + attributes);
            }
            out.write(value);
          }
        }
        else if (keyBuffer != null) {
          keyBuffer.append(ch);
        }
        else { // normal text recognized
          out.write(ch);
        }
      }
    } finally {
      in.close();
    }

    // The text of an unterminated key is not written to the output, only logged.
    if (keyBuffer != null) { // still open key recognized = bad
      _log.warn("The key '" + keyBuffer.toString() + "' found in '"
        + styleSheetTemplate + "' at position " +
        beginningOfKey + " is not terminated.");
    }
    
    String result = out.toString();
    // Remove comments
    result = result.replaceAll("(?s)/\\*.*?\\*/", "");
    
    return result;
  }

  /**
   * <p>Creates a style object based on the
   * child nodes of the XML element passed and the style object default.</p>
   *
   * <p>The default values are used if an entry is missing.</p>
   *
   * @param styleElement element with the elements corresponding to the style parts.
   * @param defaultStyle the style to be used in case a key is missing in
   * <code>styleElement</code>. May be <code>null</code>.
   * @return a style object representing <code>styleElement</code> along
   * with <code>defaultStyle</code>.
   */
  public static Style parseXml(Element styleElement,
      Style defaultStyle) {

    Map attributes = new HashMap();

    if (defaultStyle != null) {
      // Defaults go in first so that the XML child values override them.
      attributes.putAll(defaultStyle.attributes);
    }

    XmlUtil.addChildValuesFromNodeToMap(styleElement, attributes);
    return new Style(attributes);
  }

  /**
   * Store all properties in XML document.
   * @param styleElement style element.
   */
  public void buildXml(Element styleElement) {
    Document document = styleElement.getOwnerDocument();
    for (Iterator keyIterator = getPropertyKeysIterator();
      keyIterator.hasNext();) {
      String key = (String) keyIterator.next();
      Element element = document.createElement(key);
      String property = getProperty(key);
      // This is only null if a key was mapped to a null value.
      if (property == null) {
        _log.warn("The property '" + key + "' is missing "
          + "from the '" + styleElement.getNodeName() + "' preferences.");
        continue;
      }
      element.appendChild(document.createTextNode(property));
      styleElement.appendChild(element);
    }
  }
}
