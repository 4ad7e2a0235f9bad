package com.belbelio.libs.page;

import com.belbelio.libs.http.HelpFilter;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A page owns the map from its components to their qualified names, and a per-session full name of
 * the form name_hexid. A page is its own top level page unless an enclosing page adopts it through
 * setTopLevelPage.
 */
public abstract class Page extends Container {

  /** Log used to write debug statements. */
  private static Log _log = LogFactory.getLog(Page.class);

  /** This counter is used to generate unique ids. */
  private static int _idCounter = 1;

  /** The page has always changed. */
  public static final int ALWAYS_MODIFIED = -1;

  /** The page has never changed. */
  public static final int NEVER_MODIFIED = -2;
  
  private static final DateFormat HTTP_DATE_TIME_FORMAT =
      new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
  
  static {
    // SimpleDateFormat is not thread safe, so any shared use of this static instance from
    // concurrent requests needs outside synchronization.
    HTTP_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * This encoding is used to decode the responses to forms
   * submitted by the client.
   */
  private String _formResponseEncoding = "UTF-8";

  /** The name used to create the anchor. */
  private String _anchorName = DEFAULT_ANCHOR_NAME;

  /** The full name of the page. */
  private String _fullName;

  /** Map from an Object to its fully qualified name. */
  private Map _components;

  /** The number of times this page is rendered. */
  private int _renderCount = 0;

  /**
   * Whether the URIs that refer to this page carry the anchor.
   */
  private boolean _wantsAnchor = false;

  /**
   * The parameter key used to transport the value of the action.
   */
  public static final String ACTION = "action";

  /**
   * The name of the request attribute that holds the context
   * of the page another page is included from.
   */
  public static final String CONTEXT = "thecontextanotherpageisincludedfrom";

  /**
   * The name of the anchor for the case that this page wants an anchor.
   */
  private static final String DEFAULT_ANCHOR_NAME = "x";

  /**
   * The name of the UTF-8 encoding.
   */
  public static final String ENCODING_UTF8 = "UTF-8";

  /** The top level page for this page. This is usually the same page.
    */
  private Page _topLevelPage;

  /** Full names of all inner pages of this page.
    */
  private Set _innerPages;

  /**
   * The name of the request attribute that holds the page
   * another page is included from.
   */
  public static final String PAGE = "thepageanotherisincludedfrom";

  /**
   * The delimiter that is used to separate the page name and the id.
   */
  static final String ID_SEPARATOR = "_";

  /**
   * Constructs this page.
   *
   * @param name name of the page.
   */
  protected Page(String name)
      throws IllegalArgumentException {
    super(name);
    // An inner page later replaces this with its enclosing page in setTopLevelPage; ping and
    // removePage rely on the enclosing page's inner page names to refresh or drop it together with
    // its parent.
    _topLevelPage = this;
    _innerPages = new HashSet();
  }

  /**
   * This method generates ids and increments {@link #_idCounter}.
   */
  private static synchronized int getNextId() {
    // The counter is static and shared by all sessions, so the ids are unique across the whole
    // JVM. After Integer.MAX_VALUE it wraps to negative values, which toHexString prints as eight
    // hex digits, for example ffffffff.
    return _idCounter++;
  }

  /**
   * This method computes a new unique full name for this page.
   */
  protected String computeFullName() {
    // With the name "edit" and the id 26, this yields "edit_1a". A subclass that returns the bare
    // name instead makes the page a session singleton; see isSessionSingleton.
    StringBuffer buffer = new StringBuffer(getName());
    buffer.append(ID_SEPARATOR);
    buffer.append(Integer.toHexString(getNextId()));
    return buffer.toString();
  }

  /**
   * The full name of a page is the page name appended with the page id.
   * This ensures that a page is unique in the session.
   */
  public final String getFullName() {
    // The name is computed lazily and only once, so the page keeps one id for its lifetime and its
    // URIs stay stable. The check is not synchronized.
    if (_fullName == null) {
      _fullName = computeFullName();
    }
    return _fullName;
  }

  /**
   * Adds the inner page to the internal registry.
   * @param inner inner page to be added, must not be null
   */
  final public void addInnerPage(Page inner) {
    // Only the full name is stored, not the page, so the inner page's own id is fixed here on
    // first access.
    _innerPages.add(inner.getFullName());
  }

  /**
   * Provides live set of full names of all inner pages in context
   * of the enclosed page
   * @return set of the <tt>java.lang.String</tt> objects
   */
  public Set getInnerPageNames() {
    // This is a read-only view of the live set, not a copy. Iterating it while addInnerPage runs
    // on the same page can throw ConcurrentModificationException, which is why PageManager
    // iterates it while holding the page's lock.
    return Collections.unmodifiableSet(_innerPages);
  }

  /**
   * Populates the map with the components of this page
   * and their fully qualified names.
   *
   * @param map map to which this method adds the components in the hierarchy
   * of the components and their names. The keys are the objects and their values
   * are these objects' names.
   *
   * @param actionPrefix the full name of the currently dispatched component.
   * When you call this method on the page, pass <i>null</i> because
   * the page has no prefix.
   *
   * @param isInsideForm This parameter is <i>false</i> when the component
   * is not inside a form.
   *
   * @throws InvalidComponentHierarchyException if the hierarchy of the components is invalid.
   */
  public void gatherComponents(Map map, String actionPrefix, boolean isInsideForm)
      throws InvalidComponentHierarchyException {
    Map children = getChildren();
    if (children != null) {
      // Every child is handed a null prefix because the page contributes no prefix to the
      // qualified names; the actionPrefix argument is ignored here.
      for (Iterator i = getChildren().keySet().iterator(); i.hasNext();) {
        Component child = (Component) children.get(i.next());
        child.gatherComponents(map, null, isInsideForm);
      }
    }
  }

  /**
   * Returns an encoded URI that is to be used as the action of
   * a {@link Form Form}.
   *
   * @param form form that the new URI is associated with.
   *
   * @param context {@link RequestContext RequestContext} used
   * to encode the URI.
   */
  final URI getEncodedActionUri(AbstractForm form, RequestContext context) {
    // A form posts to the bare page URI with no action parameter; the form argument is not used.
    return getEncodedUri(context, null);
  }

  /**
   * Returns an encoded URI that is to be used for pressing a {@link LinkButton LinkButton}.
   *
   * @param button button whose id is to be added to the new URI.
   *
   * @param context {@link RequestContext RequestContext} used
   * to encode the URI.
   *
   * @param parameters if not <i>null</i> these parameters are added to the URI.
   */
  final URI getEncodedActionUri(LinkButton button, RequestContext context, Map parameters) {
    // This throws InvalidComponentHierarchyException or IllegalStateException before the null
    // check can be reached. The check only matters if a null value is stored in the components
    // map.
    String action = getFullyQualifiedName(button);
    if (action == null) {
      throw new InternalError("Action requested for unknown button: " + button);
    }

    if (parameters != null) {
      // The caller's map is copied so that the action entry does not leak into it. An existing
      // "action" key in the caller's map is overwritten.
      parameters = new HashMap(parameters);
      parameters.put(ACTION, action);
    }
    else {
      parameters = Collections.singletonMap(ACTION, action);
    }

    return getEncodedUri(context, parameters);
  }

  /**
   * Returns the content type of the page.
   * The method returns "text/html;charset=UTF-8" by default.
   * You have to override it to send a different content type.
   *
   * @param context {@link RequestContext Page Context}.
   *
   * @return string that is to be used as the parameter to the method
   * {@link javax.servlet.http.HttpServletResponse#setContentType(String)}.
   */
  public String getContentType(RequestContext context) {
    return "text/html;charset=" + ENCODING_UTF8;
  }

  /**
   * Returns the date and time at which the page was last modified.
   * By default this is {@link #ALWAYS_MODIFIED}.
   *
   * @param context {@link RequestContext Page Context} given whose session and attributes
   * the modification date is computed.
   *
   * @return the date and time at which the page was last modified,
   * measured in milliseconds since January 01, 1970 GMT.
   */
  public long getLastModification(RequestContext context) {
    // This is a negative sentinel rather than a timestamp; NEVER_MODIFIED is the other sentinel
    // that callers must tell apart from real times.
    return ALWAYS_MODIFIED;
  }

  /**
   * Returns the name of the character encoding known to the client.
   * The value is to be used by the forms if they decode requests submitted
   * by the client.
   */
  public final String getFormResponseEncoding() {
    return _formResponseEncoding;
  }

  /**
   * Returns the fully qualified name that the object has
   * in the component hierarchy of this page.
   *
   * @param component The object whose full name is requested.
   * @return the fully qualified name of the object.
   * @throws IllegalStateException if the components are not known.
   * @throws InvalidComponentHierarchyException if the requested object is not registered in this page.
   */

  public final String getFullyQualifiedName(Object component) {
    if (_components == null)  {
      throw new IllegalStateException("Called when the components are not known.");
    }

    // This is a lookup by the object's equals and hashCode, so components with value-based
    // equality may resolve to each other's names.
    String name = (String) _components.get(component);
    if (name == null) {
      throw new InvalidComponentHierarchyException("The object '" + component + "' is not registered in the component "
                                                 + "hierarchy of the page" + " '" + getName()
                                                 + "'. The current hierarchy is: " + _components);
      
    }
    return name;
  }

  /**
   * Returns the number of times this page has been rendered.
   */
  public final int getRenderCount() {
    return _renderCount;
  }

  /**
   * Constructs and returns an encoded URI that points to this page.
   *
   * @param parameters if not <i>null</i>, the map containing the pairs
   * (name,value) to be added to the URI.
   */
  public final URI getEncodedUri(RequestContext context, Map parameters) {
    String pathInfo = getPathInfo();
    StringBuffer sb = new StringBuffer();
    // The full name, not the bare name, goes into the URI so that a request returns to this exact
    // cached instance.
    sb.append(PageServlet.getRawPageUri(context, getFullName()));
    if (pathInfo != null) {
      sb.append(pathInfo);
    }
    // Session encoding, such as URL rewriting, is applied before the parameters and the anchor are
    // appended, so the session id stays in the path part.
    String encodedUri = context.getResponse().encodeRedirectURL(sb.toString());
    String anchorName = _wantsAnchor?_anchorName : null;
    return Util.addToUri(encodedUri, null, parameters, anchorName);
  }

  /**
   * The path info that is appended to the URI of this page.
   *
   * @return <b>null</b> or a string starting with a '/'.
   *
   */
  protected String getPathInfo() {
    return null;
  }

  /**
   * Hook that is invoked before the page is dispatched.
   * The default implementation does nothing.
   *
   * @param context {@link RequestContext PageContext}.
   *
   * @throws IOException if an I/O error occurs.
   *
   * @throws PageException if the page cannot be prepared.
   */
  public void prepareForDispatching(RequestContext context) throws IOException, PageException {}

  /**
   * Redirects the browser to the URI. The URI is encoded before.
   *
   * @param context {@link RequestContext Page Context}.
   * @param uri URI to which the response should be redirected.
   * @throws IOException if sending the redirect fails.
   */
  public final void redirect(RequestContext context, URI uri) throws IOException {
    HttpServletResponse response = context.getResponse();
    String encodedUri = response.encodeRedirectURL(uri.toString());
    // This logs the page of the context, which may differ from this page.
    _log.debug("Sending redirect from '" + context.getPage().getFullName() + "' to '" + encodedUri + "'");
    context.sendRedirect(URI.create(encodedUri));
  }

  /**
   * Sends the browser back to this page. If the request contains neither a query string
   * nor parameters or the redirect has already taken place, this method does nothing.
   *
   * @param context {@link RequestContext Page Context}.
   * @exception IOException if sending the redirect fails.
   */
  public final void refresh(RequestContext context) throws IOException {
    if (context.isRedirectedAway()) {
      return;
    }
    // Redirecting only when there is a query string or parameters keeps a plain GET from
    // redirecting to itself over and over. Redirecting to a clean URI after a form submission
    // means a browser reload does not resend the action.
    if (context.getRequest().getQueryString() != null || !context.getParameters().isEmpty()) {
      URI encodedUri = getEncodedUri(context, null);
      _log.debug("Sending redirect to the current page '" + encodedUri + "'.");
      context.sendRedirect(encodedUri);
    } else {
      _log.debug("Skipping refresh, URI=" + context.getRequest().getRequestURI());
    }
  }

  /**
   * This method is called to render the page. Implement it
   * according to your needs.
   *
   * @param context {@link RequestContext Page Context} can be used to retrieve the
   * {@link javax.servlet.http.HttpServletRequest Request} or to encode URIs.
   *
   * @param out {@link HtmlWriter HTML writer} used to construct an HTML response.
   *
   * @throws IOException if the underlying output writer throws this exception.
   *
   * @throws PageException if the page does not find its resources that are necessary for rendering.
   */
  public abstract void render(RequestContext context, HtmlWriter out) throws IOException, PageException;

  /**
   * Wraps the writer with the HTML writer and invokes {@link #render(RequestContext, HtmlWriter)} on it.
   *
   * @param context {@link RequestContext Page Context} used to pass over to <code>render(RequestContext, HtmlWriter)</code>.
   *
   * @param out {@link java.io.Writer Writer} instance that is to wrap using an <code>HtmlWriter</code>.
   *
   * @exception IOException if the underlying output writer throws while writing the data.
   *
   * @exception PageException if the page does not find its resources that are necessary for rendering.
   */
  public final void render(RequestContext context, Writer out) throws IOException, PageException {
    // The count rises before rendering, so a render that throws is still counted.
    ++_renderCount;
    render(context, new HtmlWriter(out));
  }

  /**
   * Renders an anchor into the writer. This anchor is not visible on the page.
   * If the anchor name differs from <i>x</i>, the anchor <i>x</i> is written as well.
   *
   * @param out {@link HtmlWriter HTML writer} used to write the anchor into.
   *
   * @exception IOException if the underlying output writer throws this exception.
   */
  public final void renderAnchor(HtmlWriter out) throws IOException {
    // The default anchor is always written, so URIs built with "#x" still find a target when a
    // custom anchor name is set.
    if (!DEFAULT_ANCHOR_NAME.equals(_anchorName)) {
      // Also output the default anchor.
      out.write("<a name='");
      out.write(DEFAULT_ANCHOR_NAME);
      out.write("'></a>");
    }

    out.write("<a name='");
    // The anchor name is written unescaped inside single quotes, so the name must not contain
    // quote characters.
    out.write(_anchorName);
    out.write("'></a>\n");

  }

  /**
   * Sets the encoding to be used if forms hold parameters with a
   * non-ASCII character.
   */
  public final void setFormResponseEncoding(String encoding) {
    assert encoding != null;
    _formResponseEncoding = encoding;
  }

  /**
   * Asks the page to process a request. The action is taken from
   * the request parameter {@link #ACTION}.
   *
   * @param context {@link RequestContext Page Context} containing
   * the {@link RequestParameters request parameters} to be processed.
   *
   * @throws InvalidRequestException if the request is invalid.
   *
   * @throws IOException if an I/O-related error occurs.
   *
   * @throws OutOfSequenceException if the request is out of sequence.
   *
   * @throws PageException on another error.
   */
  protected void dispatch(RequestContext context)
      throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
    RequestParameters parameters = context.getParameters();
    _log.debug("Dispatching parameters = " + parameters);
    // A missing action parameter is passed on as null.
    String action = (String) parameters.get(ACTION);
    dispatch(action, context);
  }

