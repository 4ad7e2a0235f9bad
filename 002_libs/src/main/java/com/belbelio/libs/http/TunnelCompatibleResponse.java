/*
 * Servlet response wrapper that rewrites redirects aimed at the request's own scheme, host and
 * port into server-relative paths, leaving all other targets as given. sendRedirect only sets
 * Location and status 302 and marks the wrapper committed, so isCommitted reports true afterward
 * even while the wrapped response is not committed.
 */
package com.belbelio.libs.http;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TunnelCompatibleResponse extends HttpServletResponseWrapper
{
	private static final Log _log = LogFactory.getLog(TunnelCompatibleResponse.class);
	private String _scheme;
	private String _host;
	private int _port;
	private boolean _isCommitted;

	public TunnelCompatibleResponse(
			HttpServletRequest request, HttpServletResponse response)
	{
		super(response);
		_scheme = request.getScheme();
		_host = request.getServerName();
		_port = request.getServerPort();
	}

	public void sendRedirect(String target)
	{
		String location = getRedirectUri(_scheme, _host, _port, target);
		_log.debug("redirecting to: " + location);
		setHeader("Location", location);
		setStatus(302);
		_isCommitted = true;
	}

	public boolean isCommitted()
	{
		return _isCommitted || super.isCommitted();
	}

	static String getRedirectUri(String scheme, String host, int port, String target)
	{
		URI uri = URI.create(target);
		if ( scheme.equalsIgnoreCase(uri.getScheme())
				&& host.equalsIgnoreCase(uri.getHost())
				&& port == getPort(uri))
		{
			String redirectUri = uri.getRawPath();
			if (redirectUri != null)
			{
				String query = uri.getRawQuery();
				if (query != null)
					redirectUri = redirectUri + "?" + query;
				String fragment = uri.getRawFragment();
				if (fragment != null)
					redirectUri = redirectUri + "#" + fragment;
			}
			return redirectUri;
		}
		else
		{
			return target;
		}
	}

	static int getPort(URI uri)
	{
		int port = uri.getPort();
		// Minus one means the URI names no port, so the scheme's default port is compared instead.
		if (port == -1)
		{
			port = HttpUtil.getDefaultPort(HttpUtil.isSecure(uri.getScheme()));
		}
		return port;
	}
}
