package com.belbelio.libs.page;

/**
 * A base-class for controls.<p>
 * 
 * A control is a component that can be contained inside forms
 * and other containers but does not provide an update() method
 * or automatically requires a certain page sequence. Different
 * extensions can be desired and are thus left to subclasses.
 * 
 * @see MultiButton
 * @see Button
 * @see CheckBox
 * @see LinkButton
 */
public abstract class Control  {
    
    /**
     * The name of the request parameter carrying the page render count.
     */
    protected static final String PAGE_COUNT = "pc";
        
    /**
     * The constant indicating no page count value set. This is the default.
     */
    public static final int NONE = 0;
    
    /**
     * The constant indicating a page count value set.
     */
    public static final int PAGE = 1;

    /**
     * The sequence restriction.
     * See setSequenceRestriction()
     */
    private int sequenceRestriction;
    
    /**
     * @return
     * The sequence restriction.
     * @see #setSequenceRestriction
     */
    protected int getSequenceRestriction() {
        return sequenceRestriction;
    }
    
    /**
     * Set the sequence restriction for this control.
     * Possible values are NONE or PAGE.
     * @param sequence
     * The sequence restriction.
     * @throws IllegalArgumentException
     * Thrown when the value is invalid.
     */
    public void setSequenceRestriction(int sequence) 
            throws IllegalArgumentException {
        // Only NONE (0) and PAGE (1) are accepted; anything else throws and leaves the current
        // value unchanged.
        if ((sequence >= NONE) && (sequence <= PAGE)) {
            sequenceRestriction = sequence;
        }
        else {
            throw new IllegalArgumentException(
                "The value of the needed sequence is invalid: " + 
                sequence);
        }
    }

    /**
     * Check whether a page is processed in the needed sequence.<br>
     * This method is not thread-safe.
     * @param context
     * The RequestContext.
     * @throws InvalidRequestException
     * Thrown when the request count, if present, is invalid.
     * @throws OutOfSequenceException
     * Thrown when the request is out of sequence.
     */
    protected void enforceSequence(RequestContext context) 
        throws InvalidRequestException, OutOfSequenceException {
        RequestParameters params = context.getParameters();
        
        String countString = null;
        try {
            
            // check page count
            countString = (String)params.get(PAGE_COUNT);
            if (countString != null) {
                int count = Integer.parseInt(countString);
                // The count must equal the page's current render count, for example a page
                // rendered 3 times accepts only "pc=3".
                if (count != context.getPage().getRenderCount()) {
                    throw new OutOfSequenceException(context,
                        "The request is out of sequence for this page '" + 
                            context.getPage().getName() + 
                            "'. URL page count = " + count + 
                            ", render count of this page = " +
                                context.getPage().getRenderCount() + ".");
                }
            }
        }
        catch (NumberFormatException e) {
            // A non-numeric count such as "abc" becomes an InvalidRequestException, not an
            // out-of-sequence error.
            throw new InvalidRequestException(
                "Cannot parse request count: " + countString);
        }
    }

}
