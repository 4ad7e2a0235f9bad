package com.belbelio.libs.page;

import java.io.IOException;

/**
 * Drawable objects represent Drawables that write fragments of HTML
 * into the response.
 * For example these can be kept in separate files and then be included
 * by include("taglibs/foo.jsp");
 * @see com.belbelio.libs.htmlgui.renderers.Button
 * @see com.belbelio.libs.htmlgui.renderers.CheckBox
 * @see com.belbelio.libs.htmlgui.renderers.LinkButton
 * @see com.belbelio.libs.htmlgui.renderers.TextEdit
 */
public interface Drawable {

    /**
     * This method is expected to write html to the response stream.
     * Users of this call should normally always include the Component 
     * itself into the active page and in addition, if needed, 
     * explicitly call this render function.
     * @param context
     * The RequestContext.
     * @param writer
     * The HtmlWriter used to write the output.
     * @throws IOException 
     * In response stream.   
     */
    public void render(RequestContext context, HtmlWriter writer) 
        throws IOException;
}
