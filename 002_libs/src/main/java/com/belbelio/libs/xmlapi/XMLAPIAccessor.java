package com.belbelio.libs.xmlapi;

import com.belbelio.libs.util.LocalizableException;

/**
 * Interface for accessing an XMLAPI interface.
 */
public interface XMLAPIAccessor {

    /**
     * Performs the specified xml api actions on the server.
     * 
     * @param request
     *            The request payload object that contains the xml api actions.
     * @return A payload object that contains all request's responses.
     * @throws LocalizableException
     *             In case of any error.
     */
    XMLAPIResponsePayload performRemoteAction(XMLAPIRequestPayload request)
            throws LocalizableException;
}