  /**
   * Returns <i>true</i> if this page has requested the anchor.
   * @see #setWantsAnchor(boolean,String)
   */
  protected final boolean getWantsAnchor() {
    return _wantsAnchor;
  }

  /**
   * Includes the resource at the given path into the response.
   * During the inclusion this page and the context are available
   * as the request attributes {@link #PAGE} and {@link #CONTEXT}.
   *
   * @param context The context of the current request.
   *
   * @param path The path of the resource to be included. A leading '/'
   * is added if missing.
   */
  protected final void include(RequestContext context, String path)
       throws IOException, ServletException {
    // An empty path throws StringIndexOutOfBoundsException here.
    if (path.charAt(0) != '/') {
      path = '/' + path;
    }
    HttpServletRequest request = context.getRequest();
    RequestDispatcher dispatcher = request.getRequestDispatcher(path);

    // The attributes are set just before the include and removed after it. If the include throws,
    // they are not removed and stay on the request.
    request.setAttribute(PAGE, this);
    request.setAttribute(CONTEXT, context);
    dispatcher.include(request, context.getResponse());
    request.removeAttribute(PAGE);
    request.removeAttribute(CONTEXT);
  }

  /**
   * When a page is newly constructed, this method is invoked by the page manager
   * before the page is put into the cache.
   */
  protected void init() throws IOException, ServletException {}

/**
   * Hook that is invoked before the page is rendered.
   * The default implementation does nothing.
   *
   * @param context {@link RequestContext Page Context} can be used to retrieve the
   * {@link javax.servlet.http.HttpServletRequest Request} or to encode URIs.
   *
   * @throws IOException if an I/O error occurs.
   *
   * @throws PageException if the page does not find its resources that are necessary for rendering.
   */
  protected void prepareForRendering(RequestContext context) throws IOException, PageException {}

