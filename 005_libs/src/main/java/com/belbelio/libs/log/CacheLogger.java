/*
 * Reports each Ehcache element event (put, update, remove, evict, expire, remove-all, dispose) for
 * one named kind of cached entity as a debug message on the given commons-logging Log, naming the
 * element's key; no callback uses its cache argument.
 */
package com.belbelio.libs.log;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.logging.Log;

public class CacheLogger implements CacheEventListener {

  private final Log _log;

  /**
   * Singular label used in every message; notifyRemoveAll pluralises it by appending "s", so
   * "user" logs "Removing all users".
   */
  private final String _entity;

  public CacheLogger(Log log, String entity) {
    super();
    _log = log;
    _entity = entity;
  }

  public void dispose() {
    _log.debug("Disposing " + _entity + " cache");
  }

  public void notifyElementEvicted(Ehcache cache, Element element) {
    _log.debug("Evict " + _entity + ": " + element.getObjectKey());
  }

  public void notifyElementExpired(Ehcache cache, Element element) {
    _log.debug("Expired " + _entity + ": " + element.getObjectKey());
  }

  public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
    _log.debug("Adding new " + _entity + ": " + element.getObjectKey());
  }

  public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
    _log.debug("Removing " + _entity + ": " + element.getObjectKey());
  }

  public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
    _log.debug("Updating " + _entity + ": " + element.getObjectKey());
  }

  public void notifyRemoveAll(Ehcache cache) {
    _log.debug("Removing all " + _entity + "s");
  }

  /**
   * The copy shares the same Log and entity label, since Object.clone copies fields shallowly.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}
