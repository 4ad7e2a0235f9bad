package com.belbelio.libs.page;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A base container implementation. 
 * Note that the implementation assumes that the prefixed names of 
 * children do not contain or coincide with the SEPARATOR character 
 * which is '.'.
 */
class GenericContainer {
    
    /**
     * The component name.
     */
    private final String _name;

    /**
     * The contained components. 
     */
    protected Map _children;
    
    /**
     * Initialize a container.
     * @param name
     * The string which identifies this component.
     * @exception IllegalArgumentException
     * Thrown when the <code>name</name> parameter is
     * invalid.
     */
    public GenericContainer(String name) {
        // Name validation happens here, so every wrapper fails fast on a bad name.
        Util.checkName(name);
        // The map is created lazily; every method must handle a null map, which means no children.
        _children = null;
        this._name = name;
    }

    /**
     * Get the component name.
     * @return
     * The component name.
     */
    public final String getName() {
        return _name;
    }
    
    /**
     * Make sure that the container for the children exists.
     */
    private synchronized void makeSureChildrenMapExist() {
        if (_children == null) {
            // Small initial capacity, since containers often have only a few children.
            _children = new HashMap(2);
        }
    }
    
    /**
     * Add a component.
     * @param c
     * The component to add. May not be <code>null</code>.
     * @exception IllegalArgumentException
     * Thrown when the component could not be added due to the
     * name of the given component.
     */
    public synchronized void add(BaseComponent c) 
            throws IllegalArgumentException {
        makeSureChildrenMapExist();
        String name = c.getName();
        // Names must be unique within one container; the existing child stays in place when this
        // throws.
        if (_children.containsKey(name)) {
            throw new IllegalArgumentException(
                "Component name already used: " + name);
        }
        _children.put(name, c);
    }
    
    /**
     * Add a component or replace a component having the same name. 
     * @param c
     * The component to add. May not be <code>null</code>.
     */
    public synchronized void addOrReplace(BaseComponent c) {
        makeSureChildrenMapExist();
        _children.put(c.getName(), c);
    }
    
    /**
     * Remove a component. Never thrown an error if no component
     * with that name exists.
     * @param name
     * The name of the component to be removed.
     */
    public synchronized void remove(String name) {
        if (_children != null) {
            _children.remove(name);
        }
    }

    /**
     * Test whether this container contains a component. 
     * @param name
     * Name of the component to lookup.
     * @return 
     * Indicating whether this component contains any component with the 
     * name specified.
     */
    public synchronized boolean contains(String name) {
        return (_children != null) && _children.containsKey(name);
    }
    
    /**
     * Dispatch a request to the appropriate sub component.
     * @param action
     * Should be a fully qualified name of a sub component.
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
        String action, 
        RequestContext context
    ) throws InvalidRequestException, IOException, 
            OutOfSequenceException, PageException {
        // A null action means the dotted path is used up at a leaf above; with no children there
        // is nothing to route to, and neither case is an error.
        if (action == null || _children == null) {
            return;
        }
        String thisName = action;
        String remainingName = null;
        // Only the first segment is matched here, for example "form.box.ok" gives child "form" and
        // remaining "box.ok"; the remaining part is null when no separator is present.
        int i = action.indexOf(BaseComponent.SEPARATOR);
        if (i != -1) {
            thisName = action.substring(0, i);
            remainingName = action.substring(i + 1);
        }

        BaseComponent c = (BaseComponent)_children.get(thisName);
        if (c != null) {
            c.dispatch(remainingName, context);
        }
        else {
            // An unknown segment is an invalid request, unlike the silent return for a null map.
            throw new InvalidRequestException(
                "The requested component is unknown: " + thisName);
        }
    }

    /**
     * Update the children.
     * @param context
     * The RequestContext.
     * @exception InvalidRequestException
     * Thrown when the request context cannot be used to identify
     * the component that triggered the request.
     * @exception IOException
     * Propagated from a component.
     */
    public synchronized void update(RequestContext context)
        throws InvalidRequestException, IOException { 
        if (_children != null) {
            for (Iterator i = _children.values().iterator(); i.hasNext();) {
                BaseComponent component = (BaseComponent) i.next();
                // Only FormComponent children take request input; plain Components are skipped.
                if (component != null && 
                    component instanceof FormComponent) {
                    ((FormComponent) component).update(context);
                }
            }
        }
    }
    
    /**
     * Validate the forms inputs.
     * @return
     * <code>true</code> when the forms data is valid. <code>false</code>
     * if not.
     */
    public synchronized boolean validateInput() {
        boolean allValid = true;
        if (_children != null) {
            // Every child is validated even after a failure, so each one can record its own error
            // state.
            for (Iterator i = _children.keySet().iterator(); i.hasNext();) {
                BaseComponent child = 
                    (BaseComponent) _children.get(i.next());
                if (child != null && child instanceof FormComponent) {
                    boolean thisValid = 
                        ((FormComponent)child).validateInput();
                    if (!thisValid) {
                        allValid = false;
                    }
                }
            }            
        }
        return allValid;
    }

    /**
     * Removes all children. Will leave a GenericContainer object
     * around however.
     */
    public synchronized void empty() {
        // Nulls the reference instead of clearing the map, so a map handed out earlier by
        // getChildren keeps its old contents.
        _children = null;
    }
    
    /**
     * Get the contained components.
     * @return 
     * A map of contained components by name.
     */
    public synchronized Map getChildren() {
        return _children;
    }

    public synchronized void gatherComponents(
        Map map, 
        String prefix, boolean isInsideForm
    ) throws InvalidComponentHierarchyException {
        if (_children != null) {
        
            // Children receive this container's full name as their prefix, for example prefix "p"
            // and name "c" give "p.c".
            String subName =
                (prefix == null) ? _name :
                    new StringBuffer().append(prefix).append(BaseComponent.SEPARATOR).
                        append(_name).toString();
        
            for (Iterator i = _children.keySet().iterator(); i.hasNext();) {
                BaseComponent child = 
                    (BaseComponent) _children.get(i.next());
                child.gatherComponents(map, subName, isInsideForm);
            }
        }
    }

    /**
     * Dispatch a request from a submit button.
     * Each object acting as a 
     * submit button should dispatch the request if appropriate.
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
    public synchronized void dispatchSubmitButtons( 
        RequestContext context
    ) throws InvalidRequestException, IOException, 
            OutOfSequenceException, PageException {
        if (_children != null) {
            // Iterates over a copy because a button listener may add or remove children while this
            // runs; children removed in the meantime are looked up, found null and skipped.
            Map saveChildren = new HashMap(_children);
            for (Iterator i = saveChildren.keySet().iterator(); i.hasNext() && _children != null;) {
                String componentName = (String)i.next();
                BaseComponent component = 
                    (BaseComponent)_children.get(componentName);
                if (component != null && 
                        component instanceof FormComponent) {
                    ((FormComponent)component).dispatchSubmitButtons(
                        context);
                }
            }
        }
    }
    
    /**
     * Creates a string representation.
     * 
     * @return
     * A string representation.
     */
    public synchronized String toString() {
        return new StringBuffer().append("{ name = '").append(_name).
            append("', children = ").append(_children).append(" }").
        toString();
    }
    
}