  /**
   * This method tells the page whether it is going to use the anchor.
   * If <i>wantsAnchor</i> is <i>true</i>, then the page adds the anchor
   * to the URIs that are used to refer to itself.
   *
   * @param wantsAnchor <code>true</code> means: the anchor shall be used.
   *
   * @param anchorName name of the anchor; if this is <code>null</code>, then <i>x</i> is used.
   */
  public final void setWantsAnchor(boolean wantsAnchor, String anchorName) {
    _wantsAnchor = wantsAnchor;
    // A null name falls back to "x". Renaming the anchor does not affect whether one is used; only
    // wantsAnchor decides that.
    _anchorName = anchorName == null?DEFAULT_ANCHOR_NAME : anchorName;
  }

 /**
   * Gathers component into the map.
   */
  final Map gatherComponents() throws InvalidComponentHierarchyException {
    Map map = new HashMap();
    gatherComponents(map, null, false);
    return map;
  }

  /**
   * Sets the map of components.
   */
  final void setComponents(Map components) {
    _components = components;
  }

  /**
   * Gets the map of components.
   */
  protected final Map getComponents() {
    return _components;
  }

  /**
   * Returns the top level page.
   */
  public final Page getTopLevelPage() {
    return _topLevelPage;
  }

  /**
   * Sets the top level page.
   */
  public final void setTopLevelPage(Page page) {
    if( page==null )
      throw new IllegalArgumentException("Null top level page is not allowed.");
    _topLevelPage = page;
    // The enclosing page records this page's full name, which makes it part of ping and removePage
    // on the enclosing page. Calling this twice with different pages registers it in both.
    _topLevelPage.addInnerPage(this);
  }

