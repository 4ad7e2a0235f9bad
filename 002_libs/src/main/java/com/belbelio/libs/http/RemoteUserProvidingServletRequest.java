/*
 * Wraps a servlet request so that getRemoteUser comes from a RemoteUserProvider rather than the
 * container, asked on first use and then stored.
 */
package com.belbelio.libs.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RemoteUserProvidingServletRequest extends HttpServletRequestWrapper {

  private static final String UNDEFINED = "?";
  private final RemoteUserProvider _provider;
  private final HttpServletRequest _wrapped;
  private String _remoteUser = UNDEFINED;

  public RemoteUserProvidingServletRequest(HttpServletRequest request, RemoteUserProvider provider) {
    super(request);
    _wrapped = request;
    _provider = provider;
  }

  @Override
  public String getRemoteUser() {
    // Reference comparison with the sentinel, so a null from the provider is also stored and not
    // looked up again.
    if (UNDEFINED == _remoteUser) {
      _remoteUser = _provider.getRemoteUser(_wrapped);
    }
    return _remoteUser;
  }
}
