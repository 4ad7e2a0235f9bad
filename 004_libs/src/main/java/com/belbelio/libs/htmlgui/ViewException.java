package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.LocalizableException;

/**
 * Base class of the errors a view reports to the user: the message is a resource key that is
 * localized with the arguments given, see {@link LocalizableException}.
 *
 * @see FatalErrorException
 * @see NormalErrorException
 */
public class ViewException extends LocalizableException {

    /**
     * For subclasses that collect their messages themselves, such as NormalErrorException.
     */
    protected ViewException() {
        // No resource key; the subclass supplies its message in its own way.
        super(null);
    }

    /**
     * @param msg resource key of the error message
     */
    public ViewException(String msg) {
        super(msg);
    }

    /**
     * @param msg resource key of the error message
     * @param arguments the arguments of the message
     */
    public ViewException(String msg, Object[] arguments) {
        // The arguments fill the placeholders of the localized message, in the given order.
        super(msg, arguments);
    }
}