  /**
   * Marks this page as the target page of the request.
   *
   * @param context {@link RequestContext RequestContext} that is used to mark the page.
   */
  public final void markAsTargetPage(RequestContext context) {
    context.setTargetPage(this);
  }

  /**
   * Tells whether this page is a singleton per session, i.e. each
   * session may have at most one instance of this page.
   *
   * @return name is the same as full name.
   */
  public final boolean isSessionSingleton() {
    // This is true only when computeFullName is overridden to return the bare name, because the
    // default name always has the "_" suffix appended.
    return getFullName().equals(getName());
  }

  /**
   * Returns the full name of this page followed by the inherited string representation.
   */
  public String toString() {
    return getFullName() + super.toString();
  }

  /**
   * Gets the URL of the online help file to be displayed as help
   * to the current context.
   *
   * @param context RequestContext
   * @return URL to be called to retrieve online help to the context
   */
  public URI getOnlineHelpUrl(RequestContext context) {
    return getOnlineHelpUrl(context, getOnlineHelpKey());
  }
  
  /**
   * Returns the URL for context sensitiv help using the given key.
   * This is the URL to be called when the online help feature
   * on a resource is chosen:
   *  &lt;a onclick="javascript:openContextHelpWindow(this)" 
   *   target="help-window" href="..." &gt;
   *  
   *  @param helpKey The path of the help item
   *  @return URL of context sensitive help
   */  
  public static URI getOnlineHelpUrl(RequestContext context, String helpKey) {
    return HelpFilter.getOnlineHelpUrl(context.getRequest(), helpKey);
  }
  
  /**
   * Returns the key for context sensitive help of this page.
   *  
   *  The default implementation returns the full name of the page
   *  without the part after the last '_'.
   *  Overwrite this method to create a different key.
   *  
   *  @return key of context sensitive help
   */  

  protected String getOnlineHelpKey(){
    String helpKey = getFullName();
    // The cut is made at the last "_", so for "my_page_1f" the key is "my_page". A singleton name
    // that itself contains "_" loses its tail here.
    int underScorePos = helpKey.lastIndexOf('_');
    if (underScorePos >= 0) {
      helpKey = helpKey.substring(0, underScorePos);
    }
    return helpKey;
  }
}
