package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.FatalErrorException;
import com.belbelio.libs.htmlgui.HeaderView;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.util.Localizer;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * The InternalErrorPage is shown after an internal error.
 * It shows the occurrence id of the error and a link to the root page of the application.
 **/
public abstract class InternalErrorPageServlet extends StatelessPage {

  protected static final String LCL_INTERNAL_ERROR_PAGE_TITLE = "com.belbelio.libs.htmlgui.views.internal_error_page_title";
  private static final String LCL_INTERNAL_ERROR_PAGE_INTRO
      = "internal_error_page_intro";
  protected static final String LCL_INTERNAL_ERROR_PAGE_CONTINUATION
      = "com.belbelio.libs.htmlgui.views.internal_error_page_continuation";
  
  private String occurrenceId;

  /** the throwable that has lead to this page beeing rendered **/
  private Throwable theCause;
  
  protected boolean requiresAuthentication() {
    return false;
  }

  protected void performRepeatingTasks() throws FatalErrorException {
    // no-op
  } 

  protected void initInstanceVariables() {
    theCause = null;
  }
  
  protected Throwable getCause() {
    return theCause;
  }

  /** 
   * Reads the error id from the request and fetches the stored cause from the session.
   */
  protected void initPage() {
    // The errorId parameter holds the occurrence id, which is also the session attribute name
    // under which the cause was stored; a missing parameter leaves the cause null.
    occurrenceId = (String) getParameters().get("errorId");
    if (occurrenceId != null) {
      theCause = (Throwable) _session.getAttribute(occurrenceId);
      _session.removeAttribute(occurrenceId);
    }
  }

  protected void write(Writer out) throws IOException {
    writeMessage(out, theCause, occurrenceId, getRequest(), getLocalizer());
  }

  /**
   * The cause is passed in but never written; the page shows only the occurrence id and a link
   * back to the application root.
   */
  private static void writeMessage(Writer out, Throwable theCause, String occurrenceId, HttpServletRequest request, Localizer localizer) throws IOException {
    out.write('\n');
    out.write("<p>\n");
    // The occurrence id comes from the request, so it is HTML-escaped before being placed into the
    // localized intro text.
    out.write(localizer.getLocalizedString(
        LCL_INTERNAL_ERROR_PAGE_INTRO, new Object[] { escapeHtml(occurrenceId) }, InternalErrorPageServlet.class));
    out.write('\n');
    out.write("<p>\n");
    // The link target is the context root, for example "/app/" for context path "/app", or "/" for
    // the root context.
    out.write("<a href=\"" + request.getContextPath() + "/" + "\">");
    out.write(localizer.getLocalizedString(LCL_INTERNAL_ERROR_PAGE_CONTINUATION));
    out.write("</a>\n");
    out.flush();
  }

  /** Escapes the characters that have a special meaning in HTML. */
  private static String escapeHtml(String text) {
    // Null passes through unchanged so the localizer receives the same argument as for a missing
    // id.
    if (text == null) {
      return null;
    }
    // The ampersand must be replaced first; otherwise the ampersands of the entities added
    // afterwards would be escaped again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Closes one open table before the message so it renders outside a partially written table.
   */
  public static void write(Writer out, Throwable theCause, String occurrenceId, HttpServletRequest request, Localizer localizer) throws IOException {
    out.write("</table>");
    writeMessage(out, theCause, occurrenceId, request, localizer);
  }

  public static void writeInline(Writer out, Throwable theCause, String occurrenceId, HttpServletRequest request, Localizer localizer) throws IOException {
    // Ends a half-written attribute value and tag so the message that follows is parsed as markup
    // and not as attribute text.
    out.write("<\">\n"); // close any pending "'" (assume <img src=" ... ")
    
    // close any pending table tags (in order to overwrite the WHOLE screen)
    // assume no more than 7 nested tables
    out.write("</table></table></table></table></table></table></table>\n");
    
    // make an overlay painted over the formerly rendered screen
    out.write("<div style=\"position:absolute; top:0; left:0; width:100%;");
    // The white background makes the overlay hide whatever was already rendered beneath it.
    out.write(" height:100%; background:white; color:black; \">\n");
    writeMessage(out, theCause, occurrenceId, request, localizer);
    out.write("</div>\n");
  }
  
  public static void write(Writer out, Throwable theCause, String occurrenceId, StatelessPage page) throws IOException {
    write(out, theCause, occurrenceId, page.getRequest(), page.getLocalizer());
  }

  protected HeaderView getHeaderView()
  {
    return new HeaderView();
  }

  protected Object get(String key)
  {
    if (key.equals("headerTitle"))
    {
      return getLocalizer().getLocalizedString(
          LCL_INTERNAL_ERROR_PAGE_TITLE);
    }
    return super.get(key);
  }

  protected boolean isInternalErrorPage()
  {
    return true;
  }

  protected void finishRendering() {
    // The whole session ends once this page is rendered, so nothing stored in it survives the
    // error.
    _session.invalidate();
  }

}
