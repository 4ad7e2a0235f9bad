package com.belbelio.libs.page;

import com.belbelio.libs.collection.AgingMap;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This class has the responsibility to create and cache the instances of pages.
 * A page manager is created per session
 * (see {@link #createInstance(HttpServletRequest, ServletContext)}).
 * </p>
 * <p>
 * Cached pages expire after {@link #PAGE_CACHE_TIMEOUT} minutes
 * unless they are refreshed, e.g. by {@link #ping(Page)}.
 * </p>
 */
public class PageManager implements HttpSessionBindingListener {

  /**
   * The session attribute under which the theme change counter is stored.
   */
  private static final String THEME_CHANGE_COUNTER = "themechanges";

  /**
   * The parameter key used to transport the value of the theme
   * change counter by request.
   */
  private static final String PARAM_THEME_CHANGE_COUNTER = "tcc";

  /** The map from page names to page classes. */
  private PageMap _map;

  /**
   * This attribute maps from the full name onto
   * {@link Page page objects}.
   */
  private AgingMap _pageForFullName;

  /** Log used to write debug statements. */
  private static Log _log = LogFactory.getLog(PageManager.class);

  /**
   * The name of the servlet init parameter, the value
   * of which is a positive integer representing
   * the pages' timeout in minutes.
   */
  public static final String PAGE_CACHE_TIMEOUT = "page-cache-timeout";

  /** This is the HTTP session attribute under which the page manager is stored. */
  static final String PAGE_MANAGER = "com.belbelio.libs.page.pageCache";

  /**
   * Returns the page manager for the session. If the page manager does not yet exist,
   * a new manager is created.
   *
   * @param req <i>javax.servlet.http.HttpServletRequest</i>
   * @throws IllegalStateException if the method
   * {@link HttpServletRequest#getSession(boolean)} throws this exception.
   */
  public static PageManager createInstance(HttpServletRequest req, ServletContext ctx) {
    // getSession(true) creates a session if there is none, so every caller ends up with a manager.
    final HttpSession session = req.getSession(true);

    // Synchronized so that only one manager is created per session.
    synchronized (session) {
      // Locking on the session object only serializes callers if the container returns the same
      // session instance for each request, which the servlet specification does not guarantee.
      PageManager m = (PageManager) session.getAttribute(PAGE_MANAGER);
      if (m == null) {
        m = new PageManager(ctx);
        session.setAttribute(PAGE_MANAGER, m);
      }
      return m;
    }
  }

  /**
   * Returns the page manager that is connected with the session.
   *
   * @param req HTTP servlet request whose session must contain the page manager.
   * @return the session's page manager.
   *
   * @throws IllegalStateException when the session does not contain
   * a page manager.
   */
  public static PageManager getInstance(HttpServletRequest req)
      throws IllegalStateException {
    // This also creates a session if none exists, and then throws because that fresh session has
    // no manager.
    final HttpSession session = req.getSession(true);
    synchronized (session) {
      PageManager m = (PageManager) session.getAttribute(PAGE_MANAGER);
      if (m == null) {
        throw new IllegalStateException("The page manager has not been created yet.");
      }
      return m;
    }
  }

  /**
   * Instances of this class must be created via {@link #createInstance(HttpServletRequest, ServletContext)}.
   */
  protected PageManager(ServletContext ctx) {
    String cacheTimeoutString = ctx.getInitParameter(PAGE_CACHE_TIMEOUT);
    int cacheTimeout = 10; // Use this as default timeout in minutes.
    if (cacheTimeoutString != null) {
      try {
        final int i = Integer.parseInt(cacheTimeoutString);
        // Zero, negative and unparsable values all fall back to the 10 minute default.
        if (i <= 0) {
          _log.warn("Value '" + i + "' of " + PAGE_CACHE_TIMEOUT + " is not positive."
                            + " Will use " + cacheTimeout + " minute(s).");
        } else {
          cacheTimeout = i;
        }
      } catch (NumberFormatException e) {
        _log.warn("Value '" + cacheTimeoutString + "' of " + PAGE_CACHE_TIMEOUT + " cannot be parsed."
                          + " Will use " + cacheTimeout + " minute(s).");
      }
    }
    else {
      _log.info("No value for " + PAGE_CACHE_TIMEOUT + " given. Will use " + cacheTimeout + " minute(s).");
    }

    _log.debug("Constructing page cache with timeout " + cacheTimeout + " minute(s).");
    // The timeout is converted from minutes to milliseconds. A value above about 35791 minutes
    // overflows the int.
    _pageForFullName = new AgingMap(cacheTimeout * 60000);
    _log.debug("Instance created.");
  }

  /**
   * Returns a page that has the given name. However, if the page has been created earlier
   * and is still cached, you get that page rather than a new instance.
   *
   * @param fullName full name of the page.
   *
   * @exception IllegalStateException if the map of pages has not been set yet.
   * @exception PageException if the page with the given name is unknown or cannot be created.
   */
  public synchronized Page getPage(String fullName) throws IllegalStateException,
                                                           PageException {
    String name = fullName;
    // The base name ends at the first "_", so "edit_1a" maps to "edit". A name that starts with
    // "_" (idx 0) is used whole.
    int idx = fullName.indexOf("_");
    if (idx > 0) {
      name = fullName.substring(0, idx);
    }
    Page page = (Page) _pageForFullName.get(fullName);
    // A cached page under this key whose base name differs is ignored and replaced with a new
    // instance of the named class.
    if (page != null && !name.equals(page.getName())) {
      page = null;
    }

    if (page == null) {
      final Class pageClass = getClass(name);
      try {
        final Constructor c =
           pageClass.getConstructor(String.class);
        // The page class must have a public constructor taking a single String.
        page = (Page) c.newInstance(new String[] {name});

        // init runs before the page is cached, so a failing page never enters the cache. Its
        // exception is wrapped as a PageException.
        page.init();
        _log.debug("Putting new page '" + page.getFullName() + "' with class " + pageClass.getName()
                           + " into the cache.");

        // Session singletons are stored with the max age -1.
        long maxAge = page.isSessionSingleton() ? -1L : _pageForFullName
            .getDefaultMaxAge();

        // The new page is stored under its own freshly computed full name, not under the requested
        // one, so an expired or unknown id leads to a page with a new id.
        _pageForFullName.put(page.getFullName(), page, maxAge);
      } catch (Exception e) {
        throw new PageException(e);
      }
    } else {
      _log.debug("Page '" + fullName + "' is already cached.");
    }
    // Expired entries are purged on every lookup, including after a cache hit.
    _pageForFullName.cleanup();

    return page;
  }

  /**
   * Refreshes the cached page with the given full name,
   * see {@link #ping(Page)}.
   *
   * @param pageName page full name.
   */
  public void ping(String pageName) {
    // The lookup happens outside the manager's lock. An unknown or expired name gives null, which
    // ping(Page) ignores.
    Page page = (Page) _pageForFullName.get(pageName);
    ping(page);
  }

  /**
   * Refreshes the page, its inner pages and, for subpages,
   * the pages they return to in the cache.
   */
  void ping(Page page) {
    // The loop follows the chain of return pages from subpages, so a subpage keeps its caller
    // alive. A cycle in that chain would loop forever.
    while (page != null) {
      synchronized (page) {
        // Make now() the 'last access time' for the page.
        _pageForFullName.refresh(page.getFullName());

        // Make now() the 'last access time' for all inner pages.
        for (Iterator i = page.getInnerPageNames().iterator(); i.hasNext();) {
          _pageForFullName.refresh(i.next());
        }
        if (page instanceof Subpage) {
          // move to next level
          page = ((Subpage) page).getReturnPage();

        } else {
          page = null;
        }
      }
    }
  }

  /**
   * Yields the timeout for the page, for which the given name
   * is associated
   *
   * @return timeout in ms
   */
  public long getMaxAge(String pageName) {
    return _pageForFullName.getMaxAge(pageName);
  }

  /**
   * Predicate for page in context of this manager.
   * A page is alive as long as it is in cache.
   */
  public boolean isAlive(String pageName) {
    return null != _pageForFullName.get(pageName);
  }

  /**
   * Returns the URI of the page that can be accessed through the servlet.
   * @param context the request context.
   * @param pageName page name
   * @param params parameters to be added to the URI, can be <i>null</i>.
   */
  public static URI getEncodedPageUrl(RequestContext context, String pageName, Map params) {
    return getEncodedPageUrl(context, pageName, null, params);
  }

  /**
   * Returns the URI of the page that can be accessed through the servlet.
   * @param context the request context.
   * @param pageName page name
   * @param pathInfo path info to be added to the URI, can be <i>null</i>.
   * @param params parameters to be added to the URI, can be <i>null</i>.
   */
  public static URI getEncodedPageUrl(RequestContext context, String pageName, String pathInfo,
                                      Map params) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(PageServlet.getRawPageUri(context, pageName));
    Util.addPathInfoToUri(buffer, pathInfo);
    buffer = new StringBuffer(context.getResponse().encodeRedirectURL(buffer.toString()));

    Util.addParametersToUri(buffer, params);
    return URI.create(buffer.toString());
  }

  /**
   * Returns the URI of the page but it inserts the parameter
   * "theme change counter". If this counter is increased
   * the browser will load the page from server instead of using its cache.
   *
   * @param context the request context.
   * @param pageName page name
   * @param params parameters to be added to the URI, can be <i>null</i>.
   */
  public static URI getEncodedCachedPageUrl(RequestContext context, String pageName,
                                            Map params) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(PageServlet.getRawPageUri(context, pageName));

    buffer = new StringBuffer(context.getResponse().encodeRedirectURL(buffer.toString()));

    // add theme change counter
    String themeChangeCounter = getThemeChangeCounter(context);
    if (params == null) {
      params = Collections.singletonMap(PARAM_THEME_CHANGE_COUNTER, themeChangeCounter);
    } else {
      params = new HashMap(params);
      params.put(PARAM_THEME_CHANGE_COUNTER, themeChangeCounter);
    }

    Util.addParametersToUri(buffer, params);

    return URI.create(buffer.toString());
  }

  /**
   * Returns the theme change counter, or "0" if it is not set.
   */
  public synchronized static String getThemeChangeCounter(RequestContext context) {
    HttpSession session = context.getRequest().getSession(true);
    String counter = (String) session.getAttribute(THEME_CHANGE_COUNTER);
    return (counter != null) ?  counter : "0";
  }

  /**
   * Increments the theme change counter.
   */
  public synchronized static void incrementThemeChangeCounter(RequestContext context) {
    HttpSession session = context.getRequest().getSession(true);
    String param = (String) session.getAttribute(THEME_CHANGE_COUNTER);
    // The counter is stored as a String and starts at 1 on its first increment. The static
    // synchronized lock is shared by all sessions.
    int counter = (param != null) ?  Integer.parseInt(param) + 1 : 1;
    session.setAttribute(THEME_CHANGE_COUNTER, String.valueOf(counter));
  }

  /**
   * Sets the page map that can be used to create page objects.
   */
  public synchronized void setMap(PageMap map) {
    _map = map;
  }

  /**
   * This method is public only because of the requirements of the servlet API.
   * It must not be used by anyone but the servlet.
   */
  public void valueBound(HttpSessionBindingEvent event) {
    // nothing relevant to do
  }

  /**
   * This method is public only because of the requirements of the servlet API.
   * It must not be used by anyone but the servlet.
   */
  public void valueUnbound(HttpSessionBindingEvent event) {
    _log.debug("PageManager removed from session. Cleaning up cache.");
    _pageForFullName.cleanup();
    // Any later use of this manager after it leaves the session throws NullPointerException.
    _pageForFullName = null;
  }

  /**
   * This method removes the page with all of its inner pages from the page cache.
   * @param fullName the full name of the page to be removed.
   */
  public void removePage(String fullName) {
    // Only the page's direct inner page names are removed, not the inner pages of those pages.
    Page page = (Page) _pageForFullName.remove(fullName);
    if (page != null) {
      synchronized (page) {
        _log.debug("Removing page '" + fullName + "' from the cache.");
        for (Iterator i = page.getInnerPageNames().iterator(); i.hasNext();) {
          _pageForFullName.remove(i.next());
        }
      }
    }
  }

  /**
   * Writes statistics of {@link #_pageForFullName} to the debug log, if the latter has debugging enabled.
   */
  public void logStatistics() {
    _log.debug("Page Manager statistics: pages=" + _pageForFullName.toString());
  }

  /** Looks up the class for the page name.
   *
   * @param name page name.
   * @exception IllegalStateException if the map of pages has not been set yet.
   * @exception PageException if the page name is unknown.
   */
  private synchronized Class getClass(String name) throws IllegalStateException,
                                                          PageException {
    if (_map == null) {
      throw new IllegalStateException("The page map has not been set yet.");
    }

    final Class pageClass = _map.get(name);
    if (pageClass == null) {
      throw new PageException("The page with the name '" + name + "' is unknown.");
    }

    return pageClass;
  }
}
