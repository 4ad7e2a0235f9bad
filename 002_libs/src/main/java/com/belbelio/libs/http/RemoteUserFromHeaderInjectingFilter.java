package com.belbelio.libs.http;

import javax.servlet.FilterConfig;

/**
 * The RemoteUserFromHeaderInjectingFilter is a {@link javax.servlet.Filter}
 * that uses {@link RemoteUserFromHeaderProvider} to provide a servlet wrapper for the remote user.
 * The servlet wrapper returns the value of the header as specified by the
 * <tt>header</tt> init parameter. Without that init parameter no wrapper is used.
 * The init parameter <tt>standardRemoteUserConsideration</tt> can be used to configure
 * if and how the standard remote user shall be used.
 */
public class RemoteUserFromHeaderInjectingFilter extends RemoteUserInjectingFilter {
	protected RemoteUserProvider getProviderFromConfig(FilterConfig config) {
      String header = config.getInitParameter("header");
      // Without a header init parameter no provider is built, so the base filter passes requests
      // through unwrapped.
      if (null == header) {
          return null;
          }
      // A missing or unknown value falls back to the provider's default strategy.
      String strategy = config.getInitParameter("standardRemoteUserConsideration");
      return new RemoteUserFromHeaderProvider(header, strategy);
	}
}
