package com.belbelio.libs.htmlgui;

import com.belbelio.example.ExampleWebApp;
import com.belbelio.example.ExampleWebApp.Browser;
import com.belbelio.example.ExampleWebApp.Response;
import com.belbelio.libs.htmlgui.views.EditFieldViewFactory;
import com.belbelio.libs.htmlgui.views.PopupEditFieldView;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.util.Localizer;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;

import junit.framework.TestCase;

import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The htmlgui pages of the example (JSPs extending them) in Jetty, against the CMS stand-in.
 */
public class StatelessPageTest extends TestCase {

    private static final String AUTHENTICATION_METHOD =
        "com.belbelio.libs.htmlgui.authenticationMethod";

    private ExampleWebApp _app;
    private Browser _browser;

    protected void setUp() throws Exception {
        _app = ExampleWebApp.get();
        _browser = _app.new Browser();
    }

    /** Form login, list, view, edit in a microtran with a sub page, create a user. */
    public void testLoginListAndEdit() throws Exception {
        Response r = _browser.logIn("/Users.jsp?pageAction=navigateAction", "root", "secret");
        assertTrue(r.body, r.body.contains("<a href='/example/User.jsp?objectId=editor'>editor</a>"));
        r = _browser.post("/Users.jsp", "pageAction", "submitAction",
            ".searchFormView.searchText.searchText", "Root", ".searchFormView.search", "Search");
        assertTrue(r.body.contains("1 user, showing all"));

        r = _browser.follow(_browser.get(
            "/User.jsp?pageAction=submitAction&objectId=editor&edit=Edit"));
        String edit = r.connection.getURL().getPath();
        String id = r.find("value='([^']*)' name='microtranId'");
        assertTrue(r.body.contains("value='Eda Editor' name='.realName.realName'"));
        // an empty real name is refused on the page; the other input is kept
        r = _browser.follow(_browser.post(edit, "pageAction", "submitAction", "microtranId", id,
            "microtranStep", "0", ".realName.realName", "", ".email.email", "eda@example.org",
            ".userText.userText", "", "ok", "OK"));
        assertTrue(r.body.contains("<div class=\"error\">Please enter a real name.</div>"));
        assertTrue(r.body.contains("value='eda@example.org'"));
        // the note sub page: OK takes its change into the microtran, cancel does not
        r = _browser.follow(_browser.post(edit, "pageAction", "submitAction", "microtranId", id,
            "microtranStep", "0", ".realName.realName", "Eda E.", ".email.email", "eda@example.org",
            ".userText.userText", "", "note", "Note"));
        String note = r.connection.getURL().getPath();
        r = _browser.follow(_browser.post(note, "pageAction", "submitAction", "microtranId", id,
            "microtranStep", "1", ".userText.userText", "on leave", "ok", "OK"));
        assertTrue(r.body.contains("value='on leave' name='.userText.userText'"));
        r = _browser.follow(_browser.post(edit, "pageAction", "submitAction", "microtranId", id,
            "microtranStep", "2", ".realName.realName", "Eda E.", ".email.email", "eda@example.org",
            ".userText.userText", "on leave", "note", "Note"));
        r = _browser.follow(_browser.post(note, "pageAction", "submitAction", "microtranId", id,
            "microtranStep", "3", ".userText.userText", "dropped", "abort", "Cancel"));
        assertTrue(r.body.contains("value='on leave' name='.userText.userText'"));
        r = _browser.follow(_browser.post(edit, "pageAction", "submitAction", "microtranId", id,
            "microtranStep", "4", ".realName.realName", "Eda E.", ".email.email", "eda@example.org",
            ".userText.userText", "on leave", "ok", "OK"));
        assertTrue(r.body.contains("<td class=\"realName\">Eda E.</td>"));
        assertTrue(r.body.contains("<td class=\"userText\">on leave</td>"));

        // "new" on the list page starts the edit page as a create page; an empty login and a
        // blank real name are refused
        r = _browser.follow(_browser.get("/Users.jsp?pageAction=newAction"));
        assertTrue(r.body.contains("<h1>New user</h1>"));
        edit = r.connection.getURL().getPath();
        id = r.find("value='([^']*)' name='microtranId'");
        r = _browser.follow(_browser.post(edit, "pageAction", "submitAction", "microtranId", id,
            "microtranStep", "0", ".login.login", "", ".realName.realName", "Ada",
            ".email.email", "", ".userText.userText", "", "ok", "OK"));
        assertTrue(r.body.contains("<div class=\"error\">Please enter a login.</div>"));
        r = _browser.follow(_browser.post(edit, "pageAction", "submitAction", "microtranId", id,
            "microtranStep", "0", ".login.login", "ada", ".realName.realName", "   ",
            ".email.email", "", ".userText.userText", "", "ok", "OK"));
        assertTrue(r.body.contains("<div class=\"error\">Please enter a real name.</div>"));
        r = _browser.follow(_browser.post(edit, "pageAction", "submitAction", "microtranId", id,
            "microtranStep", "0", ".login.login", "ada", ".realName.realName", "Ada",
            ".email.email", "", ".userText.userText", "", "ok", "OK"));
        assertTrue(r.body.contains("<td class=\"login\">ada</td>"));

        // the list's delete asks first: Cancel keeps the user, OK deletes it in the CMS
        r = _browser.get("/Users.jsp?pageAction=navigateAction");
        String delete = r.find("<a href=\"([^\"]*deleteAction&amp;objectId=ada)\">Delete</a>")
            .replace("&amp;", "&");
        r = _browser.follow(_browser.get(delete));
        assertTrue(r.body.contains("<p>Delete this user?</p>"));
        assertTrue(r.body.contains("<td class=\"realName\">Ada</td>"));
        r = _browser.follow(_browser.post(r.connection.getURL().getPath(), "pageAction",
            "submitAction", "microtranId", r.find("value='([^']*)' name='microtranId'"),
            "microtranStep", "0", "abort", "Cancel"));
        assertTrue(r.body.contains("<h1>Users</h1>"));
        assertTrue(_browser.get("/User.jsp?objectId=ada").body.contains("<td class=\"login\">ada</td>"));
        r = _browser.follow(_browser.get(delete));
        r = _browser.follow(_browser.post(r.connection.getURL().getPath(), "pageAction",
            "submitAction", "microtranId", r.find("value='([^']*)' name='microtranId'"),
            "microtranStep", "0", "ok", "OK"));
        assertTrue(r.body.contains("<h1>Users</h1>"));
        assertFalse(_browser.get("/Users.jsp?pageAction=navigateAction").body.contains("objectId=ada"));
        // gotoSubPage without afterCompletionURL starts the sub page with the default return
        r = _browser.get("/User.jsp?objectId=editor&gotoSubPage=edit");
        assertTrue(r.location, r.location.contains("/EditUser.jsp"));
        r = _browser.get("/Users.jsp?gotoSubPage=new");
        assertTrue(r.location, r.location.contains("/EditUser.jsp"));
        // views: rows of a multienum by default, list elements with the given localizer, unbuilt
        // URL edits
        assertEquals(10, ((PopupEditFieldView) EditFieldViewFactory.createViewFromSpec(
            CMAttributeAccessor.getDefaultEditFieldSpecForType("multienum"), null, null, null)).getNumberOfRows());
        Calendar day = new GregorianCalendar(2024, 0, 31);
        Localizer german = Localizer.getLocalizer(Locale.GERMAN);
        assertEquals(HtmlDisplayValue.htmlDisplayValue(day, german), HtmlDisplayValue.htmlDisplayValue(Collections.singletonList(day), german));
        HTTPURL url = new HTTPURL("/example/Users.jsp?a=1");
        url.appendPathPart("x");
        url.setLastPathComponent("User.jsp");
        url.setValueForParameter("a", "2");
        assertEquals("/example/Users.jsp/User.jsp?a=2", url.getPath() + "?" + url.getQueryString());
        url = new HTTPURL("/p?a=x%26y");
        assertEquals("x&y", url.getValueForParameter("a"));
        assertEquals("/p?a=x%26y", url.toPureString());
    }

