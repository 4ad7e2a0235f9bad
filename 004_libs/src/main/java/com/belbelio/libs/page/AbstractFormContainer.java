package com.belbelio.libs.page;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * A form contains a number of FormComponent-objects.
 * 
 * It is possible to use both Component and FormComponent objects
 * as children.
 */
public abstract class AbstractFormContainer implements FormComponent  {

    /**
     * The contained components.
     */
    private GenericContainer container;
    
    /**
     * Initialize a container.
     * @param name
     * The string which identifies this component.
     * @exception IllegalArgumentException
     * Thrown when the <code>name</name> parameter is
     * invalid.
     */
    protected AbstractFormContainer(String name) {
        // The name is checked by GenericContainer; an invalid name fails here.
        container = new GenericContainer(name);
    }
    
    /**
     * Get the component name.
     * @return
     * The component name.
     */
    public final synchronized String getName() {
        return container.getName();
    }
    
    /**
     * Add a component.
     * @param c
     * The component to add. May not be <code>null</code>.
     * @exception IllegalArgumentException
     * Thrown when the component could not be added due to the
     * name of the given component.
     */
    protected synchronized void add(BaseComponent c) 
            throws IllegalArgumentException {
        container.add(c);
    }

    /**
     * Add a component or replace a component having the same name. 
     * Thread safe.
     * 
     * @param c
     * The component to add. May not be <code>null</code>.
     */
    protected synchronized void addOrReplace(BaseComponent c) {
        container.addOrReplace(c);
    }

    /**
     * Remove a component from this form. Never thrown 
     * an error if no component with that name exists.
     * @param name
     * The name of the component to be removed.
     */
    protected synchronized void remove(String name) {
        container.remove(name);
    }
    
    /**
     * Dispatch a request to the appropriate sub component.
     * @param action
     * The name of the Component or Control that triggered
     * the request. 
     * @param context
     * The RequestContext.
     * @exception InvalidRequestException
     * Thrown when the request context cannot be used to identify
     * the component that triggered the request.
     * @exception IOException
     * Propagated from <code>update()</code> or a component.
     * @exception OutOfSequenceException
     * Propagated from a component.
     * @exception PageException
     * Propagated from a component.
     */
    public synchronized void dispatch(
        String action, RequestContext context
    ) throws InvalidRequestException, IOException, 
            OutOfSequenceException, PageException {
        container.dispatch(action, context);
    }
    
    /**
     * Removes all children. Thread safe.
     * @see GenericContainer#empty
     */
    protected synchronized void empty() {
        container.empty();
    }

    /**
     * Get the contained components. Throws UnsupportedOperationException
     * when an attempt is made to modify the returned map. Thread safe.
     * 
     * @return
     * A map of contained components by name.
     */
    protected final Map getChildren() {
        // Not synchronized, unlike AbstractContainer.getChildren; the unmodifiable view still
        // reflects later changes to the live map.
        Map children = container.getChildren();
        return (children == null) ? Collections.EMPTY_MAP : 
            Collections.unmodifiableMap(children);
    }

    /**
     * Unlike AbstractForm this does not reject nesting; isInsideForm is passed on unchanged.
     */
    public final void  gatherComponents(
        Map map, 
        String prefix, boolean isInsideForm
    ) {
        // The full name is prefix + '.' + name, or just the name when the prefix is null.
        map.put(
            this,
            (prefix == null) ? getName() : 
                new StringBuffer().append(prefix).append(SEPARATOR).append(
                    getName()
                ).toString()
        );
        container.gatherComponents(map, prefix, isInsideForm);
    }

    /**
     * Dispatch a request from a submit button. Each object acting as a 
     * submit button should dispatch the request if appropriate.
     * 
     * @param context
     * The RequestContext.
     * @exception InvalidRequestException
     * Thrown when the request context cannot be used to identify
     * the component that triggered the request.
     * @exception IOException
     * Propagated from a component.
     * @exception OutOfSequenceException
     * Propagated from a component.
     * @exception PageException
     * Propagated from a component.    
     */
    public void dispatchSubmitButtons( 
        RequestContext context
    ) throws InvalidRequestException, IOException, 
            OutOfSequenceException, PageException {
        container.dispatchSubmitButtons(context);
    }

    public void update(
        RequestContext context
    ) throws InvalidRequestException, IOException {
        container.update(context);
    }

    public String getFullyQualifiedName(RequestContext context) {
        // Null when this component was never gathered by the page.
        return context.getPage().getFullyQualifiedName(this);
    }

    public boolean validateInput() {
        return container.validateInput();
    }
    
    public String toString() {
        return new StringBuffer().append("{ ").append(
                getClass().getName()
            ).append(" container = ").append(container).
                append(" }").
        toString();    
    }

}
