package com.belbelio.example.page;

import com.belbelio.libs.page.PageMap;
import com.belbelio.libs.page.PageServlet;
import com.belbelio.libs.page.SimplePageMap;

/**
 * The example's page servlet, mapped to <code>/pages/*</code>: <code>/pages/demo</code> shows
 * {@link DemoPage}, which enters the subpage {@link PickPage}; <code>/pages/style?theme=default</code>
 * is the style sheet of a theme.
 */
public class ExamplePageServlet extends PageServlet {

    /**
     * Shared by every instance and filled once when the class loads; each key is the name below
     * /pages/, e.g. "demo" for /pages/demo.
     */
    private static final SimplePageMap MAP = new SimplePageMap();

    static {
        MAP.add("demo", DemoPage.class);
        MAP.add("pick", PickPage.class);
        MAP.add("style", ExampleStyleSheetPage.class);
    }

    protected PageMap getMap() {
        return MAP;
    }
}
