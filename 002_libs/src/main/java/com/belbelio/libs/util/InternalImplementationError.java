package com.belbelio.libs.util;

/** Error that is thrown to indicate internal implementation errors.
  This may happen e.g. if a feature is not yet implemented.
  Associates the error with the originating code unit to simplify
  the localization of the bug
*/
public class InternalImplementationError extends Error {

    // ********** constructors ***************************************

    /**
      Creates a new InternalImplementationError object.
      Determines the class automatically from the object passed in
    */
    public InternalImplementationError(Object object) {
        // The object takes precedence over theClass in getMessage.
        this.object = object;
    }
    /**
      Creates a new InternalImplementationError object.
      Determines the class automatically from the object passed in
      and attaches message msg
    */
    public InternalImplementationError(Object object, String msg) {
        super(msg);
        this.object = object;
    }
    /**
      Creates a new InternalImplementationError object.
      Determines the class automatically from the object passed in
      and attaches message msg and the error ex that caused it.
    */
    public InternalImplementationError(Object object,
                                        String msg,
                                        Exception ex) {
        this(object, msg);
        originalException = ex;
    }
    /**
      Creates a new InternalImplementationError object.
      Determines the class automatically from the classname passed in
    */
    public InternalImplementationError(String className) {
        try {
            // An unknown class name is not an error here; the message then simply carries no class
            // prefix.
            this.theClass = Class.forName(className);
        } catch(ClassNotFoundException ex) {
            this.theClass = null;
        }
    }
    /**
      Creates a new InternalImplementationError object.
      Determines the class automatically from the classname passed in
      and attaches message msg
    */
    public InternalImplementationError(String className, String msg) {
        super(msg);
        try {
            this.theClass = Class.forName(className);
        } catch(ClassNotFoundException ex) {
            this.theClass = null;
        }
    }
    /**
      Creates a new InternalImplementationError object.
      Determines the class automatically from the classname passed in
      and attaches message msg and the error ex that caused it.
    */
    public InternalImplementationError(String className,
    						String msg,
                                        Exception ex) {
        this(className, msg);
        originalException = ex;
    }

    // ********** public methods *****************************************

    /** Return the message of this error.
      Attach the original exception information to the message if such
      exception was given
    */
    public String getMessage() {
        // When no message was given, msg is null and is concatenated as "null".
        String msg = super.getMessage();
        if (object != null) {
            // The prefix names the runtime class of the instance, so a subclass shows up under its
            // own name.
            msg = object.getClass().getName() + " (instance): " + msg;
        } else if (theClass != null) {
            msg = theClass.getName() + ": " + msg;
        }

        if (this.originalException != null) {
            // Only the cause's message is appended, not its stack trace, and the cause is not
            // passed to the superclass.
            msg += ":\n" + originalException.getMessage();
        }
        return msg;
    }

    // member variables
    private Exception originalException;
    private Object object = null;
    private Class theClass = null;
}
