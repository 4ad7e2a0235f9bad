/*
 * Builds one link button per colour in the constructor, each with a listener that calls leave with
 * that colour, so the colour chosen is what the subpage hands back. entered keeps the data it was
 * entered with, and render writes it into the heading when it is not null. render also looks each
 * button up among the children by the colour it was created with, to get its link.
 */
package com.belbelio.example.page;

import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;

/**
 * The subpage entered from {@link DemoPage}: each colour is a link button that leaves the
 * subpage with that colour as result.
 */
public class PickPage extends Subpage {

    /**
     * The order here is the order of the list items, and each entry is also the name its button is
     * found under.
     */
    private static final String[] COLOURS = {"red", "green", "blue"};

    private String _for;

    public PickPage(String name) {
        super(name);
        for (int i = 0; i < COLOURS.length; i++) {
            // Each pass needs its own final copy so that each anonymous listener leaves with its
            // own colour.
            final String colour = COLOURS[i];
            LinkButton button = new LinkButton(colour);
            button.addLinkButtonListener(new LinkButtonListener() {
                public void buttonPressed(LinkButtonEvent event) throws IOException, PageException {
                    leave(event.getContext(), colour, false);
                }
            });
            add(button);
        }
    }

    protected void entered(RequestContext context, Object data) {
        // Data that is not a String or null fails this cast with a ClassCastException.
        _for = (String) data;
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        out.write("<!DOCTYPE html>\n<html><head><title>Pick a colour</title></head><body>\n");
        out.write("<h1>Pick a colour");
        if (_for != null) {
            out.write(" for ");
            out.writeEncoded(_for);
        }
        out.write("</h1>\n<ul>\n");
        for (int i = 0; i < COLOURS.length; i++) {
            out.write("<li><a href=\"");
            // The lookup key is the same colour string the button was created with in the
            // constructor, so renaming one without the other breaks this cast or lookup.
            out.write(((LinkButton) getChildren().get(COLOURS[i])).getHrefUri(context));
            out.write("\">");
            out.writeEncoded(COLOURS[i]);
            out.write("</a></li>\n");
        }
        out.write("</ul>\n</body></html>\n");
    }
}
