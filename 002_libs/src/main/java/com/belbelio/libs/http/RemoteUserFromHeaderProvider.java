package com.belbelio.libs.http;

import javax.servlet.http.HttpServletRequest;

/**
 * This provides the user as specified by the configured header using
 * {@link HttpServletRequest#getHeader(java.lang.String)}.
 * <br>
 * Depending on the configured strategy, the standard remote user
 * ({@link HttpServletRequest#getRemoteUser()}) is ignored, preferred
 * or used as fallback. The strategy can have the possible
 * values provided by this class.
 */
public class RemoteUserFromHeaderProvider implements RemoteUserProvider {

	/**
	 * Indicates, that the standard remote user is only used as fallback, 
	 * if no user could be determined from the configured authentication header.
	 */
	public static final String STANDARD_REMOTE_USER_IS_USED_AS_FALLBACK = "fallback";
	
	/**
	 * Indicates, that the standard remote user shall not be used.
	 */
	public static final String STANDARD_REMOTE_USER_IS_IGNORED = "ignore";
	
	/**
	 * Indicates, that the standard remote user is used even if an authentication
	 * header, that yielded an user, is present.
	 */
	public static final String STANDARD_REMOTE_USER_IS_PREFERED = "prefer";
	
	/**
	 * Always holds one of the three constant instances, never the caller's string, which is what
	 * lets getRemoteUser compare with ==.
	 */
	private String _strategy;
	private String _header;
	
	/**
	 * Constructs a header provider;
	 * {@link #getRemoteUser(HttpServletRequest)} will use the given header information
	 * to get a user.
	 * 
	 * @param header  a String value indicating the header from which the 
	 *        user shall be retrieved
	 * @param standardRemoteUserHandling one of the static values
	 *        {@link #STANDARD_REMOTE_USER_IS_USED_AS_FALLBACK},
	 *        {@link #STANDARD_REMOTE_USER_IS_IGNORED} or
	 *        {@link #STANDARD_REMOTE_USER_IS_PREFERED}
	 */
	public RemoteUserFromHeaderProvider(String header, String standardRemoteUserHandling) {
		super();
		setHeader(header);
		setStrategy(standardRemoteUserHandling);
	}
	
	/**
	 * Configures the header 
	 * to be evaluated when retrieving the remote user if the strategy tells it's necessary.
	 * If a <tt>null</tt> value is given, the default header value is used.
	 * 
	 * @param header a String value indicating the header from which the remote
	 *        user shall be retrieved. 
	 */
	public void setHeader(String header) {
	    // A null header is replaced by getDefaultHeader(), so _header is never null.
	    _header = (null==header) ? getDefaultHeader() : header;
	}
	
	/**
	 * Configures the way the standard remote user is considered.
	 * If an unknown or <tt>null</tt> value is given, the default strategy
	 * is used.
	 * 
	 * @param strategy one of the static values
     *        {@link #STANDARD_REMOTE_USER_IS_USED_AS_FALLBACK},
     *        {@link #STANDARD_REMOTE_USER_IS_IGNORED} or
     *        {@link #STANDARD_REMOTE_USER_IS_PREFERED}
	 */
	public void setStrategy(String strategy) {
        // Maps the input onto the constant instance; a null or unmatched input yields null and the
        // default strategy.
        String sanitizedStrategy = getStrategyFromInput(strategy);
        _strategy = (null==sanitizedStrategy) ? getDefaultStrategy() : sanitizedStrategy;
	}
	
	/**
	 * Uses the configured authentication header and the standard remote user
	 * to retrieve the user as configured in the constructor and the setter methods.
	 */
	public String getRemoteUser(HttpServletRequest request) {
		String remoteUser;
		// Reference comparison is valid because _strategy only ever holds the constant itself.
		// With "ignore" neither branch runs and only the header decides.
		if (STANDARD_REMOTE_USER_IS_PREFERED == _strategy) {
			remoteUser = getStandardRemoteUserFromRequest(request);
			if (null != remoteUser) {
				return remoteUser;
			}
		}
			
		// Reached for every strategy; with "prefer" only when the standard remote user is null.
		remoteUser = getRemoteUserFromRequestHeader(request, _header);
		
		// The fallback applies only when the header is absent; any non-null header value, even
		// empty, is returned as is.
		if (null == remoteUser && STANDARD_REMOTE_USER_IS_USED_AS_FALLBACK == _strategy) {
			return getStandardRemoteUserFromRequest(request);
		}
		
		return remoteUser;
	}
	
	/**
	 * Return the remoteUser based on the request and header configuration.
	 * The default implementation returns the header value.
	 * @param request the servlet request to be used for getting the remoteUser from the configured
	 *        authentication header
	 * @param header the header, from which the user should be retrieved
	 * @return the header value or <tt>null</tt> if the header is absent
	 */
	protected String getRemoteUserFromRequestHeader(HttpServletRequest request, String header) {
		return request.getHeader(header);
	}
	
    /**
     * Return the standard remote user of the request,
     * or null if the authentication information was not available. 
     * This method just returns the standard value,
     * without evaluating the header.
     */
    protected final String getStandardRemoteUserFromRequest(HttpServletRequest request) {
        return request.getRemoteUser();
    }
    
    /**
     * Maps the given configuration string to the matching strategy constant.
     * 
     * @param strategy the configuration to be used
     * @return the appropriate strategy constant value, or <tt>null</tt>
     *         if the input matches no known strategy
     */
    protected String getStrategyFromInput(String strategy) {
        // Returns the constant, not the argument, so equal but distinct strings still match ==
        // later. Overrides must likewise return one of the constants or null. A null input matches
        // nothing.
        if (STANDARD_REMOTE_USER_IS_IGNORED.equals(strategy)) {
            return STANDARD_REMOTE_USER_IS_IGNORED;
        }
        if (STANDARD_REMOTE_USER_IS_USED_AS_FALLBACK.equals(strategy)) {
            return STANDARD_REMOTE_USER_IS_USED_AS_FALLBACK;
        }
        if (STANDARD_REMOTE_USER_IS_PREFERED.equals(strategy)) {
            return STANDARD_REMOTE_USER_IS_PREFERED;
        }
        return null;
    }
    
    /**
     * May be overwritten to configure a different
     * default value to be used for header configuration.
     * The default implementation returns "NPS_REMOTE_USER"
     */
    protected String getDefaultHeader() {
        // Used whenever setHeader receives null, including from the constructor.
        return "NPS_REMOTE_USER";
    }
    
    /**
     * May be overwritten to configure a different
     * default value to be used for strategy configuration.
     * The default implementation returns "ignore".
     */
    protected String getDefaultStrategy() {
        // Used whenever setStrategy receives null or an unknown value.
        return STANDARD_REMOTE_USER_IS_IGNORED;
    }

}
