package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Extension to the viewException for fatal errors.
 * It provides an URL to which the user is redirected afterwards.
 *
 */
public class FatalErrorException extends ViewException {
    /**
     * Null unless one of the URL constructors or the setter supplies it.
     */
    private HTTPURL continuationURL;
    
    /**
     * constructs a FatalErrorException with the given error message.
     * @param msg error message
     */
    public FatalErrorException(String msg) {
        super(msg);
    }
    
    /**
     * constructs a FatalErrorException with the given error message.
     * @param msg error message
     * @param arguments
     * @see ViewException#ViewException(String, Object[])
     */
    public FatalErrorException(String msg, Object[] arguments) {
        super(msg, arguments);
    }

    /**
     * constructs a FatalErrorException with the given error message.
     * @param msg error message
     * @param continuationURL the URL to which the user will be redirected
     */
    public FatalErrorException(String msg, HTTPURL continuationURL) {
    	super(msg);
    	this.continuationURL = continuationURL;
    }
    
    /**
     * constructs a FatalErrorException with the given error message.
     * @param msg error message
     * @param arguments
     * @see ViewException#ViewException(String, Object[])
     * @param continuationURL the URL to which the user will be redirected
     */
    public FatalErrorException(String msg, HTTPURL continuationURL, Object arguments[]) {
        super(msg, arguments);
        this.continuationURL = continuationURL;
    }
    
    /**
     * constructs a FatalErrorException with the given exception.
     * @param exception the cause of the error
     */
    public FatalErrorException(LocalizableException exception) {
        // Keeping the localizable cause lets the overridden methods below delegate argument and
        // message lookup to it.
        super (exception.getMessage());
        this.exception = exception;
        initCause(exception);
    }
    
    /**
     * A plain cause is only chained, so localization uses this exception's own message.
     */
    public FatalErrorException(Exception exception) {
        super(exception.getMessage());
        initCause(exception);
    }
    
    /**
     * constructs a FatalErrorException with the given error message.
     * @param exception the cause of the error
     * @param continuationURL the URL to which the user will be redirected
     */
    public FatalErrorException(LocalizableException exception, HTTPURL continuationURL) {
        this(exception);
		this.continuationURL = continuationURL;
    }
    
    public HTTPURL getContinuationURL() {
        return this.continuationURL;
    }
    
    public void setContinuationURL( HTTPURL url ) {
    	continuationURL = url;
    }
    
    // -----------------------------------------------------------------------
    // Methods overridden from local exception:
    
    public int getArgumentCount() {
        // Whenever a localizable cause exists, its arguments take precedence over this exception's
        // own.
        if (exception != null) {
            return exception.getArgumentCount();
        } else {
            return super.getArgumentCount();
        }
    }
    
    public Object getArgumentAtIndex(int index) {
        if (exception != null) {
            return exception.getArgumentAtIndex(index);
        } else {
            return super.getArgumentAtIndex(index);
        }
    }
    
    public String getLocalizedMessage() {
        if (exception != null) {
            return exception.getLocalizedMessage();
        } else {
            return super.getLocalizedMessage();
        }
    }
    
    public String getLocalizedMessage(Localizer localizer) {
        if (exception != null) {
            return exception.getLocalizedMessage(localizer);
        } else {
            return super.getLocalizedMessage(localizer);
        }
    }
    
    /**
     * After this exception's trace, the localizable cause is printed a second time under "Root
     * cause".
     */
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (exception != null) {
            s.println("Root cause: ");
            exception.printStackTrace(s);
        }
    }
    
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (exception != null) {
            s.println("Root cause: ");
            exception.printStackTrace(s);
        }
    }
    
    /**
     * Set only by the constructors that take a LocalizableException.
     */
    private LocalizableException exception = null;
    
}
