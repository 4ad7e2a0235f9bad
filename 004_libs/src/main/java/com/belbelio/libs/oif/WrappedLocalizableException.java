package com.belbelio.libs.oif;

import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.xmlapi.XMLAPICode;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wrapps any LocalizableException.
 * This wrapper is used to pass a LocalizableException through the
 * OIF without creating an encapsulation hell.
 */
public class WrappedLocalizableException extends OifException {

    /**
     * Constructs a WrappedLocalizableException.
     * @param localizableException The exception that needs to pass the OIF.
     */
    public WrappedLocalizableException(LocalizableException localizableException) {
        // Keeps the wrapped message so logs show the original text without unwrapping.
        super(localizableException.getMessage());
        this.initCause(localizableException);
    }

    /**
     * Returns the underlying LocalizableException.
     * @return The underlying LocalizableException.
     */
    public LocalizableException getLocalizableException() {
        // The cast holds because the only constructor sets a LocalizableException as the cause.
        return (LocalizableException) getCause();
    }

    /**
     * Returns null, not an empty list, when the cause carries no XML API error code; callers must
     * check for null.
     */
    public List getErrorStack(){

        if(getCause() instanceof XMLAPIServerAnswerException){
            List errorList = new ArrayList();

            XMLAPICode xmlapiCode = ((XMLAPIServerAnswerException)getCause()).getCode();
            XMLAPICode.ErrorStack errorStack = xmlapiCode.getErrorStack();
            // A missing or empty error stack gives an empty list, unlike the null returned for
            // other causes.
            if ( errorStack != null && errorStack.size() > 0 ) {
                for ( int err = 0; err < errorStack.size(); err++ ) {
                    XMLAPICode.ErrorStackEntry entry = errorStack.get(err);
                    errorList.add(entry.getErrorMessage());
                }
            }

            return errorList;
        }else{
            return null;
        }
    }

    /**
     * Returns the message as a string translated to the given locale.
     * @param locale Required locale.
     * @return The translated message.
     */
    public String getLocalizedMessage(Locale locale) {
        // The localizer is looked up per call, so one exception can be rendered in several
        // locales.
        Localizer localizer = Localizer.getLocalizer(locale);
        return getLocalizableException().getLocalizedMessage(localizer);
    }
}
