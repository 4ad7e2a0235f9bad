package com.belbelio.libs.page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A LinkButton is a button rendered as a href link.
 * Clicking the href link will have same effect as clicking a button.
 * 
 * @see LinkButtonListener
 */
public class LinkButton extends Control implements Component {
    
    private String name;
    private List listeners;
    
    /**
     * Initialize a button.
     *
     * @param name
     * The string which identifies this component.
     */
    public LinkButton(String name) throws IllegalArgumentException {
        super();
        // Unlike the containers, this name is not checked here.
        this.name = name;
        listeners = new ArrayList(1);
    }
    
    /**
     * Returns the name of the button.
     * @return
     * The component name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param context
     * The render context.
     * @return 
     * A complete and ready to be placed in a href attribute.
     */
    public String getHrefUri(RequestContext context) {
        return getHrefUri(context, null);
    }

    /**
     * It is the obligation of the caller to ensure that the key-value
     * pairs in <code>attributes</code> are properly encoded and 
     * escaped.
     * @param context
     * The render context.
     * @param attributes
     * A hash map of key-value pairs that define attributes. The keys 
     * and values are expected not to be encoded (but may be escaped)
     * and do not have to be already prepared to be directly embedded
     * in an href attribute.<p>
     * The attribute may be <code>null</code>.
     * @return
     * A complete and ready to be placed in a href attribute.
     */
    public String getHrefUri(RequestContext context, Map attributes) {
        // Under the PAGE restriction the current render count is added to the link as "pc", so a
        // stale link fails in enforceSequence; a caller's attributes map is changed in place.
        if (getSequenceRestriction() != Control.NONE) {
            if (attributes == null) {
                // A new map is created only when a count must be added; otherwise null is passed
                // on.
                attributes = new HashMap(1);
            }
            if (getSequenceRestriction() == Control.PAGE) {
                attributes.put(Control.PAGE_COUNT, Integer.toString(
                    context.getPage().getRenderCount()));
            }
        }
        
        return Util.encodeAsHtml(
            context.getPage().getEncodedActionUri(
                this, context, attributes).toString());
    }
    
    
    /**
     * Adds a buttonpressed listener to the internal listener list. Not
     * thread safe.
     * @param listener 
     * A LinkButtonListener.
     */
    public void addLinkButtonListener(LinkButtonListener listener) {
        // Duplicates are ignored, so each listener is notified once per click.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Dispatch a request to the button.
     * This method is always called by the active page. <b>Do not call
     * this method manually.</b>
     * If the form has been clicked and if and only if this request
     * caused the button to be pressed then do not return until either
     * <li> context.redirect() has been called to leave the page.
     * <li> context.extendForRender() has been called to signal that
     * a new page is about to be rendered, or
     * <li> a page exception is thrown (which might be redirected to
     * an error page, and so on)
     * 
     * @param action
     * This value must be empty.
     * @param context
     * The RequestContext.
     * @exception IOException
     * Thrown by code done by event listeners.
     * @exception InvalidRequestException
     * Thrown when the request context cannot be used to identify
     * the form that triggered the request.
     * @exception OutOfSequenceException
     * Thrown when a component with sequence limitation is out of 
     * sequence.
     * @exception PageException
     * Propagated from user code.
     */
    public synchronized void dispatch(
        String action, RequestContext context
    ) throws InvalidRequestException, IOException, 
        OutOfSequenceException, PageException {
        
        // The sequence check comes before any listener runs, so a stale link triggers no handler.
        enforceSequence(context);
        
        LinkButtonEvent event = new LinkButtonEvent(this, context);
        // Listeners run in the order they were added; an exception stops the remaining ones.
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            LinkButtonListener l = (LinkButtonListener) i.next();
            l.buttonPressed(event);
        }
    }

    public final void gatherComponents(
        Map map, 
        String actionPrefix,
        boolean isInsideForm
    ) {
        // Leaf component: it records only itself and ignores isInsideForm.
        map.put(
            this,
            (actionPrefix == null) ? name : 
                new StringBuffer().append(actionPrefix).append(SEPARATOR).
                    append(name).toString());
    }
            
    /**
     * Creates a string representation.
     * @return
     * A string representation.
     */
    public String toString() {
        return new StringBuffer().append("{ name=").append(name).
            append("}").toString();
    }
}
