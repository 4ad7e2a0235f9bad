/*
 * Carries the pressed LinkButton as the event source together with the RequestContext of the
 * dispatch that fired it, so each listener gets both from one object.
 */
package com.belbelio.libs.page;

import java.util.EventObject;

/**
 * An event that helps listeners to immediately get the context.
 * @see LinkButton 
 * @see LinkButtonListener
 */
public class LinkButtonEvent extends EventObject {

    private String buttonName;
    private RequestContext context;
    
    public LinkButtonEvent(LinkButton source, RequestContext context) {
        super(source);
        // The button name is read once at construction and kept for getButtonName and toString.
        this.buttonName = source.getName();
        this.context = context;
    }
    
    public RequestContext getContext() {
        return context;
    }
    
    public String getButtonName() {
        return buttonName;
    }
    
    public String toString() {
        return new StringBuffer().append(getClass().getName()).
            append(" ").append(buttonName).toString();
    }
}
