/*
 * Filter variant that sets the remote user from the remoteUser init parameter; with no parameter
 * it supplies no provider.
 */
package com.belbelio.libs.http;

import javax.servlet.FilterConfig;

public class StaticRemoteUserInjectingFilter extends RemoteUserInjectingFilter {

  @Override
  protected RemoteUserProvider getProviderFromConfig(FilterConfig config) {
    final String remoteUser = config.getInitParameter("remoteUser");
    return null == remoteUser ? null : new StaticRemoteUserProvider(remoteUser);
  }
}
