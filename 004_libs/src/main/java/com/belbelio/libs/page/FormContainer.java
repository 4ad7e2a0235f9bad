package com.belbelio.libs.page;

/**
 * A container contains a number of FormComponent-objects.
 * 
 * It is possible to use both Component and FormComponent objects
 * as children.
 */
public class FormContainer extends AbstractFormContainer {

    /**
     * Initialize a container.
     * @param name
     * The string which identifies this component.
     * @throws IllegalArgumentException
     * Thrown when the <code>name</code> parameter is
     * invalid.
     */
    public FormContainer(String name) {
        super(name);
    }
    
    /**
     * Add a component.
     * @param c
     * The component to add. May not be <code>null</code>.
     * @exception IllegalArgumentException
     * Thrown when the component could not be added due to the
     * name of the given component.
     */
    public final synchronized void add(BaseComponent c) 
            throws IllegalArgumentException {
        // Any BaseComponent is accepted, whether form or plain component.
        super.add(c);
    }

    /**
     * Add a component or replace a component having the same name. 
     * Thread safe.
     * 
     * @param c
     * The component to add. May not be <code>null</code>.
     */
    public final synchronized void addOrReplace(BaseComponent c) {
        // Silently replaces a child with the same name.
        super.addOrReplace(c);
    }
    
    /**
     * Remove a component from this form. Never thrown 
     * an error if no component with that name exists.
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
    public final synchronized void empty() {
        // Afterwards getChildren returns an empty map.
        super.empty();
    }
    
}
