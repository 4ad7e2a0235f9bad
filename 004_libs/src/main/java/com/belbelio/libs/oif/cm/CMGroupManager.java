/*
 * Looks up user groups by name through the XML API client, turns each result into a CMSimpleGroup
 * and keeps it in an optional Ehcache keyed by group name. fetchGroup serves a cached entry when
 * there is one and otherwise calls fetchAndCacheGroup, fetchMissingGroups fetches all uncached
 * handles in one batch, and addPeopleForQuery caches every group a query returns. Every request
 * asks for the fields named in addElementsForGroup, and parseGroup reads those same fields, so a
 * subclass that changes one must change the other. Spring supplies the bean name and the cache,
 * and initialize runs when this bean's own context refreshes, reading whether the user-management
 * handler is internal. The lookup and cache-clearing methods synchronize on the manager.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.jif.um.UMGroupAccessor;
import com.belbelio.libs.log.CacheLogger;
import com.belbelio.libs.oif.AuthenticationFailedException;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedXMLAPIException;
import com.belbelio.libs.util.ConfigException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIConfig;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.w3c.dom.Element;

public class CMGroupManager
    extends AbstractManager
    implements BeanNameAware, InitializingBean, ApplicationListener
{
	protected final Log _log = LogFactory.getLog(getClass());
	/**
	 * Config key whose "handler" value decides _isInternal; the public constructor uses
	 * "userManagement.live".
	 */
	private final String _userManagerKey;

	private String           _id;
	/**
	 * Set only by initialize, so it stays false until a refresh succeeds.
	 */
	private boolean          _isInternal;
	protected PermissionFactory _permissionFactory;
	/**
	 * When null, caching is off: every fetch goes to the server and fetchMissingGroups does
	 * nothing.
	 */
	protected Ehcache              _groupCache;
	/**
	 * Entity queried by every group request and by createGroupQuery; the public constructor uses
	 * "secondaryGroupProxy".
	 */
	protected final String _groupEntityName;

	public CMGroupManager(XMLAPIConfig config, XMLAPIClient client) {
		this(config,client,"userManagement.live", "secondaryGroupProxy");
	}

	/**
	 * Lets subclasses read a different config key and query a different group entity.
	 */
	protected CMGroupManager(XMLAPIConfig config, XMLAPIClient client, String userManagerKey, String groupEntityName) {
		super(config, client);
		_userManagerKey = userManagerKey;
		_groupEntityName = groupEntityName;
	}

  public synchronized boolean isInternal()
  {
    return _isInternal;
  }

	/**
	 * True only when the handler value is exactly "internal"; a null value gives false.
	 */
	private final boolean fetchType()
	throws XMLAPIException, ConfigException
	{
		XmlConfig userManConfig =	getSystemConfigAccessor().getElements(_userManagerKey);
		String type = userManConfig.getValue("handler");
    return "internal".equals(type);
  }

  public void setBeanName(String id)
  {
    _id = id;
  }

	/**
	 * parseGroup reads exactly these three children from each returned element.
	 */
	protected void addElementsForGroup(Element element)
  {
    XMLAPIUtils.addElement(element, "name");
    XMLAPIUtils.addElement(element, "displayTitle");
    XMLAPIUtils.addElement(element, "realName");
  }

  /**
   * Drops every cached group, so the next fetchGroup for any name queries the server again.
   */
  synchronized public void forget()
  {
    if (_groupCache != null)
    {
      _groupCache.removeAll();
    }
  }

  public void onApplicationEvent(ApplicationEvent event)
  {
    // Refresh events from a context with no local bean named _id are ignored. initialize runs
    // again on each refresh of the bean's own context.
    if ((event instanceof ContextRefreshedEvent) && isOwnApplicationContext(((ContextRefreshedEvent)event).getApplicationContext()))
    {
      initialize();
    }
  }

  public void initialize()
  {
    try
    {
      // If this fails, the error is logged and the previous value is kept.
      _isInternal = fetchType();
    }
    catch (XMLAPIException e)
    {
      _log.error("Cannot initialize, XML communication failed", e);
    }
    catch (ConfigException e)
    {
      _log.error("Cannot initialize, illegal configuration", e);
    }
  }

  private boolean isOwnApplicationContext(ApplicationContext context)
	{
		// containsLocalBean does not look at parent contexts. _id must already be set by
		// setBeanName.
		return context.containsLocalBean(_id);
	}

	public void setPermissionFactory(PermissionFactory permissionFactory)
	{
		_permissionFactory = permissionFactory;
	}

  public void setGroupCache(Ehcache groupCache)
  {
    _groupCache = groupCache;
  }

  /* (non-Javadoc)
  * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
  */
  public void afterPropertiesSet()
  {
    if (_groupCache != null)
    {
      // Logs this cache's events under the label "group".
      _groupCache.getCacheEventNotificationService().registerListener(new CacheLogger(_log, "group"));
    }
  }

  synchronized public void forgetGroup(String name)
  {
    if (_groupCache != null)
    {
      _groupCache.remove(name);
    }
  }

  synchronized public CMGroupHandle getGroupHandle(String name)
  {
    // No server call is made, so this does not check that the group exists.
    return new CMGroupHandle(this, name);
  }

  synchronized public CMSimpleGroup fetchGroup(String name)
  throws GroupDoesNotExistException, OifException
  {
    // A cache hit returns the stored object with no server call. A miss, or a null cache, falls
    // through to fetchAndCacheGroup.
    net.sf.ehcache.Element cacheElement =
      _groupCache == null ? null : _groupCache.get(name);
    CMSimpleGroup group = cacheElement == null ?
      fetchAndCacheGroup(name) : (CMSimpleGroup) cacheElement.getObjectValue();
    return group;
  }

  protected CMSimpleGroup parseGroup(Element element)
  throws XMLAPISyntaxException
  {
    String name = XMLAPIUtils.processElementAsString(element, "name");
    String displayTitle = XMLAPIUtils.processElementAsString(element, "displayTitle");
    String realName = XMLAPIUtils.processElementAsString(element, "realName");

    return new CMSimpleGroup(this, name, realName, displayTitle);
  }

  protected CMSimpleGroup fetchAndCacheGroup(String name)
  throws GroupDoesNotExistException, OifException
  {
    try
    {
      // Builds a "get" request on the group entity that matches the "name" field to the given
      // name.
      SimpleRequest request = createSimpleRequest(_groupEntityName, "name", name, "get");
      Element commandElement = request.getCommandElement();
			addElementsForGroup(commandElement);
      Element element = performSingleValuedRequest(request, false);
      CMSimpleGroup group = null;
      if (element == null)
      {
        if (_groupCache != null)
        {
          // Removes any stale entry for this name before the missing-group error is thrown.
          _groupCache.remove(name);
        }
        throw new GroupDoesNotExistException("The group '" + name + "' does not exist.", name);
      }
      group = parseGroup(element);
			if (_groupCache != null)
			{
				// Stored under the requested name, while the batch and query paths key entries by
				// the parsed group name.
				_groupCache.put(new net.sf.ehcache.Element(name, group));
			}
      return group;
    }
    catch (XMLAPIException e)
    {
      // Every XML API failure reaches the caller as WrappedXMLAPIException.
      throw new WrappedXMLAPIException(e);
    }
  }

  /**
   * Fills the cache in a single request. Every element of handles must be a CMGroupHandle, or the
   * cast fails.
   */
  synchronized public void fetchMissingGroups(Set handles)
  throws OifException
  {
    if (_groupCache == null)
    {
      return;
    }
    // For example, three handles with one name already cached give two MapQuery entries.
    List queries = new ArrayList(handles.size());
    for (Iterator i = handles.iterator(); i.hasNext();)
    {
      CMGroupHandle h = (CMGroupHandle) i.next();
      if (!_groupCache.isKeyInCache(h.getName()))
      {
        queries.add(new MapQuery(_groupEntityName, "name", h.getName()));
      }
    }
    if (!queries.isEmpty())
    {
      // This batch queries the _groupEntityName entity, like fetchGroup.
      SimpleRequest request = createSimpleRequest(_groupEntityName, queries, "get", null);
      addElementsForGroup(request.getCommandElement());
      try
      {
        // Names the server does not return stay uncached, so a later fetchGroup queries them one
        // by one.
        List elements = performMultiValuedRequest(request, false);
        for (Iterator i = elements.iterator(); i.hasNext();)
        {
          Element element = (Element) i.next();
          CMSimpleGroup group = parseGroup(element);
          _groupCache.put(new net.sf.ehcache.Element(group.getName(), group));
        }
      }
      catch (XMLAPIException e)
      {
        throw new WrappedXMLAPIException(e);
      }
    }
  }

  public void deleteGroup(CMGroupHandle handle)
  throws OifException
  {
    String name = handle.getName();
    log("Deleting user with name " + name);
    // The accessor is built from this manager's own config and client.
    UMGroupAccessor accessor = new UMGroupAccessor(getConfig(), getClient());
    try
    {
      accessor.delete(name);
    }
    catch (XMLAPIException e)
    {
      throw new WrappedXMLAPIException(e);
    }
    finally
    {
      // Runs even when the delete fails, so the next fetch reads the group from the server.
      forgetGroup(name);
    }
  }

  protected Set parseHasGlobalPermissions(Element e)
  {
    return null;
  }

  public PeopleMapQuery createGroupQuery(String key, String value)
  {
    return new PeopleMapQuery(_groupEntityName, key, value);
  }

  synchronized public CMPeopleHandle getPeopleHandle(String identifier)
 	throws OifException
  {
    // An identifier is a one-character prefix followed by a name: "gadmins" gives prefix "g" and
    // name "admins". Null or shorter input is rejected.
    if (identifier == null || identifier.length() < 2)
    {
      throw new OifException("Invalid people identifier '" + identifier + "'");
    }
    String prefix = identifier.substring(0, 1);
    String name = identifier.substring(1);
    return createPeopleHandle(prefix, name);
  }

  protected CMPeopleHandle createPeopleHandle(String prefix, String name)
    throws OifException
  {
    // Only "g" (group) is accepted here. Subclasses can override this method to accept other
    // prefixes.
    if (prefix.equals("g"))
    {
      return getGroupHandle(name);
    }
    throw new OifException("Invalid people identifier '" + prefix + name + "'");
  }

  synchronized public List fetchPeopleHandles(PeopleQuery peopleQuery)
  throws OifException
  {
    // Handles are appended in the order the server returns the groups.
    List result = new ArrayList();
    try
    {
      addPeopleForQuery(peopleQuery, result);
    }
    catch (XMLAPIException e)
    {
      throw new WrappedXMLAPIException(e);
    }
    return result;
  }

  protected void addPeopleForQuery(PeopleQuery peopleQuery,
      List result)
  throws OifException, XMLAPIException, AuthenticationFailedException,
      XMLAPISyntaxException
  {
    // Each returned group is cached under its parsed name, and its handle is added to result.
    SimpleRequest request = createSimpleRequest(_groupEntityName, peopleQuery, "get");
    addElementsForGroup(request.getCommandElement());
    List elements = performMultiValuedRequest(request, false);
    for (Iterator i = elements.iterator(); i.hasNext();)
    {
      Element e = (Element) i.next();
      CMSimpleGroup g = parseGroup(e);
      if (_groupCache != null)
      {
        _groupCache.put(new net.sf.ehcache.Element(g.getName(), g));
      }
      result.add(g.getHandle());
    }
  }
}
