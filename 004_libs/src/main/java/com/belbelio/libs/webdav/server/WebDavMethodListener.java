package com.belbelio.libs.webdav.server;

import java.util.EventListener;

/** An object that wants to receive WebDAV requests implements this interface. */
public interface WebDavMethodListener extends EventListener {

    /**
     * When a WebDAV request is received, a method listener is invoked and is able to answer the
     * request in the given Event.
     *
     * @param event a WebDavMethodEvent holding all the information on the request. The listener
     *              writes his reply in this object.
     *
     * @throws WebDavException
     * @throws AuthenticationRequiredException when the request does not include credentials, or it
     *                                         cannot be found, or the credentials are not valid
     */
    void requestReceived(WebDavMethodEvent event) throws WebDavException, AuthenticationRequiredException;

}
