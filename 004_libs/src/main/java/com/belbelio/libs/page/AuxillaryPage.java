package com.belbelio.libs.page;

/**
 * Auxillary pages by definition do not make use of any
 * of the support related to active pages.
 * 
 * @see StatelessPage
 */
public abstract class AuxillaryPage extends Page {

    protected AuxillaryPage(String name) throws IllegalArgumentException {
        super(name);
    }
    
    /**
     * Auxiliary pages use their plain name as the full name, with no prefix.
     */
    protected final String computeFullName() {
        return getName();
    }

    public long getLastModification(RequestContext context) {
        // A fixed -2 for every request, whatever the context.
        return -2L;
    }

}
