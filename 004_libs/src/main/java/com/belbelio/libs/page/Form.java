package com.belbelio.libs.page;

/**
 * A form contains a number of FormComponent-objects.
 * 
 * It is possible to use both Component and FormComponent objects
 * as children.
 * 
 * @see PageFrameForm
 */
public class Form extends AbstractForm {

    /**
     * Initialize a form.
     * @param name
     * The string which identifies this component.
     * @exception IllegalArgumentException
     * Thrown when the <code>name</name> parameter is
     * invalid.
     */
    public Form(String name) 
            throws IllegalArgumentException {
        super(name);
    }
    
    /**
     * These overrides make the protected AbstractForm operations public while keeping them
     * synchronized.
     */
    public synchronized void remove(String name) {
        super.remove(name);
    }
    
    public synchronized boolean contains(String name) {
        return super.contains(name);
    }
    
    /**
     * Both add overloads delegate to the same BaseComponent add, so duplicate names are rejected
     * either way.
     */
    public synchronized void add(FormComponent component) 
        throws IllegalArgumentException 
    {
        super.add(component);
    }

    public synchronized void add(Component component) 
        throws IllegalArgumentException 
    {
        super.add(component);
    }
    
    public synchronized void addOrReplace(FormComponent component) {
        super.addOrReplace(component);
    }
    
    public synchronized BaseComponent get(String name) {
        return super.get(name);
    }
    
    public synchronized void empty() {
        super.empty();
    }

    /**
     * Public view of the flag kept in AbstractForm.
     */
    public boolean requiresMultipartRequest() {
        return super.requiresMultipartRequest();
    }

    public void setRequiresMultipartRequest(boolean value) {
        super.setRequiresMultipartRequest(value);
    }

}
