package com.belbelio.example.page;

import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Style;
import com.belbelio.libs.page.StyleSheetPage;
import com.belbelio.libs.page.ThemeManager;

/**
 * The style sheet of the theme named by the parameter <code>theme</code>, made from
 * <code>themes/style.css</code> and the theme's <code>index.xml</code>.
 */
public class ExampleStyleSheetPage extends StyleSheetPage {

    public ExampleStyleSheetPage(String name) {
        super(name);
    }

    /**
     * Read on each request, so one page instance serves every theme; the parameter goes to
     * getTheme as given, null included.
     */
    protected Style getStyle(RequestContext context) {
        String theme = (String) context.getParameters().get("theme");
        return ThemeManager.getInstance().getTheme(theme).getStyle();
    }
}
