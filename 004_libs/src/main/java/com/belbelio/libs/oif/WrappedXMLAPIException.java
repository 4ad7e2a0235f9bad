/*
 * Wraps an XMLAPIException as the cause of an OifException, delegating both the plain and the
 * locale-dependent message to it. When the cause is a server-answer exception, the server's list
 * of error messages is also available.
 */
package com.belbelio.libs.oif;

import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.Collection;
import java.util.Locale;

public class WrappedXMLAPIException extends OifException {

    private static final long serialVersionUID = -5623897971724834547L;

    public WrappedXMLAPIException(XMLAPIException xmlApiException) {
        super(xmlApiException.getMessage());
        // getXMLAPIException and getMessage rely on this cause being set, because they read it
        // back through getCause.
        initCause(xmlApiException);
    }

    public XMLAPIException getXMLAPIException() {
        return (XMLAPIException) getCause();
    }

    /**
     * Delivers a collection of all Strings of error messages.
     *
     * @return Strings of error messages
     */
    public Collection getErrorStack() {
        // Null is returned when the cause is not a server answer or the answer code carries no
        // error stack.
        if (getCause() instanceof XMLAPIServerAnswerException) {
            XMLAPICode.ErrorStack errorStack =
                ((XMLAPIServerAnswerException) getCause()).getCode().getErrorStack();
            if (errorStack != null) {
                return errorStack.getErrorMessages();
            }
        }
        return null;
    }

    public String getMessage() {
        // The message is read from the cause on each call rather than from the copy handed to the
        // superclass constructor.
        return getCause().getMessage();
    }

    public String getLocalizedMessage(Locale locale) {
        return getXMLAPIException().getLocalizedMessage(Localizer.getLocalizer(locale));
    }

}
