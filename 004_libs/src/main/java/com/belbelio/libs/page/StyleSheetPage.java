package com.belbelio.libs.page;

import java.io.IOException;
import java.util.Collections;

/**
 * <p>
 * Page that outputs CSS Styles.
 * </p>
 *
 *
 */
public abstract class StyleSheetPage extends AuxillaryPage {

  /**
   * Name of the request parameter containing the name
   * of the {@link com.belbelio.libs.page.Theme} to use.
   */
  private static final String THEME = "theme";

  /**
   * The current theme.
   */
  private Theme _theme;

  /**
   * Creates an instance of {@link AuxillaryPage}.
   *
   * @param name The name of the page.
   */
  public StyleSheetPage(String name) {
    super(name);
  }

  /**
   * The Style which contains the Style Definitions.
   */
  protected abstract Style getStyle(RequestContext context);

  public String getContentType(RequestContext context) {
    return "text/css;charset=UTF-8";
  }

  protected void prepareForRendering(RequestContext context)
      throws PageException {
    String themeName = (String) context.getParameters()
        .get(THEME);
    // A stylesheet request without the theme parameter fails.
    if (themeName == null) {
      throw new PageException("The URL for the stylesheet page does " +
      "not contain the parameter '" + THEME + "'.");
    }
    // The theme is cached per page instance. Only a different name reloads it and increments the
    // theme change counter.
    if (_theme == null || !_theme.getName().equals(themeName)) {
      _theme = ThemeManager.getInstance().getTheme(themeName);
      PageManager.incrementThemeChangeCounter(context);
      Style._log.debug("Theme changed: '" + themeName + "'");
    }
  }

  public void render(RequestContext context, HtmlWriter out)
      throws IOException {
    Style style = getStyle(context);
    // This relies on prepareForRendering having set _theme for this request.
    out.write(style.getStyleSheet(_theme));
  }

   /**
    * Static method that returns the URI for the StyleSheet Page.
    * By means of the uri the content of the Styles corresponding to the Theme
    * can be rendered to a css-file.
    */
  public static String getUri(RequestContext context, String pageName,
      Theme theme) {
    // The theme name travels as a URL parameter so that prepareForRendering can find it.
    return PageManager.getEncodedCachedPageUrl(context, pageName,
        Collections.singletonMap(THEME, theme.getName()))
        .toString();
  }
 }