    /** A wrong password is refused; the errors end on the fatal and internal error pages. */
    public void testRefusedLoginAndErrorPages() throws Exception {
        Response r = _browser.logIn("/Users.jsp", "editor", "wrong");
        assertTrue(r.body.contains("<div class=\"error\">authentication failed"));
        assertTrue(r.connection.getURL().getPath().endsWith("/Login.jsp"));

        r = _browser.logIn("/Users.jsp", "editor", "editor-pw");
        assertTrue(r.body.contains("<h1>Users</h1>"));
        r = _browser.get("/Users.jsp?pageAction=bogus<b>");
        assertTrue(r.location, r.location.contains("/FatalError.jsp?errorId="));
        r = _browser.get(r.location);
        assertTrue(r.body, r.body.contains("Unknown page action: bogus&#60;b&#62;"));
        // a reload shows the error again
        assertTrue(_browser.get(r.connection.getURL().toString()).body.contains("Unknown page action: bogus&#60;b&#62;"));

        r = _browser.get("/FatalError.jsp");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("No message."));
        // a delete without an object id is an implementation error
        r = _browser.get(_browser.get("/Users.jsp?pageAction=deleteAction").location);
        assertTrue(r.location, r.location.contains("/InternalError.jsp?errorId="));
        r = _browser.get(r.location);
        assertTrue(r.body, r.body.contains("An internal error occurred; it was logged with the id"));
        // the internal error page ends the session
        assertTrue(_browser.get("/Users.jsp").location.contains("/Login.jsp"));
        assertEquals(200, _browser.get("/InternalError.jsp").status);
    }

    /** With authentication method "basic", the browser is asked for the login by a 401. */
    public void testBasicAuthentication() throws Exception {
        _app.getContext().setInitParameter(AUTHENTICATION_METHOD, "basic");
        try {
            Response r = _browser.get("/Users.jsp");
            assertEquals(401, r.status);
            assertEquals("Basic realm=\"NPS\"", r.header("WWW-Authenticate"));
            r = _browser.get("/Users.jsp", "Authorization", "Basic ZWRpdG9yOndyb25n");
            assertEquals(401, r.status);
            // the password is everything after the first ':', so "editor-pw:x" is wrong
            r = _browser.get("/Users.jsp", "Authorization", "Basic ZWRpdG9yOmVkaXRvci1wdzp4");
            assertEquals(401, r.status);
            r = _browser.get("/Users.jsp", "Authorization", "Basic ZWRpdG9yOmVkaXRvci1wdw==");
            assertEquals(200, r.status);
            assertTrue(r.body.contains("<h1>Users</h1>"));
        } finally {
            _app.getContext().setInitParameter(AUTHENTICATION_METHOD, "form");
        }
    }

    /** Single sign-on: the header's user is logged in without the form; an unknown one is not. */
    public void testSingleSignOn() throws Exception {
        Response r = _browser.get("/Users.jsp?pageAction=navigateAction", "X-Remote-User", "editor");
        assertTrue(r.body, r.body.contains("<h1>Users</h1>"));
        r = _app.new Browser().get("/Users.jsp", "X-Remote-User", "nobody");
        assertTrue(r.location, r.location.contains("/Login.jsp?"));
    }

    /** DispatchServlet runs the class of its package named by the last path part. */
    public void testDispatchServlet() throws Exception {
        synchronized (StatelessPageTest.class) {
            if (_app.getContext().getServletHandler().getServlet("do") == null) {
                _app.getContext().getServletHandler().addServletWithMapping(
                    new ServletHolder("do", DispatchServlet.class), "*.do");
            }
        }
        Response r = _browser.get("/any/DummyAuthPageServlet.do");
        assertTrue(r.location, r.location.contains("/Login.jsp?"));
        assertEquals(500, _browser.get("/NoSuchServlet.do").status);
    }
}
