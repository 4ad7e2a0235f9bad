package com.belbelio.libs.util;

import java.util.Arrays;

/** Baseclass for exceptions that can be localized. The message thrown
  in a LocalizableException needs to be a resource key which is looked up
  prefixed with the package name of the exception class (or of one of its
  superclasses). This resource needs to exist
  either as 'plain' string or needs to contain placeholders for the
  corresponding parameters that will be passed in to provide the
  necessary information.
  <br><em>Example:</em><br>
  The value 'xyz' is out of range [0,22]
  throw new ConfigException("LocalizerSpec.error.outofrange.message",
                            new Object[] {"xyz", new Integer(0), new Integer(22)});
  and in resources:
  com.belbelio.libs.util.LocalizerSpec.error.outofrange.message = The value '{0}' is out of range [{1},{2}]
 With the localized version:
 com.belbelio.libs.util.LocalizerSpec.error.outofrange.message = Der Wert '{0}' muss im Wertebereich [{1},{2}] liegen
 and the call to getLocalizedMessage() will yield
 "The value 'xyz' is out of range [0,22]"
 or
 "Der Wert 'xyz' muss im Wertebereich [0,22] liegen"
 All actual interpolation of the values is left to MessageFormat
*/
public abstract class LocalizableException extends Exception {

    /**
      Creates a new LocalizableException object.
      @param resourceKey a key to a localizable message
    */
    public LocalizableException(String resourceKey) {
        // A null argument array means the message is formatted without MessageFormat.
        this(resourceKey, null);
    }

    /** Creates a new LocalizableException object. */
    public LocalizableException(String resourceKey, Object[] arguments) {
        super(resourceKey);
        this.arguments = arguments;
    }

    /** Number of arguments this exception contains */
    public int getArgumentCount() {
        // Throws NullPointerException when the exception was created without arguments.
        return arguments.length;
    }

    /** Returns the argument at <code>position</code>
     @param position the numeric position of the argument */
    public Object getArgumentAtIndex(int position) {
        return arguments[position];
    }

    /** Returns all arguments contained in the exception */
    public Object[] getArguments() {
        // Returns the internal array itself, so changes made by the caller affect later messages.
        return arguments;
    }

    /** Returns the message of this exception in a localized version
      (if possible) */
    public String getLocalizedMessage() {
        return getLocalizedMessage(null);
    }

    /** Returns the localized message for the given localizer object */
    public String getLocalizedMessage(Localizer localizer) {
        String msg;

        if (localizer == null) {
            // Without a configured base name no bundle can be loaded, so the raw key plus
            // arguments is returned instead of letting getLocalizer fail.
            if (Localizer.getResourcesBaseName() == null) {
                return getUnlocalizedMessage();
            } else {
                localizer = Localizer.getLocalizer();
            }
        }

        if (arguments == null) {
            // Passing this makes the key lookup start at the package of the concrete exception
            // class and then walk its superclasses.
            msg = localizer.getLocalizedString(super.getMessage(), this);
        } else {
            msg = localizer.getLocalizedString(super.getMessage(), arguments, this);
        }

        return msg;
    }

    /** Returns the non-localized message for this exception */
    public String getUnlocalizedMessage() {
        // When a cause is set, its message replaces the key entirely, and the arguments are not
        // shown.
        return (getCause() != null )
            ? getCause().getMessage()
            : super.getMessage() + (arguments == null ?
                                    "" : Arrays.asList(arguments).toString());
    }


    /** @see java.lang.Object#toString() */
    public String toString() {
        return getUnlocalizedMessage();
    }

    private Object[] arguments;

} // LocalizableException
