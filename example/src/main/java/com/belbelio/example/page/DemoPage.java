/*
 * Demonstrates the page framework: a form with a required name and an OK button, plus a link that
 * enters the subpage named pick and keeps the colour it returns. The constructor builds the
 * component tree and wires the listeners that set _greeted and _colour. render then writes the
 * HTML from those fields and the components' current state, so a refresh or a return shows the new
 * values.
 */
package com.belbelio.example.page;

import com.belbelio.libs.i18n.FixedLocalizedString;
import com.belbelio.libs.page.Form;
import com.belbelio.libs.page.HtmlWriter;
import com.belbelio.libs.page.IllegalInputException;
import com.belbelio.libs.page.LinkButton;
import com.belbelio.libs.page.LinkButtonEvent;
import com.belbelio.libs.page.LinkButtonListener;
import com.belbelio.libs.page.Page;
import com.belbelio.libs.page.PageException;
import com.belbelio.libs.page.PageReturnEvent;
import com.belbelio.libs.page.PageReturnListener;
import com.belbelio.libs.page.RequestContext;
import com.belbelio.libs.page.SingleValuedInputField;
import com.belbelio.libs.page.StyleSheetPage;
import com.belbelio.libs.page.SubmitButton;
import com.belbelio.libs.page.SubmitButtonEvent;
import com.belbelio.libs.page.SubmitButtonListener;
import com.belbelio.libs.page.Subpage;

import java.io.IOException;

/**
 * A page with a form (a name that must not be empty and an OK button) and a link button that
 * enters the subpage {@link PickPage}; the subpage returns a colour.
 */
public class DemoPage extends Page {

    private final Form _form = new Form("form");
    private final NameField _name = new NameField("name");
    private final SubmitButton _ok = new SubmitButton("ok", "OK");
    private final LinkButton _pick = new LinkButton("pick");
    private String _greeted;
    private String _colour;

    public DemoPage(String name) {
        super(name);
        _form.add(_name);
        _form.add(_ok);
        add(_form);
        add(_pick);
        _ok.addSubmitButtonListener(new SubmitButtonListener() {
            public void buttonPressed(SubmitButtonEvent event) throws IOException {
                // an empty name is shown again with its error; a good one is taken
                if (_form.validateInput()) {
                    // Stores the trimmed name; when validation fails nothing changes here, and
                    // render shows the name field's last error instead.
                    _greeted = _name.getText();
                    event.getContext().refresh();
                }
            }
        });
        _pick.addLinkButtonListener(new LinkButtonListener() {
            public void buttonPressed(LinkButtonEvent event) throws IOException, PageException {
                // Passes the current greeting, which is null before the first OK, to the subpage;
                // the return listener keeps the returned result as the colour, cast to String.
                Subpage.enter(event.getContext(), "pick", _greeted, new PageReturnListener() {
                    public void returning(PageReturnEvent returned) {
                        _colour = (String) returned.getResult();
                    }
                });
            }
        });
    }

    public void render(RequestContext context, HtmlWriter out) throws IOException {
        // Markup is written as it stands. The theme URI, login, field names and values go through
        // writeEncoded; the form action, the hidden field and the link href are written as the
        // components return them.
        out.write("<!DOCTYPE html>\n<html><head><title>Page framework</title>");
        out.write("<link rel=\"stylesheet\" href=\"");
        out.writeEncoded(StyleSheetPage.getUri(context, "style", context.getTheme()));
        out.write("\"></head>\n<body><h1>Page framework</h1>\n");
        out.write("<p>Logged in as ");
        out.writeEncoded(context.getLogin());
        out.write(".</p>\n<form method=\"post\" action=\"");
        out.write(_form.getEncodedActionUriString(context));
        out.write("\">");
        out.write(_form.getRequiredHiddenField(context));
        out.write("\n<label>Name <input name=\"");
        out.writeEncoded(_name.getFullyQualifiedName(context));
        out.write("\" value=\"");
        out.writeEncoded(_name.getText());
        out.write("\"></label>\n<input type=\"submit\" name=\"");
        out.writeEncoded(_ok.getFullyQualifiedName(context));
        out.write("\" value=\"");
        out.writeEncoded(_ok.getValue());
        out.write("\">\n");
        if (_name.getLastError() != null) {
            out.write("<p class=\"error\">");
            // The error text is chosen for the request's locale.
            out.writeEncoded(_name.getLastError().get(context.getLocale()));
            out.write("</p>\n");
        }
        out.write("</form>\n");
        // The greeting and colour parts appear only once their listeners have set them.
        if (_greeted != null) {
            out.write("<p class=\"greeting\">Hello, ");
            out.writeEncoded(_greeted);
            out.write("!</p>\n");
        }
        out.write("<p><a href=\"");
        out.write(_pick.getHrefUri(context));
        out.write("\">Pick a colour</a>");
        if (_colour != null) {
            out.write(" &ndash; picked: <span class=\"colour\">");
            out.writeEncoded(_colour);
            out.write("</span>");
        }
        out.write("</p>\n</body></html>\n");
    }

    /** The name field: empty input is refused. */
    static class NameField extends SingleValuedInputField {

        /**
         * Starts with an empty value, so getText gives "" before any input.
         */
        NameField(String name) {
            super(name, "");
        }

        String getText() {
            return getRawValue().trim();
        }

        /**
         * Blank input is refused and kept as the field's error; otherwise the trimmed value is the
         * result, e.g. " Ann " becomes "Ann" while "   " is refused.
         */
        protected Object processInput() throws IllegalInputException {
            if (getRawValue().trim().length() == 0) {
                throw new IllegalInputException(new FixedLocalizedString("Please enter a name."));
            }
            return getRawValue().trim();
        }
    }
}
