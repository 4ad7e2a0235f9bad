package com.belbelio.libs.jif.cache;

import com.belbelio.libs.jif.cm.CMUserProxyAccessor;
import com.belbelio.libs.util.LocalizableException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches per-permission answers for one login; entries persist until invalidate() replaces the
 * map, so a revoked permission stays granted here until then.
 */
public class CMCachedUserData {
  private static Log _log = LogFactory.getLog(com.belbelio.libs.jif.cache.CMCachedUserData.class);

  /** The login of the user whose data is cached. */
  private final String login;
  /** The accessor through which the permissions are to be fetched from the remote app. */
  private final CMUserProxyAccessor userProxyAccessor;
  /** The fetched permissions are stored inside this map. */
  private Map globalPermissionCache;

  public CMCachedUserData(String login, CMUserProxyAccessor userProxyAccessor) {
    this.login = login;
    this.userProxyAccessor = userProxyAccessor;

    invalidate();
  }

  /** Invalidate all cached properties. */
  public void invalidate() {
    // A new map instead of clear(), so the constructor can use this to create the initial map.
    globalPermissionCache = new HashMap();
  }

  /**
   * @return <code>true</code> if the user has the permission <var>globalPermission</var>.
   */
  public boolean hasGlobalPermission(String globalPermission) {
    Boolean cachedValue = (Boolean) globalPermissionCache.get(globalPermission);
    if (cachedValue == null) {
      try {
        cachedValue = userProxyAccessor.hasGlobalPermission(login, globalPermission);
      } catch (LocalizableException e) {
        _log.error("Fetching the global permission '" + globalPermission + "' for user '" + login
            + "' failed. We assume the permission is not granted.", e);
        cachedValue = Boolean.FALSE;
      }
      // A failed fetch is cached as false too, so the remote app is not asked again for that
      // permission until invalidate() is called.
      globalPermissionCache.put(globalPermission, cachedValue);
    }
    return cachedValue.booleanValue();
  }
}
