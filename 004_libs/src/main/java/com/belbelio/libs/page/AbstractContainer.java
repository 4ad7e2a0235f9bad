package com.belbelio.libs.page;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Thin wrapper over a GenericContainer; every mutating and dispatching method is synchronized on
 * this object, so container state is guarded by the wrapper's monitor as well as by the
 * GenericContainer's own.
 */
public abstract class AbstractContainer implements Component {

    private final GenericContainer _container;

    /**
     * Initialize a container.
     * 
     * @param name
     * The string which identifies this component.
     * @throws IllegalArgumentException
     * Thrown when the <code>name</code> parameter is
     * invalid.
     */
    protected AbstractContainer(String name) {
        _container = new GenericContainer(name);
    }
    
    /**
     * Copy constructor: the new container gets the source's name and the same child objects, not
     * copies of them, so both containers share children afterwards.
     */
    protected AbstractContainer(AbstractContainer source) {
        _container = new GenericContainer(source.getName());
        for (Iterator i = source.getChildren().values().iterator(); 
            i.hasNext();) {
            // add rejects duplicate names, but the source map's keys are unique, so this loop
            // cannot hit that case.
            _container.add((BaseComponent) i.next());
        }
    }
    
    /**
     * Get the component name.
     * 
     * @return
     * The component name.
     */
    public final String getName() {
        return _container.getName();
    }
    
    /**
     * Add a component. Thread safe.
     * 
     * @param c
     * The component to add. May not be <code>null</code>.
     * @throws IllegalArgumentException
     * Thrown when the component could not be added due to the
     * name of the given component.
     */
    protected synchronized void add(Component c) 
            throws IllegalArgumentException {
        _container.add(c);
    }
    
    /**
     * Add a component or replace a component having the same name. 
     * Thread safe.
     * 
     * @param c
     * The component to add. May not be <code>null</code>.
     */
    protected synchronized void addOrReplace(Component c) {
        _container.addOrReplace(c);
    }

    /**
     * Remove a component from this panel. Thread safe. Never thrown 
     * an error if no component with that name exists.
     * 
     * @param name
     * The name of the component to be removed.
     */
    protected synchronized void remove(String name) {
        _container.remove(name);
    }
    
    /**
     * Dispatch a request to the appropriate sub component.
     * Thread safe.
     * 
     * @param action
     * The relative action reference.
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
    public synchronized void dispatch(
        String action, RequestContext context
    ) throws InvalidRequestException, IOException, 
            OutOfSequenceException, PageException {
        _container.dispatch(action, context);
    }
    
    /**
     * Removes all children. Thread safe.
     * @see GenericContainer#empty
     */
    protected synchronized void empty() {
        _container.empty();
    }

    /**
     * Get the contained components. Throws UnsupportedOperationException
     * when an attempt is made to modify the returned map. Thread safe.
     * 
     * @return
     * A map of contained components by name.
     */
    protected final synchronized Map getChildren() {
        Map children = _container.getChildren();
        // The inner map stays null until the first add and returns to null after empty(), so
        // callers get an empty map instead of null.
        return (children == null) ? Collections.EMPTY_MAP : 
            Collections.unmodifiableMap(children);
    }

    /**
     * Records this container under its full name, for example prefix "page.form" and name "box"
     * give "page.form.box"; a null prefix gives just the name.
     */
    public synchronized void gatherComponents(
        Map map, String prefix, boolean isInsideForm
    ) {
        map.put(
            this,
            (prefix == null) ? getName() : 
                new StringBuffer().append(prefix).append(SEPARATOR).append(
                    getName()
                ).toString()
        );
        // The original prefix is passed on, and GenericContainer appends this name itself before
        // visiting the children.
        _container.gatherComponents(map, prefix, isInsideForm);
    }
    
    /**
     * Creates a string representation.
     * 
     * @return
     * A string representation.
     */
    public synchronized String toString() {
        return new StringBuffer().append("{ ").append(
                getClass().getName()
            ).append(" container = ").append(_container).append(" }").
        toString();    
    }

}
