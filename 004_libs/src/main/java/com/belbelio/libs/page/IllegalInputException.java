package com.belbelio.libs.page;

import com.belbelio.libs.i18n.LocalizedString;

/**
 * A specific exception that is thrown when the user's input cannot be
 * processed.
 */
public class IllegalInputException extends Exception {

    private LocalizedString description;
    
    /**
     * Initialize a project specific exception.
     * 
     * @param description
     * A description the user can understand.
     */
    public IllegalInputException(LocalizedString description) {
        // description must not be null, since toString is called on it here.
        super(description.toString());
        this.description = description;
    }
    
    public LocalizedString getDescription() {
        return description;
    }

}
