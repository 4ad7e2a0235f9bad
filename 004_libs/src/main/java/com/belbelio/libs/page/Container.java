package com.belbelio.libs.page;

/**
 * A container contains a number of Component-objects.
 * 
 * It is possible to use both Component and FormComponent objects
 * as children.
 */
public class Container extends AbstractContainer {
    
    /**
     * Initialize a container.
     * @param name
     * The string which identifies this component.
     * @throws IllegalArgumentException
     * Thrown when the <code>name</code> parameter is
     * invalid.
     */
    public Container(String name) {
        super(name);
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
    public final synchronized void add(Component c) 
            throws IllegalArgumentException {
        // Public and final on top of the protected base method; only Component children are
        // accepted here, while the constructor's IllegalArgumentException comes from the name
        // check.
        super.add(c);
    }

    /**
     * Add a component or replace a component having the same name. 
     * Thread safe.
     * 
     * @param c
     * The component to add. May not be <code>null</code>.
     */
    public final synchronized void addOrReplace(Component c) {
        // Replaces any child whose name matches, without error.
        super.addOrReplace(c);
    }
    
    /**
     * Remove a component from this panel. Thread safe. Never thrown 
     * an error if no component with that name exists.
     * 
     * @param name
     * The name of the component to be removed.
     */
    public final synchronized void remove(String name) {
        // Does nothing when no child has that name.
        super.remove(name);
    }

    /**
     * Removes all children. Thread safe.
     */
    public synchronized void empty() {
        // Not final, so subclasses may extend clearing.
        super.empty();
    }

}
