package com.belbelio.libs.http;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface is an abstraction of a class providing the remote user
 * of an HttpServletRequest.
 */
public interface RemoteUserProvider {

    /**
     * Returns the user, by whom the given servlet request was authenticated;
     * it is permissible to return <tt>null</tt> here to indicate, that no
     * user could be retrieved by the provider.
     * 
     * @param request servlet request including authentication of a remote user
     * @return the user by whom the given request was authenticated or
     *         <tt>null</tt> if this user could not be determined.
     * 
     * @see HttpServletRequest#getRemoteUser()
     */
    public String getRemoteUser(HttpServletRequest request);
}
