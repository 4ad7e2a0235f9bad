package com.belbelio.libs.http;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a {@link javax.servlet.Filter} that wraps the request
 * so that the remote user is taken from the {@link RemoteUserProvider}
 * returned by the {@link #getProviderFromConfig(FilterConfig)} method.
 */
public abstract class RemoteUserInjectingFilter extends HttpFilter {

    private RemoteUserProvider _provider;

    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);
        // The provider is chosen once at init; a null result leaves every request unwrapped until
        // setProvider replaces it.
        setProvider(getProviderFromConfig(config));
    }

    protected abstract RemoteUserProvider getProviderFromConfig(FilterConfig config);

    /**
     * May be used to inject a customized {@link RemoteUserProvider}.
     * 
     * @param provider the provider to be used, or <tt>null</tt> to leave requests unwrapped
     */
    public void setProvider(RemoteUserProvider provider) {
        _provider = provider;
    }

    protected RemoteUserProvider getProvider() {
        return _provider;
    }

    @Override
    protected void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        // Only the request is wrapped; the response goes down the chain unchanged.
        chain.doFilter(getRemoteUserInjectingRequest(req), res);
    }

    protected HttpServletRequest getRemoteUserInjectingRequest(HttpServletRequest request) {
        RemoteUserProvider provider = getProvider();
        // Without a provider the original request is passed on, keeping the container's own
        // getRemoteUser.
        if (null == provider) {
            return request;
        }
        return new RemoteUserProvidingServletRequest(request, provider);
    }

}
