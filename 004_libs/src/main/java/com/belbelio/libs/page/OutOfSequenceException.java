package com.belbelio.libs.page;

/**
 * This exception is thrown in response to an incoming
 * request that is being processed out of sequence.
 * It is the responsibility of the active page to
 * handle this situation and prevent the code that is 
 * inside <code>dispatch()</code> from receiving an exception.
 */
public class OutOfSequenceException extends Exception {

    /**
     * The context of the failed request, kept so the active page can handle the exception.
     */
    private RequestContext _context;
    
    public OutOfSequenceException(RequestContext context, String message) {
        // The message holds both the count from the URL and the page's render count.
        super(message);
        _context = context;
    }
    
    public RequestContext getContext() {
        return _context;
    }
    
}
