/*
 * Provider that ignores the request and returns the name given at construction, which may be null.
 */
package com.belbelio.libs.http;

import javax.servlet.http.HttpServletRequest;

public class StaticRemoteUserProvider implements RemoteUserProvider {
  private String _remoteUser;

  public StaticRemoteUserProvider(String remoteUser) {
    _remoteUser = remoteUser;
  }
  
  @Override
  public String getRemoteUser(HttpServletRequest request) {
    return _remoteUser;
  }
}
