package com.belbelio.libs.page;

import java.io.IOException;
import java.util.Map;

/**
 * A base component.
 * 
 * Note that every component may equal another object.
 * 
 * @see FormComponent
 * @see Component
 */
public interface BaseComponent {

    /**
     * The character that separates parts of a full name of a component.
     */
    public static final char SEPARATOR = '.';

    /**
     * Get the component name.
     * @return
     * The component name of this component. Cannot return <code>
     * null</code>.
     */
    public String getName();
        
    /**
     * Dispatch a submit button. Is always called by the active page or a 
     * Form or container.
     * 
     * @param action
     * The action, coming from the action parameter of the uri.
     * @param context
     * The RequestContext.
     * @exception InvalidRequestException
     * Thrown when the request context cannot be used to identify
     * the component that triggered the request.
     * @exception IOException
     * Thrown by the resident implementation of this method, for
     * example by sending the servlet response.
     * @exception OutOfSequenceException
     * Thrown when a component with sequence limitation is out of 
     * sequence.
     * @exception PageException
     * Propagated from user code or a component.
     */
    public void dispatch(
            String action, 
            RequestContext context
    ) throws InvalidRequestException, IOException, 
            OutOfSequenceException, PageException;

    /**
     * Adds this component and its descendants to map, keyed by component, with the dotted full
     * name as value; actionPrefix is null at the top level.
     */
    public void gatherComponents(
        Map map, 
        String actionPrefix, 
        boolean insideFrom
    ) throws InvalidComponentHierarchyException;

}
